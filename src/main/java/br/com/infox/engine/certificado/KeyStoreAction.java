package br.com.infox.engine.certificado;

import java.io.File;
import java.io.IOException;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import provider.ProviderPkcs11Factory;
import provider.ProviderPkcs11File;
import util.LogUtil;

/**
 * Acesso ao repositório de chaves: o do Windows ou o de um token PKCS#11.
 */
public class KeyStoreAction {
	private KeyStore keyStore;

	private KeyStoreAction(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	/**
	 * Abre o repositório de certificados do Windows ("Windows-MY").
	 */
	public static KeyStoreAction createKeyStoreActionUsingWindowsAPI() throws GeneralSecurityException, CertificadoException {
		KeyStore keyStore = KeyStore.getInstance("Windows-MY");
		try {
			// Windows-MY takes no stream or password, because the entries come from the operating
			// system's store.
			keyStore.load(null, null);
		} catch (IOException e) {
			throw new CertificadoException("Erro ao abrir o repositório de certificados do Windows: " + e.getMessage(), e);
		}
		return new KeyStoreAction(keyStore);
	}

	/**
	 * Abre o repositório do token pela primeira biblioteca PKCS#11 do arquivo de configuração que carregar.
	 * @param arquivoConfiguracao arquivo de configuração dos providers
	 */
	public static KeyStoreAction createKeyStoreActionUsingNativeAPI(File arquivoConfiguracao) throws CertificadoException {
		// Only libraries that the factory lists are tried, in the order of its list.
		ProviderPkcs11Factory.setFileConfig(arquivoConfiguracao);
		List<ProviderPkcs11File> providers = ProviderPkcs11Factory.getProviderList();
		if (providers.isEmpty()) {
			throw new CertificadoException("Nenhuma biblioteca PKCS#11 de cartão inteligente foi encontrada.");
		}
		// The PIN is asked once, before any library is tried, and the same PIN is given to every
		// library.
		char[] pin = pedirPin();
		if (pin == null) {
			throw new CertificadoException("A senha do cartão não foi informada.");
		}
		// Once the loop ends, erro is never null: the list is not empty, and every pass that does
		// not return sets it.
		Exception erro = null;
		for (ProviderPkcs11File providerFile : providers) {
			try {
				// The leading "--" makes configure read the rest as inline configuration text
				// instead of a file name.
				Provider provider = Security.getProvider("SunPKCS11").configure(
						"--name=" + providerFile.getNome() + "\nlibrary=" + providerFile.getCaminho());
				// O login no token vale para a biblioteca toda: sem o logout, qualquer senha seria aceita depois do primeiro.
				Provider anterior = Security.getProvider(provider.getName());
				if (anterior != null) {
					((AuthProvider) anterior).logout();
				}
				// Removal must come first, because addProvider ignores a provider whose name is
				// already registered.
				Security.removeProvider(provider.getName());
				Security.addProvider(provider);
				KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
				// A wrong PIN or an absent token fails here, and the next library is tried.
				keyStore.load(null, pin);
				return new KeyStoreAction(keyStore);
			} catch (Exception e) {
				LogUtil.log("Erro ao carregar o token pela biblioteca " + providerFile.getCaminho() + ": " + e.getMessage());
				erro = e;
			}
		}
		throw new CertificadoException("Não foi possível acessar o cartão: " + erro.getMessage(), erro);
	}

	private static char[] pedirPin() {
		JPasswordField campo = new JPasswordField(12);
		int opcao = JOptionPane.showConfirmDialog(null, campo, "Senha do cartão", JOptionPane.OK_CANCEL_OPTION);
		// Null when the dialog is cancelled or closed. The caller turns that into an error.
		return opcao == JOptionPane.OK_OPTION ? campo.getPassword() : null;
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	/**
	 * Recupera a primeira chave privada do repositório, com sua cadeia de certificados.
	 */
	public PrivateKeyAndCertChain getPrivateKeyAndCertChain() throws GeneralSecurityException, CertificadoException {
		// Certificate-only entries are skipped. With several keys, the alias order decides which
		// key is used.
		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if (keyStore.isKeyEntry(alias)) {
				// No key password is passed, so the PIN given at load is the only secret asked
				// for.
				PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
				return new PrivateKeyAndCertChain(privateKey, keyStore.getCertificateChain(alias));
			}
		}
		throw new CertificadoException("Nenhum certificado com chave privada foi encontrado.");
	}
}
