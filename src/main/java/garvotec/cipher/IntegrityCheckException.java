/*
 * Cipher exception that always carries a fixed integrity-failure message.
 */
package garvotec.cipher;

public class IntegrityCheckException extends CipherException {
	public IntegrityCheckException() {
		super("message integrity check failed");
	}
}
