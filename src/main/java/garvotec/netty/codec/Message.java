/*
 * Base of all framed messages, reference-counted through Netty so that subclasses free their
 * resources in deallocate; its Builder pairs a message class with the encoding and decoding of its
 * body.
 */
package garvotec.netty.codec;

import io.netty.buffer.ByteBuf;
import io.netty.util.AbstractReferenceCounted;

public abstract class Message extends AbstractReferenceCounted {
	
	@Override
	public String toString() {
		return getClass().getName();
	}

	public static abstract class Builder {
		public abstract Class<? extends Message> getMessageClass();
		
		public abstract ByteBuf encode(Message msg);
		/**
		 * buf在本方法返回后即被释放
		 */
		public abstract Message decode(ByteBuf buf);		
	}

}
