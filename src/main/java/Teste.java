/*
 * Manual check that builds a key store action from the Windows API, then from the native API using
 * providerConfig.xml in the working directory, and logs each store's provider and key-and-chain
 * result; any CertificadoException or GeneralSecurityException ends main.
 */
import br.com.infox.engine.certificado.CertificadoException;
import br.com.infox.engine.certificado.KeyStoreAction;

import java.io.File;
import java.security.GeneralSecurityException;

import util.LogUtil;

public class Teste {

	public static void main(String[] args) throws CertificadoException, GeneralSecurityException {
		KeyStoreAction keyStoreAction = KeyStoreAction.createKeyStoreActionUsingWindowsAPI();
		LogUtil.log(keyStoreAction.getKeyStore().getProvider());
		LogUtil.log(keyStoreAction.getPrivateKeyAndCertChain());

		File file = new File("providerConfig.xml");

		keyStoreAction = KeyStoreAction.createKeyStoreActionUsingNativeAPI(file);
		LogUtil.log(keyStoreAction.getKeyStore().getProvider());
		LogUtil.log(keyStoreAction.getPrivateKeyAndCertChain());
	}

}
