package garvotec.netty.session;

import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.codec.SessionMessage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.UnsupportedMessageTypeException;

/**
 * A SessionHandler composing a set of SessionHandlers, which selects a proper SessionHandler to deal with the
 * received messages.
 */
public class CompositeSessionHandler extends SessionHandler {

	protected final SessionHandler[] handlers;
	private SessionHandler current;
	private SessionActor selector;
	private boolean dead = false;

	/**
	 * The handlers array is kept as passed, and its order sets the selection priority.
	 */
	public CompositeSessionHandler(SessionHandler... handlers) {
		this.handlers = handlers;
		this.selector = new SessionSelector(this);
		this.current = null;
	}

	/**
	 * Gets the SessionHandler with specified class in this CompositeSessionHandler.
	 * 
	 * @param handlerClass
	 *            the class of the SessionHandler
	 * 
	 * @return the SessionHandler , <b>null</b> if not exist.
	 */
	public SessionHandler getHandler(Class<? extends SessionHandler> handlerClass) {
		for (SessionHandler handler : handlers) {
			// Only an exact class match counts; a subclass of handlerClass is not returned.
			if (handler.getClass() == handlerClass) {
				return handler;
			}
		}
		return null;
	}

	/**
	 * A child's state is delegated to only while it is a RunningState; otherwise the next message
	 * goes back to the selector, while current stays the child of the last session, so that a
	 * failure still reaches the handler whose session it is.
	 */
	@Override
	public SessionActor getState() {
		if (dead) {
			return AcceptableSessionActor.DEAD;
		} else if (current == null) {
			return selector;
		} else if (current.getState() instanceof AcceptableSessionActor.RunningState) {
			return current.getState();
		} else {
			return selector;
		}
	}

	/** The composite keeps no initial state of its own; the state is chosen by getState(). */
	@Override
	public void resetState() {
	}

	public void finalize(ChannelHandlerContext ctx) {
		for (SessionHandler handler : handlers) {
			handler.finalize(ctx);
		}
	}

	/**
	 * The selector offers each message to the children in array order, and the first whose state
	 * accepts it becomes current and handles it.
	 */
	public class SessionSelector extends AcceptableSessionActor.WaitingState {

		public SessionSelector(SessionHandler handler) {
			super(handler);
		}

		public void sessionMessageReceived(ChannelHandlerContext ctx, SessionMessage msg) throws Exception {
			for (SessionHandler handler : handlers) {
				if (((AcceptableSessionActor) handler.getState()).acceptSessionMessage(msg)) {
					current = handler;
					((AcceptableSessionActor) handler.getState()).dealWithSessionMessage(ctx, msg);
					return;
				}
			}
			throw new UnexpectedMessageException(msg.toString());
		}

		public void errorMessageReceived(ChannelHandlerContext ctx, ErrorMessage msg) throws Exception {
			for (SessionHandler handler : handlers) {
				if (((AcceptableSessionActor) handler.getState()).acceptErrorMessage(msg)) {
					current = handler;
					((AcceptableSessionActor) handler.getState()).dealWithErrorMessage(ctx, msg);
					return;
				}
			}
			throw new UnexpectedMessageException(msg.toString());
		}

		/**
		 * External messages are offered to the children the same way, through
		 * AcceptableSessionActor.externalMessageReceived.
		 */
		@Override
		public boolean acceptExternalSessionMessage(SessionMessage msg) {
			return true;
		}

		@Override
		public boolean acceptExternalErrorMessage(ErrorMessage msg) {
			return true;
		}

		@Override
		public void dealWithExternalSessionMessage(ChannelHandlerContext ctx, SessionMessage msg) throws Exception {
			for (SessionHandler handler : handlers) {
				if (((AcceptableSessionActor) handler.getState()).acceptExternalSessionMessage(msg)) {
					current = handler;
					((AcceptableSessionActor) handler.getState()).dealWithExternalSessionMessage(ctx, msg);
					return;
				}
			}
			throw new UnexpectedMessageException(msg.toString());
		}

		@Override
		public void dealWithExternalErrorMessage(ChannelHandlerContext ctx, ErrorMessage msg) throws Exception {
			for (SessionHandler handler : handlers) {
				if (((AcceptableSessionActor) handler.getState()).acceptExternalErrorMessage(msg)) {
					current = handler;
					((AcceptableSessionActor) handler.getState()).dealWithExternalErrorMessage(ctx, msg);
					return;
				}
			}
			throw new UnexpectedMessageException(msg.toString());
		}

		public void sessionRequestReceived(ChannelHandlerContext ctx, SessionRequest msg, ChannelPromise promise)
				throws Exception {
			for (SessionHandler handler : handlers) {
				if (((AcceptableSessionActor) handler.getState()).acceptSessionRequest(msg)) {
					current = handler;
					((AcceptableSessionActor) handler.getState()).dealWithSessionRequest(ctx, msg, promise);
					return;
				}
			}
			throw new UnsupportedMessageTypeException();
		}

		public void sessionResponseReceived(ChannelHandlerContext ctx, SessionResponse msg) throws Exception {
			for (SessionHandler handler : handlers) {
				if (((AcceptableSessionActor) handler.getState()).acceptSessionResponse(msg)) {
					current = handler;
					((AcceptableSessionActor) handler.getState()).dealWithSessionResponse(ctx, msg);
					return;
				}
			}
			throw new UnsupportedMessageTypeException();
		}

		/**
		 * When a child is current, the exception goes straight to that child's state without an
		 * accept check.
		 */
		public void sessionExceptionCaught(ChannelHandlerContext ctx, SessionFailedException cause) throws Exception {
			if (current != null) {
				current.getState().sessionExceptionCaught(ctx, cause);
			}

			else {
				for (SessionHandler handler : handlers) {
					if (((AcceptableSessionActor) handler.getState()).acceptSessionException(cause)) {
						current = handler;
						((AcceptableSessionActor) handler.getState()).dealWithSessionException(ctx, cause);
						return;
					}
				}
				fail(ctx, cause);
			}
		}

		/**
		 * The current child, if any, is interrupted in its own session; getState() returns DEAD
		 * from then on.
		 */
		public void interrupt(ChannelHandlerContext ctx, Throwable cause) {
			if (current != null) current.getState().interrupt(ctx, cause);
			else fail(ctx, new SessionInterruptedException("multi-selection waiting state").initCause(cause));
			dead = true;
		}

		/**
		 * Every child's state is told the channel closed, and each state finalizes its own
		 * handler.
		 */
		@Override
		public void inactive(ChannelHandlerContext ctx) {
			for (SessionHandler handler : handlers) {
				handler.getState().inactive(ctx);
			}
		}
	}
}
