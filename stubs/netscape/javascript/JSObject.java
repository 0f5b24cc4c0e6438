/*
 * Stand-in da ponte LiveConnect do Java Plug-in (netscape.javascript), que nenhum navegador oferece mais:
 * só o que o applet chama. Quem faz o papel do navegador entrega a janela da página com setWindow.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {
	private static JSObject window;

	public abstract Object eval(String expressao);

	public abstract Object getMember(String nome);

	public abstract void setMember(String nome, Object valor);

	public static JSObject getWindow(Applet applet) {
		// Ignores the applet, unlike the plug-in, which returns that applet's page window.
		return window;
	}

	public static void setWindow(JSObject janela) {
		window = janela;
	}
}
