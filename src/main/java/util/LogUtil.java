package util;

import java.text.MessageFormat;
import java.util.Date;

public class LogUtil {
	/**
	 * Stack index 3 is the caller of log(Object): 0 is getStackTrace, 1 is log(Object,int), 2 is
	 * log(Object).
	 */
	private static final int NIVEL_PADRAO = 3;
	private static final String PATTERN_LOG = "{0,date,yyyy-MM-dd HH:mm:ss} [{1} {2} | Linha: {3}] {4}";

	/** 
	 * Método para logar um objeto arbitrário no console. A formatação do log é feita no nível de chamada de método 3
	 * mais acima. 
	 * @see LogUtil#NIVEL_PADRAO 
	 * @param texto
	 */
	public static void log(Object texto) {
		log(texto, NIVEL_PADRAO);
	}

	/**
	 * Método para logar um objeto arbitrário no console. A formatação do log é feita no nível de chamada de método 
	 * indicado.
	 * @param texto
	 * @param nivel
	 */
	public static void log(Object texto, int nivel) {
		// When calling this overload directly, pass 2; an index past the stack depth throws.
		String className = Thread.currentThread().getStackTrace()[nivel].getClassName();
		int lineNumber = Thread.currentThread().getStackTrace()[nivel].getLineNumber();
		String methodName = Thread.currentThread().getStackTrace()[nivel].getMethodName();

		System.out.println(MessageFormat.format(PATTERN_LOG, new Date(), className, methodName, lineNumber, texto));
	}
}
