/*
 * Holds a private key read from a key store together with its certificate chain, so signing can
 * use the key and encode the chain as a PkiPath.
 */
package br.com.infox.engine.certificado;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Chave privada e a cadeia de certificados que a acompanha.
 */
public class PrivateKeyAndCertChain {
	private PrivateKey privateKey;
	private Certificate[] certificationChain;

	public PrivateKeyAndCertChain(PrivateKey privateKey, Certificate[] certificationChain) {
		this.privateKey = privateKey;
		this.certificationChain = certificationChain;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public Certificate[] getCertificationChain() {
		return certificationChain;
	}

	@Override
	public String toString() {
		// The chain must be non-null and non-empty, and its first element must be an
		// X509Certificate, or building this text throws.
		return "Certificado: " + ((X509Certificate) certificationChain[0]).getSubjectX500Principal().getName()
				+ " (cadeia com " + certificationChain.length + " certificado(s))";
	}
}
