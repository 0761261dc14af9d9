/*
 * Wraps a codec Message in a reference-counted holder; when its count reaches zero, deallocate
 * releases the wrapped message.
 */
package garvotec.netty.sender;

import garvotec.netty.codec.Message;

import io.netty.util.AbstractReferenceCounted;

public class ExternalMessage extends AbstractReferenceCounted {
	private Message message;

	public ExternalMessage(Message message) {
		this.message = message;
	}

	public Message getMessage() {
		return this.message;
	}

	@Override
	protected void deallocate() {
		message.release();
	}

}
