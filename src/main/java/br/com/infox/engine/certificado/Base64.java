package br.com.infox.engine.certificado;

/**
 * Codificação Base64 dos dados assinados, da cadeia de certificados e da assinatura.
 */
public class Base64 {

	/**
	 * Decodifica um texto em Base64, que pode conter quebras de linha.
	 * @param texto texto em Base64
	 * @return bytes decodificados
	 */
	public static byte[] decode(String texto) {
		return java.util.Base64.getMimeDecoder().decode(texto);
	}

	/**
	 * Encodes as a single line with no line breaks. Only decode accepts line breaks.
	 */
	public static String encode(byte[] dados) {
		return java.util.Base64.getEncoder().encodeToString(dados);
	}
}
