/*
 * Checks, by capturing System.out, that LogUtil.log prefixes the message with the caller's class,
 * method and source line.
 */
package util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LogUtilTest {

	@Test
	public void logNomeiaClasseMetodoELinha() {
		PrintStream saida = System.out;
		ByteArrayOutputStream capturado = new ByteArrayOutputStream();
		System.setOut(new PrintStream(capturado));
		// The log call sits two lines below, so its line number is this line's plus 2.
		int linha = new Throwable().getStackTrace()[0].getLineNumber() + 2;
		try {
			LogUtil.log("mensagem");
		} finally {
			System.setOut(saida);
		}
		assertTrue(capturado.toString(), capturado.toString().contains("[util.LogUtilTest logNomeiaClasseMetodoELinha | Linha: " + linha + "] mensagem"));
	}
}
