/*
 * Runs the verifier side of signature verification as two states. The waiting state takes a
 * SignatureVerificationRequest, builds a Verifier from its profile and signature, precalculates,
 * sends a V2A message to the ACS and switches to the running state. The running state takes the
 * A2V reply, postcalculates on the same Verifier, and passes a SignatureVerificationResponse
 * holding the boolean result up the pipeline. An ErrorMessage carrying a NoSuchIdentifierException
 * fails the session instead.
 */
package garvotec.netty.session.signature.vrfy;

import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.codec.ReportableException;
import garvotec.netty.codec.SessionMessage;
import garvotec.netty.session.AcceptableSessionActor;
import garvotec.netty.session.ProtocolException;
import garvotec.netty.session.SessionActor;
import garvotec.netty.session.SessionFailedException;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.SessionRequest;
import garvotec.netty.session.SessionResponse;
import garvotec.protocol.ProtocolCalculator;
import garvotec.protocol.SignatureVerification;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.io.PrintStream;

public class SignatureVerificationClientHandler extends SessionHandler {

	protected PrintStream out;
	/**
	 * Created per request in the first state and reused by the second, because Postcalculate must
	 * run on the same instance as Precalculate.
	 */
	protected SignatureVerification.Verifier protocol;
	
	public SignatureVerificationClientHandler() {
		this(System.out);
	}

	public SignatureVerificationClientHandler(PrintStream out) {
		this.out = out;

		// Both states are built once and reused for each session; state0 is the starting point.
		state0 = new SignatureVerificationClientActor0(this);
		state1 = new SignatureVerificationClientActor1(this);
		setInitState(state0);
		setState(state0);
	}

	@Override
	public void finalize(ChannelHandlerContext ctx) {
		// Both fields are null-checked because finalize may run between sessions.
		if (promise!=null){ promise.cancel(true); }
		promise = null;
		if (protocol!=null){ protocol.clear(); }
		protocol = null;
	}

	protected SessionActor state0;

	private class SignatureVerificationClientActor0 extends AcceptableSessionActor.WaitingState {
		public SignatureVerificationClientActor0(SessionHandler host) {
			super(host);
		}

		@Override
		public void fail(ChannelHandlerContext ctx, Throwable e) {
			// protocol exists only once dealWithSessionRequest has created it.
			if (protocol != null) protocol.clear();
			protocol = null;

			super.fail(ctx, e);
		}

		@Override
		public void succeed(ChannelHandlerContext ctx) {
			protocol.clear();
			protocol = null;

			super.succeed(ctx);
		}

		@Override
		public boolean acceptSessionRequest(SessionRequest req) {
			return req instanceof SignatureVerificationRequest;
		}

		@Override
		public void dealWithSessionRequest(ChannelHandlerContext ctx, SessionRequest req, ChannelPromise promise) throws Exception {
			out.println("ready to do SV ClientPrecalculate...");
			
			// The caller's promise is kept so that finalize can cancel it.
			SignatureVerificationClientHandler.this.promise = promise;

			protocol = new SignatureVerification.Verifier();
			protocol.setProfile(((SignatureVerificationRequest)req).getProfile());
			protocol.setSignature(((SignatureVerificationRequest)req).getSignature());
			
			// An inner-class calculator bound to this protocol instance, so its results stay in
			// protocol for the later Postcalculate.
			ProtocolCalculator precal = protocol.new Precalculate();
			precal.calculate();

			SessionMessage msg = new SignatureVerificationMessage.V2A();
			msg.getResult(precal);
			
			// wait for the ACS reply
			changeState(state1);
			
			// The state has already changed before the write, so the A2V reply is handled by
			// state1.
			out.println("finish SV ClientPrecalculate.");
			
			ctx.writeAndFlush(msg);
		}
	}
	
	protected SessionActor state1;
	
	private class SignatureVerificationClientActor1 extends AcceptableSessionActor.RunningState {
		public SignatureVerificationClientActor1(SessionHandler host) {
			super(host);
		}

		@Override
		public void fail(ChannelHandlerContext ctx, Throwable e) {
			// Safe to clear without a check here because state1 is only reached after state0 has
			// created protocol.
			protocol.clear();
			protocol = null;

			super.fail(ctx, e);
		}

		@Override
		public void succeed(ChannelHandlerContext ctx) {
			protocol.clear();
			protocol = null;
			
			super.succeed(ctx);
		}

		@Override
		public boolean acceptSessionMessage(SessionMessage msg) {
			return msg instanceof SignatureVerificationMessage.A2V;
		}

		@Override
		public void dealWithSessionMessage(ChannelHandlerContext ctx, SessionMessage msg) throws Exception {
			out.println("ready to do SV ClientPostcalculate...");
			
			// The A2V message feeds its R and HMAC into the postcalculation.
			ProtocolCalculator postcal = protocol.new Postcalculate();
			msg.setInput(postcal);
			postcal.calculate();
			
			SessionResponse resp = new SignatureVerificationResponse();
			// set the result, true or false
			((SignatureVerificationResponse)resp).setResult(protocol.getResult());
			// ready for the next session
			succeed(ctx);
			
			out.println("finish SV ClientPostcalculate.");
			
			// The response goes inbound to the next handler in the pipeline rather than back to
			// the ACS.
			ctx.fireChannelRead(resp);
		}

		@Override
		public boolean acceptErrorMessage(ErrorMessage errmsg) {
			// Mirrors the ACS side: only a ProtocolException named NoSuchIdentifierException is
			// accepted.
			ReportableException e = errmsg.getException();
			if (e instanceof ProtocolException)
				return (((ProtocolException)e).getExceptionName().equals("NoSuchIdentifierException")); 
			return false;
		}
		
		@Override
		public void dealWithErrorMessage(ChannelHandlerContext ctx, ErrorMessage errmsg) throws Exception {
			out.println("fail SV ClientPostcalculate!");
			// The cast holds for every accepted error, since acceptErrorMessage admits only
			// ProtocolException, a SessionFailedException subtype.
			fail(ctx, (SessionFailedException)errmsg.getException());
		}
	}
}
