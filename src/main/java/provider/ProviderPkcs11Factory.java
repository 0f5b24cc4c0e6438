package provider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.LogUtil;

/**
 * Classe com a lógica de negócio que carrega os providers PKCS#11 disponíveis
 * no MS Windows.
 *
 */
public class ProviderPkcs11Factory {
	
	private static File fileConfig;
	
	/**
	 * Lista padrão a ser usada caso a lista obtida do arquivo de configuração esteja vazia.
	 */
	private static ProviderPkcs11File[] providersWindows = new ProviderPkcs11File[]{
			new ProviderPkcs11Dll("SafeSign", "aetpkss1.dll"),
			new ProviderPkcs11Dll("Charismathics","cmp11.dll"),
			new ProviderPkcs11Dll("Qualy","qualipkcs11.dll")
	};
	
	private static ProviderFileListConfigParser fileListConfigParser;
	
	/**
	 * Método que carrega o parser do arquivo de configuração de todos os providers do JCA que
	 * podem acessar cartões inteligentes. 
	 * @return parser do arquivo de configuração
	 */
	private static ProviderFileListConfigParser getFileListConfigParser() {
		// Built once with the file set at that moment; a later setFileConfig does not affect this
		// parser.
		if (fileListConfigParser == null) {
			fileListConfigParser = new ProviderFileListConfigParser(fileConfig);
		}
		return fileListConfigParser;
	}
	
	/**
	 * Método que retorna a lista de providers disponíveis.
	 * @return lista de providers
	 */
	public static List<ProviderPkcs11File> getProviderList() {
		return getProviderListWindows();
	}
	
	/**
	 * Verifica se a lista de providers contém alguma entrada.
	 * @return true caso a lista não esteja vazia.
	 */
	public static boolean isProviderDisponivel() {
		// Rescans the configured list and checks the files again on every call.
		List<ProviderPkcs11File> providerList = getProviderList();
		
		if (providerList == null || providerList.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Método que efetivamente recupera a lista de providers do JCA que podem acessar cartões inteligentes, para 
	 * sistemas operacionais derivados do MS Windows, através do arquivo de configuração de providers. 
	 * @return lista de providers
	 */
	private static List<ProviderPkcs11File> getProviderListWindows() {
		List<ProviderPkcs11File> files = new ArrayList<ProviderPkcs11File>();
		
		List<ProviderPkcs11File> listWindows = getFileListConfigParser().getListWindows();
		// An empty configuration list falls back to the built-in defaults.
		if (listWindows.isEmpty()) {
			listWindows = Arrays.asList(providersWindows);
		}
		
		// Only providers whose file exists and is readable are returned, so the list can be empty.
		for (ProviderPkcs11File providerFile: listWindows) {
			if (providerFile.isDisponivel()) {
				files.add(providerFile);
			}
		}
		
		return files;
	}

	/**
	 * Seta arquivo de configuração dos providers do JCA.
	 * @param fileConfig
	 */
	public static void setFileConfig(File fileConfig) {
		ProviderPkcs11Factory.fileConfig = fileConfig;
	}
	
	/**
	 * Recupera o arquivo de configuração dos providers do JCA.
	 * @return arquivo de configuração
	 */
	public static File getFileConfig() {
		return fileConfig;
	}
	
	public static void main(String[] args) {
		setFileConfig(new File("C:\\jbdevstudio\\Tomcat\\webapps\\pje2_dev\\certificado\\providerConfig.conf")); 
		
		List<ProviderPkcs11File> providerList = getProviderList();
		
		LogUtil.log(providerList);
	}
}
