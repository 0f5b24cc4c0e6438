/*
 * Checks that a config whose only library path does not exist throws CertificadoException. The
 * filtered provider list is empty, so this happens before any PIN dialog.
 */
package br.com.infox.engine.certificado;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class KeyStoreActionTest {

	@Test(expected = CertificadoException.class)
	public void semBibliotecaDisponivelLancaCertificadoException() throws Exception {
		File config = File.createTempFile("providers", ".xml");
		Files.write(config.toPath(),
				"<providers><windows><provider nome=\"Ausente\" arquivo=\"/inexistente/libausente.so\"/></windows></providers>".getBytes());
		KeyStoreAction.createKeyStoreActionUsingNativeAPI(config);
	}
}
