/*
 * Tests the provider config chain. The factory reads the file passed to setFileConfig and keeps
 * only entries whose library file exists. The parser returns an empty list for empty, absent or
 * malformed files instead of throwing.
 */
package provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class ProviderPkcs11FactoryTest {

	static File escrever(String xml) throws Exception {
		File arquivo = File.createTempFile("providers", ".xml");
		Files.write(arquivo.toPath(), xml.getBytes("UTF-8"));
		return arquivo;
	}

	@Test
	public void listaSoAsBibliotecasPresentes() throws Exception {
		// An empty temp file counts as a present library, since the test expects only the path's
		// existence to matter.
		File biblioteca = File.createTempFile("biblioteca", ".so");
		ProviderPkcs11Factory.setFileConfig(escrever("<providers><windows><provider nome=\"Presente\" arquivo=\""
				+ biblioteca + "\"/><provider nome=\"Ausente\" arquivo=\"/inexistente/libausente.so\"/></windows></providers>"));
		List<ProviderPkcs11File> providers = ProviderPkcs11Factory.getProviderList();
		assertEquals(1, providers.size());
		assertEquals(biblioteca.getPath(), providers.get(0).getCaminho());
		assertTrue(ProviderPkcs11Factory.isProviderDisponivel());
		// After the file is deleted, availability is expected to be false, so the check looks at
		// the file system again rather than at the list read above.
		biblioteca.delete();
		assertFalse(ProviderPkcs11Factory.isProviderDisponivel());
	}

	@Test
	public void arquivoSemEntradasAusenteOuInvalidoDaListaVazia() throws Exception {
		assertTrue(new ProviderFileListConfigParser(escrever("<providers><windows/></providers>")).getListWindows().isEmpty());
		assertTrue(new ProviderFileListConfigParser(new File("inexistente.xml")).getListWindows().isEmpty());
		// Unclosed XML makes the parse throw; getListWindows logs the error and returns the
		// still-empty list.
		assertTrue(new ProviderFileListConfigParser(escrever("<providers><windows>")).getListWindows().isEmpty());
	}
}
