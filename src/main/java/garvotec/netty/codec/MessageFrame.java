/*
 * Frames messages on a Netty channel in this layout: a 2-byte serial ID, a 2-byte length that
 * covers the whole frame, a 4-byte type code, and then the body made by the message's builder. The
 * encoder asks the shared MessageSeries for the type code and the builder. The decoder cuts frames
 * by the length field, checks the serial ID and decodes the body with the builder for that type
 * code. Both handlers turn codec and argument errors into IllegalMessageException and close the
 * channel, and turn I/O errors into SocketException.
 */
package garvotec.netty.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.CodecException;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.codec.UnsupportedMessageTypeException;

import java.io.IOException;

/**
 * 消息帧类, 实现数据的封包和解析功能
 */
public class MessageFrame {

	private static final int SERIALID_FIELD_LENGTH = 2;
	private static final int LENGTH_FIELD_LENGTH = 2;
	private static final int TYPE_FIELD_LENGTH = 4;

	/** 帧解码器 */
	public static class Decoder extends LengthFieldBasedFrameDecoder {

		protected final MessageSeries series;

		/**
		 * With a 10-byte body the length field holds 18, and Netty takes 18 - 4 + 4 = 18 bytes as
		 * the frame, header included because nothing is stripped; fail-fast rejects frames over
		 * Short.MAX_VALUE.
		 */
		public Decoder(MessageSeries series) {
			// 长度字段记录的是整帧长度, 故减去序列号和长度字段本身
			super(Short.MAX_VALUE, SERIALID_FIELD_LENGTH,
					LENGTH_FIELD_LENGTH, -SERIALID_FIELD_LENGTH - LENGTH_FIELD_LENGTH, 0, true);
			this.series = series;
		}

		@Override
		protected Object decode(ChannelHandlerContext ctx, ByteBuf cumulation) throws Exception {
			ByteBuf buf = (ByteBuf) super.decode(ctx, cumulation);
			if (buf == null)
				return null;
			return decode0(buf);
		}

		protected Object decodeLast(ChannelHandlerContext ctx, ByteBuf buffer) throws Exception {
			ByteBuf buf = (ByteBuf) super.decode(ctx, buffer);
			if (buf == null)
				throw new IllegalArgumentException();
			return decode0(buf);
		}
		
		protected Message decode0(ByteBuf buf) throws Exception {
			// The frame is released in finally right after the body is decoded, so builders must
			// copy any bytes the message keeps; the length field is skipped because framing
			// already used it.
			try {
				if (buf.readShort() != series.getSerialID())
					throw new IllegalArgumentException("different message series");
				buf.readShort();
				int typeCode = buf.readInt();
				return series.getMessageBuilder(typeCode).decode(buf);
			} finally {
				buf.release();
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
			// Netty wraps decoding exceptions in DecoderException, a CodecException, so a wrong
			// serial ID or an unknown type code ends here and closes the channel.
			if (cause instanceof CodecException || cause instanceof IllegalArgumentException) {
				ctx.fireExceptionCaught(new IllegalMessageException(cause));
				ctx.close();
			} else if (cause instanceof IOException)
				ctx.fireExceptionCaught(new SocketException(cause));
			else
				ctx.fireExceptionCaught(cause);
		}

	}

	/** 帧编码器 */
	@ChannelHandler.Sharable
	public static class Encoder extends MessageToByteEncoder<Message> {

		protected final MessageSeries series;

		public Encoder(MessageSeries series) {
			this.series = series;
		}

		@Override
		public boolean acceptOutboundMessage(Object msg) throws Exception {
			// Throws instead of returning false, so a write of a non-Message fails instead of
			// passing through unencoded.
			if (msg instanceof Message)
				return true;
			throw new UnsupportedMessageTypeException(msg, Message.class);
		}
		
		@Override
		protected void encode(ChannelHandlerContext ctx, Message msg, ByteBuf out) throws Exception {
			int typeCode = series.getTypeCode(msg);
			ByteBuf buf = series.getMessageBuilder(msg).encode(msg);
			// The builder's encode returns a new buffer owned here, so it is released after
			// copying, or when the frame is refused.
			try {
				// Eight header bytes plus the body; the limit keeps the value within a signed
				// short, so the largest body is 32758 bytes.
				int dataLength = SERIALID_FIELD_LENGTH + LENGTH_FIELD_LENGTH + TYPE_FIELD_LENGTH + buf.readableBytes();
				if (dataLength < 0)
					throw new IllegalArgumentException("Adjusted frame length (" + dataLength + ") is less than zero");
				if (dataLength >= Short.MAX_VALUE)
					throw new IllegalArgumentException("length does not fit into a short integer: " + dataLength);
				out.writeShort(series.getSerialID());
				out.writeShort((short) dataLength);
				out.writeInt(typeCode);
				out.writeBytes(buf);
			} finally {
				buf.release();
			}
		}
		
		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
			if (cause instanceof CodecException || cause instanceof IllegalArgumentException) {
				ctx.fireExceptionCaught(new IllegalMessageException(cause));
				ctx.close();
			} else if (cause instanceof IOException)
				ctx.fireExceptionCaught(new SocketException(cause));
			else
				ctx.fireExceptionCaught(cause);
		}

	}

}
