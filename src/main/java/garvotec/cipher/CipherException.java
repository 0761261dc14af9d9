/*
 * Checked exception base for cipher errors, with an optional message.
 */
package garvotec.cipher;

public class CipherException extends Exception {
	public CipherException() {
		
	}
	
	public CipherException(String message) {
		super(message);
	}
}
