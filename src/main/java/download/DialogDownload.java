package download;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import util.LogUtil;

/**
 * Diálogo exibido enquanto um arquivo é baixado.
 */
public class DialogDownload extends JDialog {

	private static final long serialVersionUID = 1L;

	private DownloadFinishedActionListener downloadFinishedActionListener;

	public DialogDownload(JFrame parent, boolean modal) {
		super(parent, "Download", modal);
		JLabel label = new JLabel("Baixando arquivo...");
		label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JProgressBar progresso = new JProgressBar();
		progresso.setIndeterminate(true);
		add(label, BorderLayout.NORTH);
		add(progresso, BorderLayout.CENTER);
		// The user cannot close the dialog. Only the completion task below disposes it.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		pack();
		setLocationRelativeTo(parent);
	}

	public void setDownloadFinishedActionListener(DownloadFinishedActionListener downloadFinishedActionListener) {
		this.downloadFinishedActionListener = downloadFinishedActionListener;
	}

	/**
	 * Baixa o arquivo fora da thread do Swing enquanto o diálogo é exibido. O diálogo é exibido e fechado na
	 * thread do Swing, nessa ordem, mesmo que o download termine antes.
	 * @param url endereço do arquivo
	 * @param file arquivo de destino
	 */
	public void executeDownload(String url, File file) {
		final FileDataDownload download = new FileDataDownload(url, file);
		// If the dialog is modal, setVisible blocks inside this task but keeps pumping events, so
		// the dispose queued later still runs.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				setVisible(true);
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				String erro = null;
				// Only runtime errors are caught. FileDataDownload reports I/O failures as
				// UncheckedIOException, whose message is shown to the user.
				try {
					download.run();
				} catch (RuntimeException e) {
					LogUtil.log(e.getMessage());
					erro = e.getMessage();
				}
				final String mensagemErro = erro;
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// On error the message is shown and the listener is not called.
						dispose();
						if (mensagemErro != null) {
							JOptionPane.showMessageDialog(null, mensagemErro);
						} else if (downloadFinishedActionListener != null) {
							downloadFinishedActionListener.execute(new DownloadFinishedActionEvent(download));
						}
					}
				});
			}
		}).start();
	}
}
