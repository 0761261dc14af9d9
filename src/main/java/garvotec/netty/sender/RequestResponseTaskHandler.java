/*
 * Carries out one request and awaits one response on a short-lived connection. On activation it
 * writes the stored Message and completes the caller's promise from that write. The first Message
 * read is wrapped as an ExternalMessage, fired into the originating context, and the connection is
 * then closed. Two flags track progress, so a close before the request is sent or before a
 * response arrives fails the promise if it is still pending and raises
 * SessionInterruptedException. Errors on the connection are forwarded to the originating pipeline
 * and close the connection.
 */
package garvotec.netty.sender;

import garvotec.netty.codec.Message;
import garvotec.netty.session.SessionInterruptedException;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.ChannelPromiseNotifier;
import io.netty.handler.codec.UnsupportedMessageTypeException;

class RequestResponseTaskHandler extends ChannelInboundHandlerAdapter {
	private ChannelHandlerContext responseAcceptor;
	private Message message;
	private ChannelPromise promise;
	private boolean requested;
	private boolean responded;

	public RequestResponseTaskHandler(ChannelHandlerContext responseAcceptor, Message message, ChannelPromise promise) {
		this.responseAcceptor = responseAcceptor;
		this.message = message;
		this.promise = promise;
		this.requested = false;
		this.responded = false;
	}

	@Override
	public void channelActive(ChannelHandlerContext context) throws Exception {
		// Set before writing, so a close during the write counts as a missing response rather than
		// a missing request.
		requested = true;
		context.writeAndFlush(message).addListener(new ChannelPromiseNotifier(promise));
	}

	@Override
	public void channelInactive(ChannelHandlerContext context) throws Exception {
		if (!requested) {
			SessionInterruptedException e = new SessionInterruptedException("ExternalMessageHandler waiting request");
			// tryFailure, not setFailure, because the promise may already be complete and must not
			// throw a second time.
			promise.tryFailure(e);
			throw e;
		} else if (!responded) {
			SessionInterruptedException e = new SessionInterruptedException("ExternalMessageHandler waiting response");
			// The write has already completed the promise by now; the exception below reports the loss.
			promise.tryFailure(e);
			throw e;
		}
	}

	@Override
	public void channelRead(ChannelHandlerContext context, Object msg) throws Exception {
		if (msg instanceof Message) {
			responded = true;
			ExternalMessage message = new ExternalMessage((Message) msg);
			responseAcceptor.fireChannelRead(message);
			// Only one response is expected; closing here triggers channelInactive, which is quiet
			// because responded is already set.
			context.close();
		} else {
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
