package provider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import util.LogUtil;

/**
 * Lê o arquivo de configuração dos providers PKCS#11, no formato:
 * <pre>
 * &lt;providers&gt;&lt;windows&gt;&lt;provider nome="SafeSign" arquivo="aetpkss1.dll"/&gt;&lt;/windows&gt;&lt;/providers&gt;
 * </pre>
 */
public class ProviderFileListConfigParser {
	private File fileConfig;

	public ProviderFileListConfigParser(File fileConfig) {
		this.fileConfig = fileConfig;
	}

	/**
	 * Lista os providers da seção windows do arquivo; vazia quando não há arquivo ou ele não pode ser lido.
	 * @return lista de providers
	 */
	public List<ProviderPkcs11File> getListWindows() {
		List<ProviderPkcs11File> lista = new ArrayList<ProviderPkcs11File>();
		// A missing or null file gives an empty list, not an error.
		if (fileConfig == null || !fileConfig.exists()) {
			return lista;
		}
		try {
			NodeList secoes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fileConfig)
					.getElementsByTagName("windows");
			// Every windows section counts, in document order. Provider entries outside windows
			// sections are ignored.
			for (int i = 0; i < secoes.getLength(); i++) {
				NodeList providers = ((Element) secoes.item(i)).getElementsByTagName("provider");
				for (int j = 0; j < providers.getLength(); j++) {
					Element provider = (Element) providers.item(j);
					// An entry is listed whether or not its library file exists.
					lista.add(new ProviderPkcs11Dll(provider.getAttribute("nome"), provider.getAttribute("arquivo")));
				}
			}
		} catch (Exception e) {
			// Parsing fails before any entry is added, so a malformed file yields an empty list
			// and only a log line.
			LogUtil.log("Erro ao ler o arquivo de configuração dos providers " + fileConfig + ": " + e.getMessage());
		}
		return lista;
	}
}
