/*
 * Checked error for key store failures: the Windows store or token cannot be opened, no PIN is
 * given, or no private key is found.
 */
package br.com.infox.engine.certificado;

public class CertificadoException extends Exception {

	private static final long serialVersionUID = 1L;

	public CertificadoException(String mensagem) {
		super(mensagem);
	}

	public CertificadoException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
