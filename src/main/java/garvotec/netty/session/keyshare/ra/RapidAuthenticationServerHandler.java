/*
 * Runs the server side of rapid authentication as two session actors sharing a cached
 * RapidAuthentication.Server. Actor 0 accepts C2S, or C2SWithToken when a TokenEngine is present,
 * takes the session key from the channel or from the resolved token, runs Precalculate and replies
 * with S2C. Actor 1 accepts C2S2, runs Postcalculate, marks the channel authenticated and replies
 * with S2C2. Integrity failures in actor 1 are reported to the client as an ErrorMessage. An
 * optional notifier object is woken with notifyAll when either actor fails and after success.
 */
package garvotec.netty.session.keyshare.ra;

import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.codec.ReportableException;
import garvotec.netty.codec.SessionMessage;
import garvotec.netty.session.AcceptableSessionActor;
import garvotec.netty.session.ProtocolException;
import garvotec.netty.session.SessionActor;
import garvotec.netty.session.SessionFailedException;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.keyshare.KeySharingContextKey;
import garvotec.protocol.IntegrityCheckException;
import garvotec.protocol.ProtocolCalculator;
import garvotec.protocol.RapidAuthentication;
import garvotec.protocol.TokenEngine;
import garvotec.secret.SessionKey;
import garvotec.secret.Token;

import io.netty.channel.ChannelHandlerContext;

import java.io.PrintStream;

public class RapidAuthenticationServerHandler
extends SessionHandler {
	/**
	 * Receives the progress and failure lines printed by both actors.
	 */
	protected PrintStream out;
	// tokenEngine
	protected TokenEngine tokenEngine;
	// states
	protected SessionActor state0, state1;
	// cached protocol calculator
    protected RapidAuthentication.Server protocol;
    // to notify: when task done or failed
    private Object notifier = null;

	public RapidAuthenticationServerHandler() {
		this(System.out);
	}
	public RapidAuthenticationServerHandler(PrintStream out) {
		// Without a token engine, actor 0 refuses C2SWithToken and handles only plain C2S.
		this(null, out);
	}
	public RapidAuthenticationServerHandler(TokenEngine tokenEngine, PrintStream out) {
		this.out = out;
		this.tokenEngine = tokenEngine;
		state0 = new RapidAuthenticationServerActor0(this);
		state1 = new RapidAuthenticationServerActor1(this);
		// The handler starts in actor 0, waiting for the client's first message.
		setInitState(state0);
		setState(state0);
	}
	@Override
	public void finalize(ChannelHandlerContext ctx) {
		if(promise!=null)
			promise.cancel(true);
		promise = null;
		if(protocol!=null)
			protocol.clear();
		protocol = null;
	}

	/**
	 * The flag is a channel attribute, so other handlers on the same channel can read it under
	 * KeySharingContextKey.AUTHENTICATED.
	 */
	protected void setAuthenticated(ChannelHandlerContext ctx, boolean isAuthenticated) {
		ctx.channel().attr(KeySharingContextKey.AUTHENTICATED).set(isAuthenticated);
	}
	public void setSessionKey(ChannelHandlerContext ctx, SessionKey key) {
		ctx.channel().attr(KeySharingContextKey.SESSIONKEY).set(key);
	}
	/**
	 * The plain C2S path depends on an earlier step having stored the key; Netty returns null for
	 * an attribute that was never set.
	 */
	public SessionKey getSessionKey(ChannelHandlerContext ctx) {
		return ctx.channel().attr(KeySharingContextKey.SESSIONKEY).get();
	}

    public void setNotifier(Object notifier) {
    	this.notifier = notifier;
    }
    /**
     * notifyAll requires holding the notifier's monitor, hence the synchronized block; any thread
     * waiting on that same object is woken.
     */
    private void notifyOwn() {
		if(notifier!=null) {
			synchronized(notifier) {
				notifier.notifyAll();
			}
		}
	}

	// state 0: ServerPrecalculate
	private class RapidAuthenticationServerActor0
	extends AcceptableSessionActor.WaitingState {
		public RapidAuthenticationServerActor0(SessionHandler handler) {
			super(handler);
		}
		/**
		 * The protocol is cleared if dealWithSessionMessage has created it.
		 */
		public void fail(ChannelHandlerContext ctx, Throwable e) {
            if (protocol != null) protocol.clear();
            protocol = null;
            // Waiting threads are woken before the base class fails the session.
            notifyOwn();
			super.fail(ctx, e);
		}
		public void succeed(ChannelHandlerContext ctx) {
            protocol.clear();
            protocol = null;
			super.succeed(ctx);
		}

		@Override
		public boolean acceptSessionMessage(SessionMessage message) {
			if(message instanceof RapidAuthenticationMessage.C2S)
				return true;
			// C2SWithToken is accepted only when a token engine exists, because
			// dealWithSessionMessage calls resolve on it.
			if(tokenEngine!=null && message instanceof RapidAuthenticationMessage.C2SWithToken)
				return true;
			return false;
		}
		@Override
		public void dealWithSessionMessage(ChannelHandlerContext ctx, SessionMessage message)
		throws Exception {
			RapidAuthenticationServerHandler.this.out.println("ready to do RA ServerPrecalculate...");
			
			// The server has no caller promise, so it makes one from the context, which finalize
			// cancels if it is still held.
			RapidAuthenticationServerHandler.this.promise = ctx.newPromise();

			// do S2C Precalculate
			RapidAuthenticationServerHandler.this.protocol = new RapidAuthentication.Server();
			// Token path: the token from the message is resolved to a Token, which is stored as
			// the channel's session key and also set on the protocol.
			if(message instanceof RapidAuthenticationMessage.C2SWithToken) {
				// resolve token to be session key
				byte[] token = ((RapidAuthenticationMessage.C2SWithToken)message).getTK();
				Token sessionKey = RapidAuthenticationServerHandler.this.tokenEngine.resolve(token);
				// set sessionKey to ctx and protocol
				setSessionKey(ctx, sessionKey);
				RapidAuthenticationServerHandler.this.protocol.setSessionKey(sessionKey);
			} else
				RapidAuthenticationServerHandler.this.protocol.setSessionKey(getSessionKey(ctx));
			ProtocolCalculator calc = RapidAuthenticationServerHandler.this.protocol.new Precalculate();
			// set C2S message
			message.setInput(calc);
			calc.calculate();

			// make S2C message
			SessionMessage S2CMessage = new RapidAuthenticationMessage.S2C();
			S2CMessage.getResult(calc);

			// change state
			changeState(RapidAuthenticationServerHandler.this.state1);

			RapidAuthenticationServerHandler.this.out.println("finish RA ServerPrecalculate.");
			
			// send S2C
			ctx.writeAndFlush(S2CMessage);
		}
	}
	// state 1: ServerPostcalculate
	private class RapidAuthenticationServerActor1
	extends AcceptableSessionActor.RunningState {
		public RapidAuthenticationServerActor1(SessionHandler handler) {
			super(handler);
		}
		public void fail(ChannelHandlerContext ctx, Throwable e) {
            protocol.clear();
            protocol = null;
            notifyOwn();
			super.fail(ctx, e);
		}
		public void succeed(ChannelHandlerContext ctx) {
            protocol.clear();
            protocol = null;
			super.succeed(ctx);
		}

		@Override
		public boolean acceptSessionMessage(SessionMessage message) {
			return message instanceof RapidAuthenticationMessage.C2S2;
		}
		@Override
		public void dealWithSessionMessage(ChannelHandlerContext ctx, SessionMessage message)
		throws Exception {
			RapidAuthenticationServerHandler.this.out.println("ready to do RA ServerPostcalculate...");

			// do S2C Postcalculate
			ProtocolCalculator calc = RapidAuthenticationServerHandler.this.protocol.new Postcalculate();
			// set C2S2 message
			message.setInput(calc);
			try{
				// An IntegrityCheckException becomes a ProtocolException, which
				// acceptSessionException below matches, so the client is sent an ErrorMessage.
				calc.calculate();
			} catch(IntegrityCheckException e) {
				// convert to ProtocolException
				throw new ProtocolException(e);
			}

			// make S2C2 message
			SessionMessage S2C2Message = new RapidAuthenticationMessage.S2C2();

			// set authenticated
			setAuthenticated(ctx, true);
			// change state to success
			succeed(ctx);

			RapidAuthenticationServerHandler.this.out.println("finish RA ServerPostcalculate.");

			// send S2C2
			ctx.writeAndFlush(S2C2Message);
			// writeAndFlush only queues the write, so the notifier may be woken before S2C2 has
			// actually been sent.
			notifyOwn();
		}
		/**
		 * Accepts an error message from the client only when it carries a ProtocolException named
		 * "IntegrityCheckException".
		 */
		public boolean acceptErrorMessage(ErrorMessage errorMsg) {
			ReportableException e = errorMsg.getException();
			if(e instanceof ProtocolException)
				return ((ProtocolException)e).getExceptionName().equals("IntegrityCheckException");
			return false;
		}
		@Override
		public void dealWithErrorMessage(ChannelHandlerContext ctx, ErrorMessage errorMsg)
		throws Exception {
			RapidAuthenticationServerHandler.this.out.println("fail RA ServerPostcalculate!");

			// echo the errorMsg
			ctx.writeAndFlush(errorMsg);

			// The cast relies on acceptErrorMessage having admitted only a ProtocolException.
			ReportableException e = errorMsg.getException();
			fail(ctx, (SessionFailedException)e);
		}
		/**
		 * Matches the ProtocolException thrown by dealWithSessionMessage on an integrity failure;
		 * every other exception is declined.
		 */
		public boolean acceptSessionException(SessionFailedException e) {
			if(e instanceof ProtocolException)
				return ((ProtocolException)e).getExceptionName().equals("IntegrityCheckException");
			return false;
		}
		@Override
		public void dealWithSessionException(ChannelHandlerContext ctx, SessionFailedException e)
		throws Exception {
			RapidAuthenticationServerHandler.this.out.println("fail RA ServerPostcalculate!");

			// send the error to the client
			ctx.writeAndFlush(new ErrorMessage(e));

			fail(ctx, e);
		}
	}
}
