/*
 * Callback run on the Swing thread, only after a download succeeds.
 */
package download;

public interface DownloadFinishedActionListener {
	void execute(DownloadFinishedActionEvent evt);
}
