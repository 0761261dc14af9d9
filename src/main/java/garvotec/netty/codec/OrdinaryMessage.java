/*
 * Message whose body is raw bytes held in one buffer, released when the message's own count drops
 * to zero.
 */
package garvotec.netty.codec;

import io.netty.buffer.ByteBuf;

/**
 * 基本的netty消息实现类, 内部直接存储二进制格式的数据
 */
public class OrdinaryMessage extends Message {

	protected ByteBuf databuf;

	public ByteBuf getDatabuf() {
		return databuf;
	}

	public void setDatabuf(ByteBuf data) {
		databuf = data;
	}

	@Override
	protected void deallocate() {
		databuf.release();
	}

	public static class Builder extends Message.Builder {

		@Override
		public Class<? extends Message> getMessageClass() {
			return OrdinaryMessage.class;
		}

		@Override
		public ByteBuf encode(Message msg) {
			// Returns a copy because the encoder releases the returned buffer after writing it.
			return ((OrdinaryMessage) msg).getDatabuf().copy();
		}

		@Override
		public Message decode(ByteBuf buf) {
			OrdinaryMessage msg = new OrdinaryMessage();
			// Copied because the frame buffer is released as soon as decode returns.
			msg.setDatabuf(buf.copy());
			return msg;
		}

	}

	public static final OrdinaryMessage.Builder builder = new OrdinaryMessage.Builder();

}
