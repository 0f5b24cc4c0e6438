/*
 * Contract for a PKCS#11 library: name, resolved path, file name, availability.
 */
package provider;

public interface ProviderPkcs11File {
	String getNome();

	String getCaminho();

	String getFileName();

	boolean isDisponivel();
}
