/*
 * Runs the client side of a three-message rapid authentication as a chain of three session actors
 * that share one cached RapidAuthentication.Client. Actor 0 takes a RapidAuthenticationRequest,
 * runs Precalculate and sends C2S or C2SWithToken. Actor 1 takes the server's S2C, runs
 * Postcalculate on the same protocol object and sends C2S2. Actor 2 waits for S2C2 and fires a
 * RapidAuthenticationResponse up the pipeline. Each actor clears and drops the shared protocol in
 * its fail and succeed, and finalize clears whatever is left and cancels the stored promise.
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
import garvotec.netty.session.SessionRequest;
import garvotec.protocol.IntegrityCheckException;
import garvotec.protocol.ProtocolCalculator;
import garvotec.protocol.RapidAuthentication;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.io.PrintStream;

public class RapidAuthenticationClientHandler
extends SessionHandler {
	/**
	 * Receives the progress and failure lines printed by every actor.
	 */
	protected PrintStream out;
	// states
	protected SessionActor state0, state1, state2;
	// cached protocol calculator
    protected RapidAuthentication.Client protocol;

	/**
	 * Progress output goes to standard output by default.
	 */
	public RapidAuthenticationClientHandler() {
		this(System.out);
	}
	public RapidAuthenticationClientHandler(PrintStream out) {
		this.out = out;
		state0 = new RapidAuthenticationClientActor0(this);
		state1 = new RapidAuthenticationClientActor1(this);
		state2 = new RapidAuthenticationClientActor2(this);
		// Both the initial and the current state are state0, so the handler starts out waiting for
		// a request.
		setInitState(state0);
		setState(state0);
	}
	/**
	 * Teardown path: it cancels the promise stored by actor 0 if one is still held, and clears a
	 * protocol left behind when no actor's fail or succeed ran.
	 */
	@Override
	public void finalize(ChannelHandlerContext ctx) {
		if(promise!=null)
			promise.cancel(true);
		promise = null;
		if(protocol!=null)
			protocol.clear();
		protocol = null;
	}

	// state 0: ClientPrecalculate
	private class RapidAuthenticationClientActor0
	extends AcceptableSessionActor.WaitingState {
		public RapidAuthenticationClientActor0(SessionHandler handler) {
			super(handler);
		}
		/**
		 * fail and succeed clear the protocol before the base transition; a failure before
		 * dealWithSessionRequest has none to clear.
		 */
		public void fail(ChannelHandlerContext ctx, Throwable e) {
            if (protocol != null) protocol.clear();
            protocol = null;
			super.fail(ctx, e);
		}
		public void succeed(ChannelHandlerContext ctx) {
            protocol.clear();
            protocol = null;
			super.succeed(ctx);
		}

		@Override
		public boolean acceptSessionRequest(SessionRequest request) {
			// Only a RapidAuthenticationRequest starts this exchange; other requests are declined
			// in this waiting state.
			return request instanceof RapidAuthenticationRequest;
		}
		@Override
		public void dealWithSessionRequest(ChannelHandlerContext ctx, SessionRequest request, ChannelPromise promise)
		throws Exception {
			RapidAuthenticationClientHandler.this.out.println("ready to do RA ClientPrecalculate...");

			// The caller's promise is kept on the handler so that finalize can cancel it if the
			// session is torn down midway.
			RapidAuthenticationClientHandler.this.promise = promise;

			// do C2S Precalculate
			RapidAuthenticationClientHandler.this.protocol = new RapidAuthentication.Client();
			// Precalculate is created below as an inner instance of this protocol object, so it
			// works with the session key set here.
			RapidAuthenticationClientHandler.this.protocol.setSessionKey(((RapidAuthenticationRequest)request).getSessionKey());
			byte[] token = ((RapidAuthenticationRequest)request).getToken();
			ProtocolCalculator calc = RapidAuthenticationClientHandler.this.protocol.new Precalculate();
			calc.calculate();

			// make C2S message
			SessionMessage C2SMessage;
			// A null token selects plain C2S; a non-null token selects C2SWithToken, whose setTK
			// stores the result of chkLen against TokenEngine.TOKEN_LENGTH.
			if(token==null) {
				// make C2S message
				C2SMessage = new RapidAuthenticationMessage.C2S();
			} else {
				// make C2SWithToken message
				C2SMessage = new RapidAuthenticationMessage.C2SWithToken();
				((RapidAuthenticationMessage.C2SWithToken)C2SMessage).setTK(token);
			}
			// The message's fields are filled from the Precalculate result.
			C2SMessage.getResult(calc);

			// change state
			changeState(RapidAuthenticationClientHandler.this.state1);

			RapidAuthenticationClientHandler.this.out.println("finish RA ClientPrecalculate.");

			// send C2S
			ctx.writeAndFlush(C2SMessage);
		}
	}
	// state 1: ClientPostcalculate
	private class RapidAuthenticationClientActor1
	extends AcceptableSessionActor.RunningState {
		public RapidAuthenticationClientActor1(SessionHandler handler) {
			super(handler);
		}
		public void fail(ChannelHandlerContext ctx, Throwable e) {
            protocol.clear();
            protocol = null;
			super.fail(ctx, e);
		}
		public void succeed(ChannelHandlerContext ctx) {
            protocol.clear();
            protocol = null;
			super.succeed(ctx);
		}

		@Override
		public boolean acceptSessionMessage(SessionMessage message) {
			return message instanceof RapidAuthenticationMessage.S2C;
		}
		@Override
		public void dealWithSessionMessage(ChannelHandlerContext ctx, SessionMessage message)
		throws Exception {
			RapidAuthenticationClientHandler.this.out.println("ready to do RA ClientPostcalculate...");

			// do C2S Postcalculate
			ProtocolCalculator calc = RapidAuthenticationClientHandler.this.protocol.new Postcalculate();
			// set S2C message
			message.setInput(calc);
			// An IntegrityCheckException is rethrown as ProtocolException, which
			// acceptSessionException in this state matches by its exception name.
			try{
				calc.calculate();
			} catch(IntegrityCheckException e) {
				// convert to ProtocolException
				throw new ProtocolException(e);
			}

			// make C2S2 message
			SessionMessage C2S2Message = new RapidAuthenticationMessage.C2S2();
			C2S2Message.getResult(calc);

			// change state
			changeState(RapidAuthenticationClientHandler.this.state2);

			RapidAuthenticationClientHandler.this.out.println("finish RA ClientPostcalculate.");

			// send C2S2
			ctx.writeAndFlush(C2S2Message);
		}
		/**
		 * Only a ProtocolException named "IntegrityCheckException" is taken here; every other
		 * exception is declined.
		 */
		public boolean acceptSessionException(SessionFailedException e) {
			if(e instanceof ProtocolException)
				return ((ProtocolException)e).getExceptionName().equals("IntegrityCheckException");
			return false;
		}
		@Override
		public void dealWithSessionException(ChannelHandlerContext ctx, SessionFailedException e)
		throws Exception {
			RapidAuthenticationClientHandler.this.out.println("fail RA ClientPostcalculate!");

			// fail clears the shared protocol before the base class fails the session.
			fail(ctx, e);
		}
	}
	// state 2: wait for S2C2
	private class RapidAuthenticationClientActor2
	extends AcceptableSessionActor.RunningState {
		public RapidAuthenticationClientActor2(SessionHandler handler) {
			super(handler);
		}
		public void fail(ChannelHandlerContext ctx, Throwable e) {
            protocol.clear();
            protocol = null;
			super.fail(ctx, e);
		}
		public void succeed(ChannelHandlerContext ctx) {
            protocol.clear();
            protocol = null;
			super.succeed(ctx);
		}

		@Override
		public boolean acceptSessionMessage(SessionMessage message) {
			return message instanceof RapidAuthenticationMessage.S2C2;
		}
		@Override
		public void dealWithSessionMessage(ChannelHandlerContext ctx, SessionMessage message)
		throws Exception {
			// make RapidAuthenticationResponse
			RapidAuthenticationResponse response = new RapidAuthenticationResponse();

			// change state to success
			succeed(ctx);

			RapidAuthenticationClientHandler.this.out.println("finish RA.");

			// fire the response
			ctx.fireChannelRead(response);
		}
		/**
		 * Accepts an error message from the server only when it carries a ProtocolException named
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
			RapidAuthenticationClientHandler.this.out.println("fail RA!");

			ReportableException e = errorMsg.getException();
			// The cast relies on acceptErrorMessage having admitted only a ProtocolException.
			fail(ctx, (SessionFailedException)e);
		}
	}
}
