/*
 * Connection failure that MessageFrame raises when the channel reports an IOException.
 */
package garvotec.netty.codec;

public class SocketException extends ConnectionFailedException {

	public SocketException(Throwable cause) {
		this("TCP/IP connection failed", cause);
	}
	
	public SocketException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
