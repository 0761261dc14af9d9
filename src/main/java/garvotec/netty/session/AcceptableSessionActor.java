/*
 * Turns each session callback into a two-step check: an accept method decides whether the current
 * state takes the input, and the matching dealWith method then handles it. Every accept method
 * defaults to false, so a concrete state opts in only to what it expects. Rejected messages are
 * thrown back to the caller, and rejected session exceptions fail the session. Nested bases give
 * waiting and running states their shutdown behavior, and the shared DEAD state ends the session.
 */
package garvotec.netty.session;

import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.codec.Message;
import garvotec.netty.codec.SessionMessage;
import garvotec.netty.sender.ExternalMessage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.UnsupportedMessageTypeException;

/**
 * <p>
 * A controllable state for a session in SessionHandler.
 * </p>
 * 
 * @see SessionHandler
 */
public abstract class AcceptableSessionActor extends SessionActor {

	public AcceptableSessionActor(SessionHandler handler) {
		super(handler);
	}

	@Override
	public void sessionMessageReceived(ChannelHandlerContext ctx, SessionMessage msg) throws Exception {
		if (acceptSessionMessage(msg)) {
			dealWithSessionMessage(ctx, msg);
		} else {
			// A message this state does not accept is a protocol error for the session and
			// surfaces as an UnexpectedMessageException carrying the message's text.
			throw new UnexpectedMessageException(msg.toString());
		}
	}

	@Override
	public void errorMessageReceived(ChannelHandlerContext ctx, ErrorMessage msg) throws Exception {
		if (acceptErrorMessage(msg)) {
			dealWithErrorMessage(ctx, msg);
		} else {
			throw new UnexpectedMessageException(msg.toString());
		}
	}

	@Override
	public void externalMessageReceived(ChannelHandlerContext ctx, ExternalMessage msg) throws Exception {
		// The wrapped content is unpacked and routed to the external accept and dealWith variants,
		// so a state can treat these separately from messages read directly.
		Message content = msg.getMessage();
		if (content instanceof SessionMessage) {
			if (acceptExternalSessionMessage((SessionMessage) content)) {
				dealWithExternalSessionMessage(ctx, (SessionMessage) content);
			} else {
				throw new UnexpectedMessageException(content.toString());
			}
		} else if (content instanceof ErrorMessage) {
			if (acceptExternalErrorMessage((ErrorMessage) content)) {
				dealWithExternalErrorMessage(ctx, (ErrorMessage) content);
			} else {
				throw new UnexpectedMessageException(content.toString());
			}
		} else {
			// Content of any other type is refused as unsupported, naming the two accepted types.
			throw new UnsupportedMessageTypeException(content, SessionMessage.class, ErrorMessage.class);
		}
	}

	@Override
	public void sessionRequestReceived(ChannelHandlerContext ctx, SessionRequest msg, ChannelPromise promise)
			throws Exception {
		if (acceptSessionRequest(msg)) {
			dealWithSessionRequest(ctx, msg, promise);
		} else {
			// Unlike session messages, an unaccepted request or response is reported as an
			// unsupported type rather than as an unexpected message.
			throw new UnsupportedMessageTypeException(msg);
		}
	}

	@Override
	public void sessionResponseReceived(ChannelHandlerContext ctx, SessionResponse msg) throws Exception {
		if (acceptSessionResponse(msg)) {
			dealWithSessionResponse(ctx, msg);
		} else {
			throw new UnsupportedMessageTypeException(msg);
		}
	}

	@Override
	public void sessionExceptionCaught(ChannelHandlerContext ctx, SessionFailedException cause) throws Exception {
		if (acceptSessionException(cause)) {
			dealWithSessionException(ctx, cause);
		} else {
			// Instead of throwing, an unaccepted session exception fails the session: the pending
			// promise fails, the handler returns to its initial state and the exception travels on
			// down the pipeline.
			fail(ctx, cause);
		}
	}

	/**
	 * A subclass must override both the accept method and the matching dealWith method for every
	 * input it handles.
	 */
	public boolean acceptErrorMessage(ErrorMessage msg) {
		return false;
	}

	public boolean acceptSessionMessage(SessionMessage msg) {
		return false;
	}

	public boolean acceptExternalErrorMessage(ErrorMessage msg) {
		return false;
	}

	public boolean acceptExternalSessionMessage(SessionMessage msg) {
		return false;
	}

	public boolean acceptSessionRequest(SessionRequest msg) {
		return false;
	}

	public boolean acceptSessionResponse(SessionResponse msg) {
		return false;
	}

	public boolean acceptSessionException(SessionFailedException cause) {
		return false;
	}

	/**
	 * The dealWith methods are empty hooks, called only after the matching accept method returned
	 * true.
	 */
	public void dealWithSessionMessage(ChannelHandlerContext ctx, SessionMessage msg) throws Exception {
	};

	public void dealWithErrorMessage(ChannelHandlerContext ctx, ErrorMessage msg) throws Exception {
	};

	public void dealWithExternalSessionMessage(ChannelHandlerContext ctx, SessionMessage msg) throws Exception {
	};

	public void dealWithExternalErrorMessage(ChannelHandlerContext ctx, ErrorMessage msg) throws Exception {
	};

	public void dealWithSessionRequest(ChannelHandlerContext ctx, SessionRequest msg, ChannelPromise promise)
			throws Exception {
	};

	public void dealWithSessionResponse(ChannelHandlerContext ctx, SessionResponse msg) throws Exception {
	};

	public void dealWithSessionException(ChannelHandlerContext ctx, SessionFailedException cause) throws Exception {
	};

	/**
	 * Base class of waiting actor.
	 */
	public static abstract class WaitingState extends AcceptableSessionActor {

		public WaitingState(SessionHandler handler) {
			super(handler);
		}

		@Override
		public void interrupt(ChannelHandlerContext ctx, Throwable cause) {
			// fail runs first because it resets the handler to its initial state;
			// changeState(DEAD) must come after it, or that reset would leave the session in its
			// initial state instead of dead.
			fail(ctx, new SessionInterruptedException(toString()).initCause(cause));
			parent.finalize(ctx);
			changeState(DEAD);
		}

		@Override
		public void inactive(ChannelHandlerContext ctx) {
			// A waiting state closes without failing anything, while a running state first reports
			// the interruption.
			parent.finalize(ctx);
			changeState(DEAD);
		}
	}

	/**
	 * Base class of running actor.
	 */
	public static abstract class RunningState extends AcceptableSessionActor {

		public RunningState(SessionHandler handler) {
			super(handler);
		}

		@Override
		public void interrupt(ChannelHandlerContext ctx, Throwable cause) {
			fail(ctx, new SessionInterruptedException(toString()).initCause(cause));
			parent.finalize(ctx);
			changeState(DEAD);
		}

		@Override
		public void inactive(ChannelHandlerContext ctx) {
			// Losing the channel mid-session fails the pending promise with a
			// SessionInterruptedException naming this state.
			fail(ctx, new SessionInterruptedException(toString()));
			parent.finalize(ctx);
			changeState(DEAD);
		}
	}

	/**
	 * The state that the session has been dead.
	 */
	public static class DeadState extends AcceptableSessionActor {

		public DeadState() {
			// The dead state has no handler, so changeState is overridden and never reaches the
			// null parent.
			super(null);
		}

		@Override
		public void interrupt(ChannelHandlerContext ctx, Throwable cause) {
		}

		@Override
		public void inactive(ChannelHandlerContext ctx) {
		}

		@Override
		public void changeState(SessionActor state) {
		}
	}

	/** A global dead actor. */
	public static final DeadState DEAD = new DeadState();
}
