/*
 * Adapts a channel to blocking java.io streams. Incoming ByteBufs are unwrapped with CipherUtil
 * and written into a pipe, whose reading end is exposed by getInputStream. getOutputStream returns
 * a buffered stream whose flushed bytes are copied into buffers and written and flushed through
 * the stored handler context. The context is held only between handlerAdded and handlerRemoved,
 * and channel inactivity closes both streams.
 */
package garvotec.netty.service;

import garvotec.toolkit.CipherUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class ByteToStreamHandler extends ChannelInboundHandlerAdapter {
	protected ChannelHandlerContext context;
	
	protected ChannelOutputStream outBuffer;
	protected PipedOutputStream inBuffer;
	
	protected BufferedOutputStream out;
	protected PipedInputStream in;
	
	public ByteToStreamHandler() {
		outBuffer = new ChannelOutputStream();
		out = new BufferedOutputStream(outBuffer);
		in = new PipedInputStream();
		try {
			inBuffer = new PipedOutputStream(in);
		} catch (IOException e) {
			throw new RuntimeException("unexpected exception", e);
		}
	}
	
	@Override
	public void handlerAdded(ChannelHandlerContext context) throws Exception {
		this.context = context;
	}
	
	@Override
	public void handlerRemoved(ChannelHandlerContext context) throws Exception {
		this.context = null;
	}
	
	@Override
	public void channelRead(ChannelHandlerContext context, Object msg) throws Exception {
		if (msg instanceof ByteBuf) {
			ByteBuf buf = (ByteBuf) msg;
			// PipedOutputStream.write blocks while the pipe is full, so the input stream must be
			// drained on another thread or this event loop stalls.
			inBuffer.write(CipherUtil.unwrap(buf));
			// The buffer is consumed here rather than passed on, so this handler is the one that
			// releases it.
			buf.release();
		}
		else {
			context.fireChannelRead(msg);
		}
	}
	
	@Override
	public void channelInactive(ChannelHandlerContext context) throws Exception {
		inBuffer.close();
		outBuffer.close();
	}
	
	public OutputStream getOutputStream() {
		return this.out;
	}
	
	public InputStream getInputStream() {
		return this.in;
	}
	
	private class ChannelOutputStream extends OutputStream {
		@Override
		public void write(int b) throws IOException {
			// Routed through the array write, so each byte would become its own ByteBuf; the
			// BufferedOutputStream in front batches bytes until it fills or is flushed.
			this.write(new byte[] {(byte)b});
		}
		@Override
		public void write(byte[] bytes, int offset, int length) throws IOException {
			try {
				ByteBuf buf = Unpooled.copiedBuffer(bytes, offset, length);
				// After handlerRemoved the context is null, and the resulting exception reaches
				// the stream's user as an IOException.
				ByteToStreamHandler.this.context.writeAndFlush(buf);
			} catch (Exception e) {
				throw new IOException("fail to write data", e);
			}
		}
	}
}
