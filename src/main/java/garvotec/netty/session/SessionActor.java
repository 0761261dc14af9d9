/*
 * Defines a session state that rejects every received message and request by default and forwards
 * session exceptions to the next handler; subclasses supply interrupt and inactive. States reach
 * their SessionHandler through parent. fail and succeed both settle the handler's pending promise,
 * clear it and return the handler to its initial state, so the next request starts from that
 * state.
 */
package garvotec.netty.session;

import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.codec.SessionMessage;
import garvotec.netty.sender.ExternalMessage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.UnsupportedMessageTypeException;

/**
 * <p>
 * A basic state for a session in SessionHandler. A controllable state can be defined with implementing
 * AcceptableSessionActor.
 * </p>
 * 
 * @see SessionHandler
 */
public abstract class SessionActor {
	protected SessionHandler parent;

	public SessionActor(SessionHandler handler) {
		this.parent = handler;
	}

	public void sessionMessageReceived(ChannelHandlerContext ctx, SessionMessage msg) throws Exception {
		throw new UnexpectedMessageException(msg.toString());
	}

	public void errorMessageReceived(ChannelHandlerContext ctx, ErrorMessage msg) throws Exception {
		throw new UnexpectedMessageException(msg.toString());
	}

	public void externalMessageReceived(ChannelHandlerContext ctx, ExternalMessage msg) throws Exception {
		throw new UnexpectedMessageException(msg.getMessage().toString());
	}

	public void sessionRequestReceived(ChannelHandlerContext ctx, SessionRequest msg, ChannelPromise promise)
			throws Exception {
		throw new UnsupportedMessageTypeException();
	}

	public void sessionResponseReceived(ChannelHandlerContext ctx, SessionResponse msg) throws Exception {
		throw new UnsupportedMessageTypeException();
	}

	public void sessionExceptionCaught(ChannelHandlerContext ctx, SessionFailedException cause) throws Exception {
		ctx.fireExceptionCaught(cause);
	}

	public abstract void interrupt(ChannelHandlerContext ctx, Throwable cause);

	public abstract void inactive(ChannelHandlerContext ctx);

	public void changeState(SessionActor state) {
		this.parent.setState(state);
	}

	public void fail(ChannelHandlerContext ctx, Throwable cause) {
		// The promise belongs to the handler and is shared by all its states; it may be null when
		// nothing is pending, and clearing it keeps a later fail or succeed from completing it
		// again.
		if (parent.promise != null) {
			parent.promise.setFailure(cause);
		}
		parent.promise = null;
		parent.resetState();
		// Only fail propagates: the cause goes to the next inbound handler after the state is
		// reset.
		ctx.fireExceptionCaught(cause);
	}

	public void succeed(ChannelHandlerContext ctx) {
		if (parent.promise != null) {
			parent.promise.setSuccess();
		}
		parent.promise = null;
		parent.resetState();
	}
}
