package br.com.infox.engine.certificado;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

public class CertificadoService {

	/**
	 * Assina os dados com a chave privada (SHA256withRSA).
	 * @param documento dados a assinar
	 * @param privateKeyAndCertChain chave privada e sua cadeia de certificados
	 * @return a cadeia de certificados (PkiPath) e a assinatura, em Base64
	 * @throws DocumentSignException caso não seja possível assinar
	 */
	public static CertificationChainAndSignatureBase64 signDocument(byte[] documento,
			PrivateKeyAndCertChain privateKeyAndCertChain) throws DocumentSignException {
		try {
			// The chain is encoded as PkiPath. A verifier rebuilds it with generateCertPath(...,
			// "PkiPath") and takes the first certificate as the signer.
			CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(
					Arrays.asList(privateKeyAndCertChain.getCertificationChain()));
			// The key must be RSA. Any other key makes initSign throw, and that error is caught
			// below.
			Signature assinatura = Signature.getInstance("SHA256withRSA");
			assinatura.initSign(privateKeyAndCertChain.getPrivateKey());
			assinatura.update(documento);
			return new CertificationChainAndSignatureBase64(Base64.encode(certPath.getEncoded("PkiPath")),
					Base64.encode(assinatura.sign()));
		} catch (GeneralSecurityException e) {
			// Algorithm, key and encoding failures all arrive here and keep their cause.
			throw new DocumentSignException("Erro ao assinar o documento: " + e.getMessage(), e);
		}
	}
}
