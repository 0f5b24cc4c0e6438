/*
 * Stand-in do repositório de certificados do Windows (KeyStore "Windows-MY"), que só o JDK do Windows tem.
 * Serve as chaves de um arquivo PKCS#12 indicado pelas propriedades de sistema windowsmy.arquivo e windowsmy.senha;
 * sem arquivo, o repositório fica vazio, como num Windows sem certificados. Como no Windows, getKey aceita senha
 * nula. Registrado por stubs/windows-my.security (-Djava.security.properties=...). Só lê: o resto não é usado.
 */
package windows;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class ProviderWindowsMy extends Provider {

	private static final long serialVersionUID = 1L;

	public ProviderWindowsMy() {
		super("WindowsMyStandIn", "1.0", "Stand-in do repositório Windows-MY");
		put("KeyStore.Windows-MY", Repositorio.class.getName());
	}

	public static class Repositorio extends KeyStoreSpi {
		private Map<String, Key> chaves = new HashMap<String, Key>();
		private Map<String, Certificate[]> cadeias = new HashMap<String, Certificate[]>();

		@Override
		public void engineLoad(InputStream stream, char[] password) throws IOException {
			String arquivo = System.getProperty("windowsmy.arquivo");
			// Without windowsmy.arquivo the store stays empty, whereas the real Windows-MY reads
			// the user's certificate store.
			if (arquivo == null) {
				return;
			}
			char[] senha = System.getProperty("windowsmy.senha", "").toCharArray();
			InputStream entrada = new FileInputStream(arquivo);
			try {
				KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
				pkcs12.load(entrada, senha);
				for (String alias : Collections.list(pkcs12.aliases())) {
					if (pkcs12.isKeyEntry(alias)) {
						chaves.put(alias, pkcs12.getKey(alias, senha));
						cadeias.put(alias, pkcs12.getCertificateChain(alias));
					}
				}
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			} finally {
				entrada.close();
			}
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			return chaves.get(alias);
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return cadeias.get(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(chaves.keySet());
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return chaves.containsKey(alias);
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return chaves.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return chaves.size();
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return cadeias.containsKey(alias) ? cadeias.get(alias)[0] : null;
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			// Always false here, whereas the real store also lists certificates that have no
			// private key.
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}
}
