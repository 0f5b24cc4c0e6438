/*
 * Passes the finished download to the listener, which can then reach the destination file.
 */
package download;

public class DownloadFinishedActionEvent {
	private FileDataDownload fileDataDownload;

	public DownloadFinishedActionEvent(FileDataDownload fileDataDownload) {
		this.fileDataDownload = fileDataDownload;
	}

	public FileDataDownload getFileDataDownload() {
		return fileDataDownload;
	}
}
