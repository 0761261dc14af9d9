/*
 * Connection failure raised by MessageFrame when a frame has a bad length or cannot be decoded.
 */
package garvotec.netty.codec;

public class IllegalMessageException extends ConnectionFailedException {

	public IllegalMessageException(Throwable cause) {
		this("Illegal message length or message decoding error", cause);
	}
	
	public IllegalMessageException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
