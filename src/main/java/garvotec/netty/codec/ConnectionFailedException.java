/*
 * Checked exception for a failed connection; the no-argument form uses a fixed message, and the
 * others pass message and cause to Exception.
 */
package garvotec.netty.codec;

public class ConnectionFailedException extends Exception {

	public ConnectionFailedException() {
		super("Connection failed");
	}

	public ConnectionFailedException(String msg) {
		super(msg);
	}

	public ConnectionFailedException(Throwable cause) {
		super(cause);
	}

	public ConnectionFailedException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
