/*
 * Checked error that wraps a security failure during signing and keeps its cause.
 */
package br.com.infox.engine.certificado;

public class DocumentSignException extends Exception {

	private static final long serialVersionUID = 1L;

	public DocumentSignException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
