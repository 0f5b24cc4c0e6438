/*
 * Finds where a PKCS#11 library file lives. The constructor first tries the given file name as a
 * path, then each Windows system directory under WINDIR in turn. It keeps the first path that
 * exists and is readable.
 */
package provider;

import java.io.File;

public class ProviderPkcs11Dll implements ProviderPkcs11File{
	private String nome;
	private String caminho;
	private String fileName;
	/**
	 * SysWOW64 is tried before system32. If neither holds a readable file, caminho is left at the
	 * system32 path.
	 */
	private static String[] dirDll = new String[]{"SysWOW64","system32"};
	private static final String WIN_DIR = System.getenv("WINDIR");
	
	public ProviderPkcs11Dll(String nome, String fileName) {
		this.nome = nome;
		this.fileName = fileName;
		
		this.caminho = fileName;
		if (isDisponivel()) {
			return;
		}
		
		// Procura a DLL nos diretórios de sistema do Windows
		for (String dir: dirDll) {
			caminho = WIN_DIR + File.separator + dir + File.separator + fileName;
			if (isDisponivel()) {
				break;
			}
		}
	}
	
	@Override
	public String getCaminho() {
		return caminho;
	}
	public void setCaminho(String caminho) {
		this.caminho = caminho;
	}

	@Override
	public String getNome() {
		return nome;
	}
	
	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public boolean isDisponivel() {
		File f = new File(caminho);
		if (f.exists() && f.canRead()) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		return nome;
	}

}
