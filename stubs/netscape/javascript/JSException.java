/*
 * Stand-in da ponte LiveConnect do Java Plug-in: erro do JavaScript da página.
 */
package netscape.javascript;

public class JSException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JSException(String mensagem) {
		super(mensagem);
	}
}
