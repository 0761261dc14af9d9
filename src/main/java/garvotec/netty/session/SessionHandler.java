/*
 * A Netty duplex handler that routes inbound session, error, external and response messages, and
 * outbound session requests, to its current SessionActor. Ordinary messages pass through
 * untouched, and any other type is rejected. Every entry point synchronizes on the handler, so
 * state changes made by read, write, exception and inactive callbacks never interleave. Exceptions
 * also go to the current state, which either handles them as session failures or interrupts the
 * session.
 */
package garvotec.netty.session;

import garvotec.netty.codec.ConnectionFailedException;
import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.codec.OrdinaryMessage;
import garvotec.netty.codec.SessionMessage;
import garvotec.netty.sender.ExternalMessage;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.UnsupportedMessageTypeException;

/**
 * <p>
 * A session handler manages sessions in a channel. A session controls the handshake protocol between both sides.
 * </p>
 * <p>
 * SessionHandler inherits <code>ChannelDuplexHandler</code> to handle SessionMessage and SessionRequest type messages
 * in the sending and receiving message queues of a channel.
 * </p>
 * 
 * @see SessionMessage
 * @see SessionRequest
 * @see ChannelDuplexHandler
 */
public abstract class SessionHandler extends ChannelDuplexHandler {

	private SessionActor state;
	/**
	 * Target of resetState, which fail and succeed call when a session ends.
	 */
	private SessionActor initState;
	/**
	 * Completed and cleared by SessionActor.fail and succeed.
	 */
	protected ChannelPromise promise;

	public SessionActor getState() {
		return state;
	}

	public void setState(SessionActor state) {
		this.state = state;
	}

	public void setInitState(SessionActor state) {
		this.initState = state;
	}

	public void resetState() {
		this.state = initState;
	}

	/**
	 * Finalize this session handler.
	 * 
	 * @param ctx
	 *            the channel context
	 */
	public abstract void finalize(ChannelHandlerContext ctx);

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		synchronized (this) {
			// A message matching several types takes the first matching branch, so the order of
			// these checks decides its route.
			if (msg instanceof SessionMessage) {
				getState().sessionMessageReceived(ctx, (SessionMessage) msg);
			} else if (msg instanceof ErrorMessage) {
				getState().errorMessageReceived(ctx, (ErrorMessage) msg);
			} else if (msg instanceof ExternalMessage) {
				getState().externalMessageReceived(ctx, (ExternalMessage) msg);
			} else if (msg instanceof SessionResponse) {
				getState().sessionResponseReceived(ctx, (SessionResponse) msg);
			} else if (msg instanceof OrdinaryMessage) {
				ctx.fireChannelRead(msg);
			} else {
				throw new UnsupportedMessageTypeException(msg, SessionMessage.class, ErrorMessage.class,
						ExternalMessage.class, OrdinaryMessage.class, SessionResponse.class);
			}
		}
	}

	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
		synchronized (this) {
			try {
				if (msg instanceof SessionRequest) {
					// The request is not written here; the promise is handed to the state, which
					// decides when and whether it completes.
					getState().sessionRequestReceived(ctx, (SessionRequest) msg, promise);
				}

				else if (msg instanceof OrdinaryMessage) {
					ctx.write(msg, promise);
				}

				else {
					throw new UnsupportedMessageTypeException(msg, SessionRequest.class, OrdinaryMessage.class);
				}
			} catch (Throwable e) {
				// Any failure while routing fails the write's promise and is rethrown to the
				// caller.
				promise.setFailure(e);
				throw e;
			}
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		synchronized (this) {
			try {
				if (cause instanceof SessionFailedException) {
					getState().sessionExceptionCaught(ctx, (SessionFailedException) cause);
				} else if (cause instanceof ConnectionFailedException) {
					// A connection failure interrupts the session without closing the channel,
					// while any other throwable also closes it.
					getState().interrupt(ctx, cause);
				} else {
					getState().interrupt(ctx, cause);
					ctx.close();
				}

			} catch (Throwable e) {
				// getState() is read again because handling may already have changed the state,
				// for example to DEAD, whose interrupt does nothing.
				getState().interrupt(ctx, e);
				ctx.close();
			}
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		synchronized (this) {
			// The state reacts first, then the inactive event continues down the pipeline.
			getState().inactive(ctx);
			ctx.fireChannelInactive();
		}
	}
}
