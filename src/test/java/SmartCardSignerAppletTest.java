/*
 * Runs SmartCardSignerApplet end to end through PaginaExemplo. Each test changes the properties
 * loaded from pagina.properties, queues a button click, answers the option dialogs from the test
 * thread, then polls the page's recorded calls and fields. A success is judged by decoding the
 * chain and signature written to the cadeia and assinatura fields and verifying SHA256withRSA over
 * the expected bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/**
 * Os trabalhos do applet pela página de exemplo, respondendo aos diálogos como o usuário.
 */
public class SmartCardSignerAppletTest {
	private static final String TOKEN = "CN=Token SoftHSM";
	private static final String WINDOWS = "CN=Repositorio Windows-MY";

	private Properties pagina = new Properties();
	private PaginaExemplo exemplo;

	@Before
	public void carregarPagina() throws Exception {
		pagina.load(getClass().getResourceAsStream("/pagina.properties"));
		// Replaces the resource's config URL with a file URI for providerConfig.xml in the working
		// directory.
		pagina.setProperty("urlConfigProviderFile", new File("providerConfig.xml").toURI().toString());
	}

	/** Abre o applet na página e pressiona o botão. */
	private void pressionarBotao() {
		exemplo = new PaginaExemplo(pagina);
		final SmartCardSignerApplet applet = exemplo.abrir();
		// The click is only queued, so this returns at once and the test thread stays free to
		// answer the modal dialogs the click opens.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				((JButton) applet.getComponent(0)).doClick();
			}
		});
	}

	/**
	 * Espera o diálogo exibido e o responde: digita a senha, se houver, e escolhe a opção.
	 * @return a mensagem do diálogo
	 */
	static Object responder(final String senha, final int opcao) throws Exception {
		// Polls 300 times at 100 ms, about 30 seconds. A JOptionPane dialog holds the pane as the
		// first component of its content pane. The download dialog's first component is a label,
		// so it is passed over.
		for (int i = 0; i < 300; i++) {
			for (Window janela : Window.getWindows()) {
				if (janela.isShowing() && janela instanceof JDialog
						&& ((JDialog) janela).getContentPane().getComponent(0) instanceof JOptionPane) {
					final JOptionPane painel = (JOptionPane) ((JDialog) janela).getContentPane().getComponent(0);
					// For the PIN prompt, the message is the JPasswordField, so it is filled
					// before setValue. Setting the value closes the dialog and returns that option
					// to the waiting caller.
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							if (senha != null) {
								((JPasswordField) painel.getMessage()).setText(senha);
							}
							painel.setValue(opcao);
						}
					});
					return painel.getMessage();
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Nenhum diálogo foi exibido");
	}

	private void esperarChamada(String chamada) throws InterruptedException {
		for (int i = 0; i < 300 && !exemplo.chamadas.contains(chamada); i++) {
			Thread.sleep(100);
		}
		assertTrue(exemplo.chamadas.toString(), exemplo.chamadas.contains(chamada));
	}

	/** Espera o fim do que já está na fila de eventos do Swing. */
	private static void esperarFilaDoSwing() throws Exception {
		// invokeAndWait returns only after this empty task has run, and therefore after every
		// event queued before it.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/** Confere a assinatura com o primeiro certificado da cadeia devolvida, sobre os dados esperados. */
	private void verificarAssinatura(byte[] dados, String titular) throws Exception {
		esperarChamada("posSign()");
		assertTrue(exemplo.chamadas.contains("posSignOk()"));
		// Decodes with the basic Base64 decoder and reads the bytes as PkiPath, matching how the
		// chain was encoded when signing. Index 0 is the first certificate of the store's chain.
		X509Certificate certificado = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertPath(
				new ByteArrayInputStream(Base64.getDecoder().decode((String) exemplo.campos.get("cadeia"))), "PkiPath")
				.getCertificates().get(0);
		assertEquals(titular, certificado.getSubjectX500Principal().getName());
		Signature assinatura = Signature.getInstance("SHA256withRSA");
		assinatura.initVerify(certificado);
		assinatura.update(dados);
		assertTrue(assinatura.verify(Base64.getDecoder().decode((String) exemplo.campos.get("assinatura"))));
	}

	@Test
	public void assinaTextoDaPaginaPeloToken() throws Exception {
		pressionarBotao();
		responder("1234", JOptionPane.OK_OPTION);
		// ISO-8859-1 turns each accented letter into one byte, for example ç into 0xE7. The
		// expected text has no line break between its two parts.
		verificarAssinatura("Texto a assinar com acentuaçãosegunda linha".getBytes(StandardCharsets.ISO_8859_1), TOKEN);
	}

	@Test
	public void assinaDadosBase64PeloRepositorioDoWindows() throws Exception {
		pagina.setProperty("useProviderDll", "false");
		pagina.setProperty("useBase64()", "true");
		// Two Base64 groups split by CRLF. With the line break skipped, they decode to the five
		// bytes expected below.
		pagina.setProperty("documento()", "AAEC\r\n/wo=");
		pressionarBotao();
		verificarAssinatura(new byte[] { 0, 1, 2, (byte) 255, 10 }, WINDOWS);
	}

	@Test
	public void assinaArquivoBaixado() throws Exception {
		File arquivo = File.createTempFile("documento", ".bin");
		byte[] dados = new byte[] { 1, 2, 3, 10, (byte) 255 };
		Files.write(arquivo.toPath(), dados);
		pagina.setProperty("useProviderDll", "false");
		pagina.setProperty("useBase64()", "true");
		// With useBase64() true, the downloaded bytes, including the newline byte 10, are expected
		// unchanged, unlike in the next test.
		pagina.setProperty("urlDownloadFile", arquivo.toURI().toString());
		pressionarBotao();
		verificarAssinatura(dados, WINDOWS);
	}

	@Test
	public void assinaTextoBaixadoSemQuebrasDeLinha() throws Exception {
		File arquivo = File.createTempFile("documento", ".html");
		Files.write(arquivo.toPath(), new byte[] { 'a', (byte) 0xE7, '\r', '\n', 'b' });
		pagina.setProperty("useProviderDll", "false");
		pagina.setProperty("urlDownloadFile", arquivo.toURI().toString());
		pressionarBotao();
		// Without useBase64(), the file is handled as text: CR and LF are dropped, so a, 0xE7, CR,
		// LF, b is signed as a, 0xE7, b.
		verificarAssinatura(new byte[] { 'a', (byte) 0xE7, 'b' }, WINDOWS);
	}

	@Test
	public void downloadQueFalhaMostraOErroENaoAssina() throws Exception {
		pagina.setProperty("useProviderDll", "false");
		// A file URI to a missing file makes the download throw. The only dialog is then the
		// error, and no field is written.
		pagina.setProperty("urlDownloadFile", new File("inexistente.bin").toURI().toString());
		pressionarBotao();
		assertTrue(((String) responder(null, JOptionPane.OK_OPTION)).startsWith("Erro ao baixar o arquivo"));
		assertTrue(exemplo.campos.isEmpty());
	}

	@Test
	public void modoLoginAssinaAFraseFixa() throws Exception {
		pagina.setProperty("loginMode", "true");
		pagina.remove("documento()");
		pressionarBotao();
		responder("1234", JOptionPane.OK_OPTION);
		verificarAssinatura("Imagination will often carry us to worlds that never were. But without it we go nowhere."
				.getBytes("ISO-8859-1"), TOKEN);
	}

	@Test
	public void confirmacaoRecusadaNaoAssina() throws Exception {
		pagina.setProperty("textConfirmBeforeSignParam", "Confirma a assinatura?");
		pressionarBotao();
		assertEquals("Confirma a assinatura?", responder(null, JOptionPane.NO_OPTION));
		// Lets the click's handler finish before checking that refusing the confirmation left no
		// call and no field.
		esperarFilaDoSwing();
		assertTrue(exemplo.chamadas.isEmpty());
		assertTrue(exemplo.campos.isEmpty());
	}

	@Test
	public void semDadosPedeOArquivo() throws Exception {
		pagina.setProperty("useProviderDll", "false");
		pagina.remove("documento()");
		pressionarBotao();
		assertEquals("Selecione o arquivo que deseja assinar.", responder(null, JOptionPane.OK_OPTION));
		assertTrue(exemplo.campos.isEmpty());
	}

	@Test
	public void semChaveMostraOErroEChamaPosSignError() throws Exception {
		// Clearing windowsmy.arquivo leaves the Windows-MY store the tests use without keys, so
		// after the card fails with PIN 0000 the error ends with the no-key message.
		String arquivoWindows = System.clearProperty("windowsmy.arquivo");
		try {
			pressionarBotao();
			responder("0000", JOptionPane.OK_OPTION);
			String erro = (String) responder(null, JOptionPane.OK_OPTION);
			assertTrue(erro, erro.startsWith("Erro: Não foi possível acessar o cartão"));
			assertTrue(erro, erro.endsWith("Nenhum certificado com chave privada foi encontrado."));
			esperarChamada("posSignError()");
			esperarFilaDoSwing();
			// posSign() is expected even on failure, between preSign() and posSignError(), and no
			// other call is expected.
			assertEquals(Arrays.asList("preSign()", "posSign()", "posSignError()"), exemplo.chamadas);
			assertTrue(exemplo.campos.isEmpty());
		} finally {
			System.setProperty("windowsmy.arquivo", arquivoWindows);
		}
	}
}
