/*
 * Bridges reads from an external channel into another pipeline. Each Message read is wrapped as an
 * ExternalMessage and fired from the stored context, and any exception is forwarded there before
 * this channel is closed.
 */
package garvotec.netty.sender;

import garvotec.netty.codec.Message;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.UnsupportedMessageTypeException;

class ResponseHandler extends ChannelInboundHandlerAdapter {
	private ChannelHandlerContext responseAcceptor;

	public ResponseHandler(ChannelHandlerContext responseAcceptor) {
		this.responseAcceptor = responseAcceptor;
	}

	@Override
	public void channelRead(ChannelHandlerContext context, Object msg) throws Exception {
		if (msg instanceof Message) {
			ExternalMessage message = new ExternalMessage((Message) msg);
			responseAcceptor.fireChannelRead(message);
		} else {
			// Netty routes this exception to exceptionCaught below, so non-Message input closes
			// the external channel.
			throw new UnsupportedMessageTypeException();
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext context, Throwable e) throws Exception {
		try {
			responseAcceptor.fireExceptionCaught(e);
		} finally {
			context.close();
		}
	}
}
