package br.com.infox.engine.certificado;

/**
 * Resultado da assinatura: a cadeia de certificados e a assinatura, ambas em Base64.
 */
public class CertificationChainAndSignatureBase64 {
	/**
	 * Base64 of the PkiPath chain. The signature field holds the raw SHA256withRSA bytes in
	 * Base64.
	 */
	private String certificationChain;
	private String signature;

	public CertificationChainAndSignatureBase64(String certificationChain, String signature) {
		this.certificationChain = certificationChain;
		this.signature = signature;
	}

	public String getCertificationChain() {
		return certificationChain;
	}

	public String getSignature() {
		return signature;
	}
}
