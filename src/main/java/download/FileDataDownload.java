/*
 * Copies the bytes found at a URL into a file and replaces any existing file. An I/O failure is
 * rethrown unchecked, so the class can run as a plain Runnable.
 */
package download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Baixa o conteúdo de uma URL para um arquivo.
 */
public class FileDataDownload implements Runnable {
	private String url;
	private File fileDownload;

	public FileDataDownload(String url, File fileDownload) {
		this.url = url;
		this.fileDownload = fileDownload;
	}

	@Override
	public void run() {
		try {
			InputStream entrada = new URL(url).openStream();
			try {
				Files.copy(entrada, fileDownload.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				entrada.close();
			}
		} catch (IOException e) {
			// The message starts with "Erro ao baixar o arquivo". The download dialog shows it and
			// the tests check for it.
			throw new UncheckedIOException("Erro ao baixar o arquivo " + url + ": " + e.getMessage(), e);
		}
	}

	public File getFileDownload() {
		return fileDownload;
	}
}
