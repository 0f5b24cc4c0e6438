/*
 * Acts as the page for SmartCardSignerApplet. Applet parameters and the answers to JavaScript
 * expressions both come from one Properties. Expressions with no answer are recorded as calls in
 * chamadas, and values the applet writes to form fields go into campos. The test thread polls both
 * collections while the applet works on Swing threads, so both are thread-safe collections. abrir
 * installs the window object before creating the applet, so any JSObject.getWindow call from the
 * applet gets this page.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFrame;

import netscape.javascript.JSObject;

/**
 * Faz o papel do navegador com o Java Plug-in: lê uma página (propriedades com os parâmetros do applet e as
 * respostas do JavaScript da página a expressões como useBase64()), abre o SmartCardSignerApplet numa janela e
 * responde às chamadas de LiveConnect. Uso: PaginaExemplo arquivo-da-pagina.properties
 */
public class PaginaExemplo implements AppletStub {
	private Properties pagina;
	final List<String> chamadas = new Vector<String>();
	final Map<String, Object> campos = new ConcurrentHashMap<String, Object>();

	public PaginaExemplo(Properties pagina) {
		this.pagina = pagina;
	}

	public static void main(String[] args) throws IOException {
		Properties pagina = new Properties();
		InputStream entrada = new FileInputStream(args[0]);
		pagina.load(entrada);
		entrada.close();
		new PaginaExemplo(pagina).abrir();
	}

	public SmartCardSignerApplet abrir() {
		JSObject.setWindow(new ObjetoPagina("window"));
		SmartCardSignerApplet applet = new SmartCardSignerApplet();
		applet.setStub(this);
		applet.setSize(300, 40);
		applet.init();
		applet.start();
		JFrame janela = new JFrame("Página de exemplo");
		janela.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		janela.add(applet);
		janela.setSize(320, 90);
		janela.setVisible(true);
		return applet;
	}

	/** A janela, o formulário e seus campos. */
	private class ObjetoPagina extends JSObject {
		private String nome;

		ObjetoPagina(String nome) {
			this.nome = nome;
		}

		@Override
		public Object eval(String expressao) {
			// Any getElementById lookup gives the form object, whatever id is asked for.
			if (expressao.startsWith("document.getElementById(")) {
				return new ObjetoPagina("form");
			}
			// An expression with a configured answer, such as useBase64(), is a query: it returns
			// a String and is not recorded. Any other expression is printed, recorded as a call
			// and returns null.
			if (pagina.containsKey(expressao)) {
				return pagina.getProperty(expressao);
			}
			System.out.println("Chamada: " + expressao);
			chamadas.add(expressao);
			return null;
		}

		@Override
		public Object getMember(String membro) {
			return new ObjetoPagina(membro);
		}

		@Override
		public void setMember(String membro, Object valor) {
			System.out.println(nome + "." + membro + " = " + valor);
			// The key is this object's name, not the member. So setting a member on the object
			// returned by getMember("cadeia") stores the value under "cadeia", which is the key
			// the test reads.
			campos.put(nome, valor);
		}
	}

	@Override
	public String getParameter(String nome) {
		return pagina.getProperty(nome);
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public URL getDocumentBase() {
		return null;
	}

	@Override
	public URL getCodeBase() {
		return null;
	}

	@Override
	public AppletContext getAppletContext() {
		return null;
	}

	@Override
	public void appletResize(int largura, int altura) {
	}
}
