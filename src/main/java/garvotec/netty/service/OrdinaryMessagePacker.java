/*
 * Sits between raw byte handlers and OrdinaryMessage framing. Inbound, it unwraps each
 * OrdinaryMessage to its data buffer. Outbound, it gathers written ByteBufs and their promises in
 * a composite buffer and, on flush, cuts the gathered bytes into OrdinaryMessages of at most
 * maxSize bytes. The promises of all buffered writes complete together from the write of the final
 * chunk. The buffer is created in handlerAdded and released in handlerRemoved.
 */
package garvotec.netty.service;

import garvotec.netty.codec.OrdinaryMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.ChannelPromiseNotifier;

import java.util.ArrayList;
import java.util.List;

public class OrdinaryMessagePacker extends ChannelDuplexHandler {
	protected CompositeByteBuf outBuffer;
	protected List<ChannelPromise> outPromises;
	protected int maxSize;
	
	public OrdinaryMessagePacker() {
		// Default frame limit is the largest body MessageFrame.Encoder takes: 32758 bytes.
		this(32758);
	}
	
	public OrdinaryMessagePacker(int maxSize) {
		this.maxSize = maxSize;
	}
	
	@Override
	public void handlerAdded(ChannelHandlerContext context) throws Exception {
		this.outBuffer = Unpooled.compositeBuffer();
		this.outPromises = new ArrayList<ChannelPromise>();
	}
	
	@Override
	public void handlerRemoved(ChannelHandlerContext context) throws Exception {
		this.outBuffer.release();
	}
	
	@Override
	public void channelRead(ChannelHandlerContext context, Object msg) throws Exception {
		if (msg instanceof OrdinaryMessage) {
			OrdinaryMessage message = (OrdinaryMessage)msg;
			ByteBuf databuf = message.getDatabuf();
			// Retained before the wrapper is released, so the data buffer keeps a reference of its
			// own while it travels on.
			databuf.retain();
			message.release();
			context.fireChannelRead(databuf);
		} else {
			context.fireChannelRead(msg);
		}
	}
	
	@Override
	public void write(ChannelHandlerContext context, Object msg, ChannelPromise promise) throws Exception {
		if (msg instanceof ByteBuf) {
			ByteBuf buf = (ByteBuf)msg;
			this.outBuffer.addComponent(buf);
			// addComponent without the increase flag leaves writerIndex unchanged, so it is
			// advanced by hand to make the new bytes readable.
			this.outBuffer.writerIndex(this.outBuffer.writerIndex() + buf.readableBytes());
			// The promise is parked until flush; the write itself completes nothing.
			this.outPromises.add(promise);
		} else {
			context.write(msg, promise);
		}
	}
	
	@Override
	public void flush(ChannelHandlerContext context) throws Exception {
		// With nothing buffered, the flush still reaches writes that were passed on unbuffered.
		if (!this.outBuffer.isReadable()) {
			context.flush();
		}
		while (this.outBuffer.isReadable()) {
			// For example, with maxSize 32758 and 70000 bytes buffered, two chunks of 32758 go out
			// by write and the remaining 4484 bytes go by writeAndFlush with every pending
			// promise.
			if (this.outBuffer.readableBytes() > this.maxSize) {
				// split oversized data into chunks of at most maxSize bytes
				OrdinaryMessage message = new OrdinaryMessage();
				message.setDatabuf(this.outBuffer.readBytes(this.maxSize));
				// Lets the composite drop components already read out, so it does not keep growing
				// across chunks.
				this.outBuffer.discardSomeReadBytes();
				context.write(message);
			} else {
				OrdinaryMessage message = new OrdinaryMessage();
				message.setDatabuf(this.outBuffer);
				// The old composite now belongs to the message, so a fresh one takes its place for
				// later writes.
				this.outBuffer = Unpooled.compositeBuffer();
				context.writeAndFlush(message).addListener(new ChannelPromiseNotifier(this.outPromises.toArray(new ChannelPromise[0])));
				this.outPromises.clear();
			}
		}
	}
	
}
