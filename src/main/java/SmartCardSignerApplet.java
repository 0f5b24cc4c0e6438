/*
 * Applet that draws one full-size button and, on each click, gets a private key and certificate
 * chain, signs a byte array and writes the Base64 chain and signature into fields of an HTML form.
 * In login mode the signed bytes are the fixed LOGIN_DATA_SIGN phrase; otherwise they come from a
 * page JavaScript function or from a file downloaded from a URL. init must run first, because it
 * reads the callback names, the provider preference and the downloaded provider config that the
 * click path uses. Page callbacks named by parameters run through browserWindow, which each click
 * fetches again before anything else.
 */
import br.com.infox.engine.certificado.Base64;
import br.com.infox.engine.certificado.CertificadoException;
import br.com.infox.engine.certificado.CertificadoService;
import br.com.infox.engine.certificado.CertificationChainAndSignatureBase64;
import br.com.infox.engine.certificado.DocumentSignException;
import br.com.infox.engine.certificado.KeyStoreAction;
import br.com.infox.engine.certificado.PrivateKeyAndCertChain;

import download.DialogDownload;
import download.DownloadFinishedActionEvent;
import download.DownloadFinishedActionListener;
import download.FileDataDownload;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import util.LogUtil;

public class SmartCardSignerApplet extends Applet {

	private static final long serialVersionUID = 1L;

	private static final String CERT_CHAIN_FIELD_PARAM = "certificationChainField";
	private static final String SIGNATURE_FIELD_PARAM = "signatureField";
	private static final String SIGN_BUTTON_CAPTION_PARAM = "signButtonCaption";
	private static final String USE_PROVIDER_DLL_PARAM = "useProviderDll";
	private static final String URL_CONFIG_PROVIDER_FILE_PARAM = "urlConfigProviderFile";
        
        public static final String TEXT_CONFIRM_BEFORE_SIGN_PARAM = "textConfirmBeforeSignParam";
	//parametros de call back
	private static final String ACTION_PRE_SIGN_PARAM = "functionPreSign";
	private static final String ACTION_POS_SIGN_PARAM = "functionPosSign";
	private static final String ACTION_POS_SIGN_OK_PARAM = "functionPosSignOk";
	private static final String ACTION_POS_SIGN_ERROR_PARAM = "functionPosSignError";

	private static final String GET_DATA_FUNCTION_PARAM = "getDataFunction";
	private static final String DOWNLOAD_FILE_PARAM = "urlDownloadFile";

    private static final String LOGIN_MODE_PARAM = "loginMode";

	private static final String DATA_ATUAL_PARAM = "dataAtual";

	private static final String COLOR_R_PARAM = "colorR";
	private static final String COLOR_G_PARAM = "colorG";
	private static final String COLOR_B_PARAM = "colorB";
	/**
	 * Payload signed in login mode, set once as ISO-8859-1 bytes by the static block below.
	 */
	private static byte[] LOGIN_DATA_SIGN = null;
	private Color backColor = null;

	/**
	 * Pattern used to parse the dataAtual parameter; a value that does not match shows a dialog
	 * and leaves dataAtual null.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private Date dataAtual = null;

	/**
	 * Stays null when no URL parameter is given or createTempFile fails, and is passed unchanged
	 * to the native key store API.
	 */
	private File arquivoConfiguracaoProvider;

	private JButton mSignButton;

	private String actionPre = null;
	private String actionPos = null;
	private String actionPosOk = null;
	private String actionPosError = null;

	private JSObject browserWindow = null;

	private boolean debug = false;

	private JSObject mainForm;

	/**
	 * Set on each click from the page's useBase64() function; executeAfterDownload reads it later,
	 * so the download path uses the value from the same click.
	 */
	private boolean useBase64;

    private boolean loginMode = false;

	private boolean useProviderDll;

	/**
	 * Reset to null at the start of every key lookup, so a key from an earlier click is never
	 * reused.
	 */
	private PrivateKeyAndCertChain privateKeyAndCertChain;

    static {
        try {
            // ISO-8859-1 is a charset every Java platform must support; if it were missing, the
            // RuntimeException would make class loading fail.
            LOGIN_DATA_SIGN = "Imagination will often carry us to worlds that never were. But without it we go nowhere.".getBytes("ISO-8859-1");    
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(SmartCardSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        }
    }

	@Override
	public void init() {

		try {
			// Look-and-feel failures are only logged, and the applet keeps its default look.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

			SwingUtilities.updateComponentTreeUI(this);
		} catch (ClassNotFoundException ex) {
			Logger.getLogger(SmartCardSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
		} catch (InstantiationException ex) {
			Logger.getLogger(SmartCardSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IllegalAccessException ex) {
			Logger.getLogger(SmartCardSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
		} catch (UnsupportedLookAndFeelException ex) {
			Logger.getLogger(SmartCardSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
		}

		// Any value other than "true" (in any case), including a missing parameter, leaves debug
		// false.
		debug = "true".equalsIgnoreCase(getParameter("debug"));

        loginMode = "true".equalsIgnoreCase(getParameter(LOGIN_MODE_PARAM));
        LogUtil.log("loginMode: "+loginMode);
		String signButtonCaption = getParameter(SIGN_BUTTON_CAPTION_PARAM);

		setBackground(Color.WHITE);
		
		initColor();

		if(getParameter(DATA_ATUAL_PARAM) != null){
			try {
				dataAtual = df.parse(getParameter(DATA_ATUAL_PARAM));
			} catch (ParseException ex) {
				Logger.getLogger(SmartCardSignerApplet.class.getName()).log(Level.SEVERE, null, ex);
				JOptionPane.showMessageDialog(null,"Data na vonversão da data: "+ex.getMessage());
			}
		}

		mSignButton = new JButton(signButtonCaption);
		mSignButton.setLocation(0, 0);

		Dimension appletSize = this.getSize();
		// Size is taken once at init; with the null layout set below, the button does not follow
		// later resizes of the applet.
		mSignButton.setSize(appletSize);

		mSignButton.setBackground(backColor);
		mSignButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
                if(!loginMode) {
                    signSelectedFile();
                } else {
                    signLogin();
                }
			}
		});

		// A null layout keeps the explicit location and size given to the button above.
		setLayout(null);
		add(mSignButton);

		actionPre = getParameter(ACTION_PRE_SIGN_PARAM);
		LogUtil.log("actionPre: "+actionPre);
		actionPos = getParameter(ACTION_POS_SIGN_PARAM);
		actionPosOk = getParameter(ACTION_POS_SIGN_OK_PARAM);
		actionPosError = getParameter(ACTION_POS_SIGN_ERROR_PARAM);

		// Unlike the other flags, this check is case-sensitive, so "TRUE" yields false.
		useProviderDll =  "true".equals(getParameter(USE_PROVIDER_DLL_PARAM));

		// Runs the download synchronously through run(), so init blocks until the config file is
		// fetched or the attempt fails.
		downLoadFileProviderConfig();
	}

	private void initColor() {
		String colorR = getParameter(COLOR_R_PARAM);
		String colorG = getParameter(COLOR_G_PARAM);
		String colorB = getParameter(COLOR_B_PARAM);

		if(colorR != null && colorG != null && colorB != null){
			// Integer.parseInt throws NumberFormatException on non-numeric text, and Color throws
			// IllegalArgumentException for components outside 0 to 255; neither is caught here, so
			// either escapes init.
			backColor = new Color(Integer.parseInt(colorR),Integer.parseInt(colorG),Integer.parseInt(colorB));
		}else{
			// Used whenever any one of the three color parameters is missing.
			backColor = new Color(192,222,255);
		}
	}

    private void signLogin() {
        // A false return means the user declined the confirmation, and nothing else runs; a failed
        // key lookup still returns true, so the null check below is needed.
        if(!executarAntesDeAssinar()) return;
        if(this.isPrivateKeyNull()) {
			execJsAction(this.actionPos);
			execJsAction(this.actionPosError);
            return;
        }
        sign(LOGIN_DATA_SIGN);
    }

	private boolean executarAntesDeAssinar(){
		initFormAndBrowserJSObjects();
		// The confirmation comes before the pre callback, so a declined dialog runs no page
		// callback at all.
		if(!checkConfirmBeforeSign()) return false;
		execJsAction(actionPre);
		//pegar a private Key ...
		obterPrivateKeyAndCertChain();
		return true;
	}

	private boolean checkConfirmBeforeSign() {
		String text = getTextConfirmBeforeSign();
		// A missing or whitespace-only text skips the dialog and allows signing.
		if (text == null || text.trim().length() == 0) {
			return true;
		}
		// Closing the dialog returns CLOSED_OPTION, which is treated like No.
		int dialog = JOptionPane.showConfirmDialog(this, text, "", JOptionPane.YES_NO_OPTION);
		if (dialog == JOptionPane.YES_OPTION) {
			 return true;
        }

        return false;
    }

	private String getTextConfirmBeforeSign() {
		return getParameter(TEXT_CONFIRM_BEFORE_SIGN_PARAM);
	}

	private void downLoadFileProviderConfig() {
		String urlConfigProviderFile = getParameter(URL_CONFIG_PROVIDER_FILE_PARAM);
		if (urlConfigProviderFile == null || urlConfigProviderFile.trim().length() <= 0) {
			LogUtil.log("Não foi informada a URL do arquivo de configuração dos Providers");
			return;
		}
		try {
			LogUtil.log("Baixando o arquivo de configuração: "+urlConfigProviderFile);
			// Suffix "conf" is appended without a dot; if the download later fails, the field
			// still points at this created file.
			arquivoConfiguracaoProvider = File.createTempFile("pkcs11", "conf");
			FileDataDownload download = new FileDataDownload(urlConfigProviderFile,arquivoConfiguracaoProvider);
			download.run();
        } catch (Exception e) {
			LogUtil.log("Erro ao baixar arquivo de configuração: "+e.getMessage());
            e.printStackTrace();
        }		
    }

    private void signSelectedFile() {
		if(!executarAntesDeAssinar()) return;
		if(this.isPrivateKeyNull()) {
			execJsAction(this.actionPos);
			execJsAction(this.actionPosError);
			return;
		}
        // The page must define useBase64(); its result is cast to String through the generic eval.
        useBase64 = "true".equalsIgnoreCase(eval(browserWindow,"useBase64()"));

		//verificar se tem url de download
		String urlFile = getParameter(DOWNLOAD_FILE_PARAM);

		// Without a download URL, the data comes from the page function named by the
		// getDataFunction parameter.
		if(urlFile == null || urlFile.trim().length() == 0){
			String getDataFunc = getParameter(GET_DATA_FUNCTION_PARAM);
			String data = eval(browserWindow, getDataFunc);
			// Returns without running the pos or posError callbacks.
			if (data == null) {
                JOptionPane.showMessageDialog(this, "Selecione o arquivo que deseja assinar.");
                return;
			}
			// In text mode, line breaks are removed before encoding; for example "a\r\nb" becomes
			// the bytes of "ab".
			byte[] fileData = useBase64 ? Base64.decode(data) : replaceQuebraLinha(data).getBytes(StandardCharsets.ISO_8859_1);
			sign(fileData);
		}else{
			// Modal dialog whose completion listener passes the downloaded file to
			// executeAfterDownload.
			DialogDownload dd = new DialogDownload(new JFrame(),true);
			dd.setDownloadFinishedActionListener(new DownloadFinishedActionListener(){
				@Override
				public void execute(DownloadFinishedActionEvent evt){
					executeAfterDownload(evt);
				}
			});
			try {
				// A null suffix makes createTempFile use ".tmp".
				dd.executeDownload(urlFile,File.createTempFile("download", null));
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(null,ex.getMessage());
			}
		}

	}

	private void initFormAndBrowserJSObjects() {
		String formId = getParameter("formId");
		browserWindow = JSObject.getWindow(this);
		// formId is inserted directly into the JavaScript expression; mainForm is what sign later
		// uses to find the result fields.
		mainForm = (JSObject) browserWindow.eval("document.getElementById('"+formId+"')");
	}

	private void obterPrivateKeyAndCertChain() {
		privateKeyAndCertChain = null;
		Exception e1 = null;
		Exception e2 = null;

		// The preferred source is tried first, and the other one only when the first left no
		// private key.
		if(useProviderDll){
			//Tenta obter da DLL
			e1 = obterPrivateKeyUsingNativeAPI();
			if(isPrivateKeyNull()){
				e2 = obterPrivateKeyUsingWindowsAPI();
			}
		}else{
			e1 = obterPrivateKeyUsingWindowsAPI();
			if(isPrivateKeyNull()){
				e2 = obterPrivateKeyUsingNativeAPI();
			}
		}
		// No dialog appears when both attempts returned no exception but the key is still null,
		// because the message is then null.
		if(!isPrivateKeyNull()) return;
		String msg = tratarErroAoObterPrivateKey(e1, e2);
		if(msg==null) return;
		JOptionPane.showMessageDialog(this,"Erro: "+msg);
	}

	private boolean isPrivateKeyNull() {
		if(privateKeyAndCertChain == null || privateKeyAndCertChain.getPrivateKey() == null){
			return true;
		}
		return false;
	}

	private String tratarErroAoObterPrivateKey(Exception e1, Exception e2) {
		String msg = null;
		// When both sources failed, the two messages are joined with a newline, in lookup order.
		if(e1!=null && e2!=null){
			msg = getMessage(e1)+ "\n" +getMessage(e2);
			e1.printStackTrace();
			e2.printStackTrace();
		}else if(e1!=null){
			msg = getMessage(e1);
			e1.printStackTrace();
		}else if(e2!=null){
			msg = getMessage(e2);
			e2.printStackTrace();
		}
		return msg;
	}

	private String getMessage(Exception e) {
		String message = e.getMessage();
		// Falls back to the cause's message and may still return null.
		if(message==null && e.getCause() != null){
			message = e.getCause().getMessage();
		}
		return message;
	}

	private Exception obterPrivateKeyUsingWindowsAPI() {
		String msgErro= "Erro ao obter PrivateKey pelo Windows KeyStore: ";
		try {
			KeyStoreAction keyStoreAction = KeyStoreAction.createKeyStoreActionUsingWindowsAPI();
			privateKeyAndCertChain = keyStoreAction.getPrivateKeyAndCertChain();
				// Returns null even when the chain holds no private key; callers rely on
				// isPrivateKeyNull for that case.
				return null;
		} catch (CertificadoException e) {
			logException(msgErro, e);
			return e;
		} catch (GeneralSecurityException e) {
			logException(msgErro,e);
			return e;
		}
	}

	private void logException(String msg,Exception e) {
		LogUtil.log(msg+e.getMessage());
	}

	private Exception obterPrivateKeyUsingNativeAPI() {
		String msgErro= "Erro ao obter PrivateKey pela API Nativa: ";
		try {
			KeyStoreAction keyStoreAction = KeyStoreAction.createKeyStoreActionUsingNativeAPI(arquivoConfiguracaoProvider);
			privateKeyAndCertChain = keyStoreAction.getPrivateKeyAndCertChain();
				return null;
		} catch (CertificadoException e) {
			logException(msgErro, e);
			return e;
		} catch (GeneralSecurityException e) {
			logException(msgErro,e);
			return e;
		}
	}

	private void executeAfterDownload(DownloadFinishedActionEvent evt) {
		try {
			File f = evt.getFileDataDownload().getFileDownload();
			// The flag set at click time picks raw bytes for Base64 mode and stripped text
			// otherwise.
			if(useBase64) {
                byte[] bytes = readFileInByteArray(f);
                if (bytes != null) {
                    sign(bytes);
                }
            } else {
                sign(replaceQuebraLinha(readFileString(f)).getBytes(StandardCharsets.ISO_8859_1));
            }
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(null,ex.getMessage());
		}

	}

        private void sign(byte[] fileData){
		try {
			// A null result writes no fields and skips the ok callback, but the finally block
			// still runs the pos callback.
			CertificationChainAndSignatureBase64 signingResult = CertificadoService.signDocument(fileData, privateKeyAndCertChain);

			if(signingResult != null) {
				String certChainFieldName = getParameter(CERT_CHAIN_FIELD_PARAM);
				// A missing parameter skips that field instead of failing.
				if(certChainFieldName != null) {
					JSObject certChainField = (JSObject)mainForm.getMember(certChainFieldName);
					certChainField.setMember("value", signingResult.getCertificationChain());
				}

				String signatureFieldName = getParameter(SIGNATURE_FIELD_PARAM);
				if(signatureFieldName != null) {
					JSObject signatureField = (JSObject) mainForm.getMember(signatureFieldName);
					signatureField.setMember("value", signingResult.getSignature());
				}
				
				execJsAction(actionPosOk);
			}
		} catch(DocumentSignException dse) {
			String errorMessage = dse.getMessage();

			showErroPainel(errorMessage);

			dse.printStackTrace();
		} catch(SecurityException se) {
			se.printStackTrace();

			showErroPainel("Unable to access the local file system.\n"+
					"This applet should be started with full security permissions.\n"+
					"Please accept to trust this applet when the Java Plug-In ask you.");
		}
                catch(JSException jse) {
			jse.printStackTrace();

			showErroPainel("Unable to access some of the fields of the\n"+
					"HTML form. Please check the applet parameters.");
		}
		catch(Exception e){
			e.printStackTrace();

			showErroPainel("Erro: "+e.getMessage());
			// With the debug parameter set, a second dialog shows the full stack trace.
			if(debug){
				JOptionPane.showMessageDialog(this,stackTraceAsString(e.getStackTrace()));
			}
		} finally {
			// Runs after both success and failure of this method.
			execJsAction(actionPos);
		}

	}

	private void execJsAction(String action) {
		// Does nothing when the callback parameter is unset or the window has not been fetched
		// yet.
		if (action != null && browserWindow != null){
			LogUtil.log("executando: "+action);
			browserWindow.eval(action);
		}
	}

	private void showErroPainel(String msg) {
		JOptionPane.showMessageDialog(this,msg);
		execJsAction(actionPosError);
	}

	private String stackTraceAsString(StackTraceElement[] elements) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement stackTraceElement : elements) {
			sb.append(stackTraceElement.toString());
			sb.append('\n');
		}
		return sb.toString();
	}

	private <E> E eval(JSObject browserWindow,String expression){
		// Unchecked cast; a wrong expected type surfaces as ClassCastException at the caller's
		// assignment.
		return (E)browserWindow.eval(expression);
	}


	private byte[] readFileInByteArray(File file) throws IOException {
		FileInputStream fileStream = new FileInputStream(file);
		try {
			// File length is cast to int, and the loop keeps reading until the buffer is full,
			// because one read may return fewer bytes.
			int fileSize = (int)file.length();
			byte[] data = new byte[fileSize];
			for (int bytesRead = 0; bytesRead < fileSize;) {
				bytesRead += fileStream.read(data, bytesRead, fileSize - bytesRead);
			}
			return data;
		} finally {
			fileStream.close();
		}
	}

	private String readFileString(File file) throws IOException{
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1));

		StringBuilder sb = new StringBuilder();
		String str = null;
		// readLine strips line terminators, so lines are joined with no separator, for example
		// "ab\ncd" becomes "abcd".
		while ((str = in.readLine()) != null) {
			sb.append(str);
		}
		in.close();

		return sb.toString();
	}

	private String replaceQuebraLinha(String texto){
		// Removes the literal four-character text sequences backslash-015 and backslash-012
		// (escaped octal for carriage return and line feed), then real CR and LF characters; for
		// example "x\\015y\n" becomes "xy".
		String saida = texto.replace("\\015", "");
		saida = saida.replace("\\012", "");
		saida = saida.replace("\n", "");
		saida = saida.replace("\r", "");
		return saida;
	}

}
