/*
 * Answers a verifier's V2A message on the ACS side: it looks up the signer and verifier profiles
 * through the session data, runs the ACS calculation and writes back an A2V message. The handler
 * has a single waiting state that is both initial and current. The handler-level protocol and
 * promise fields are shared by that state and by finalize, and are cleared whenever the session
 * ends. A missing identifier is raised as a ProtocolException, which the same state accepts and
 * answers with an ErrorMessage before failing.
 */
package garvotec.netty.session.signature.vrfy;

import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.codec.SessionMessage;
import garvotec.netty.session.AcceptableSessionActor;
import garvotec.netty.session.ProtocolException;
import garvotec.netty.session.SessionActor;
import garvotec.netty.session.SessionFailedException;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.signature.SignatureVerificationACSDataInterface;
import garvotec.protocol.NoSuchIdentifierException;
import garvotec.protocol.SignatureVerification;
import garvotec.secret.Profile;

import io.netty.channel.ChannelHandlerContext;

import java.io.PrintStream;

public class SignatureVerificationACSHandler extends SessionHandler {

	/**
	 * Receives progress lines; the one-argument constructor uses System.out.
	 */
	protected PrintStream out;

	/**
	 * Source of profiles by identifier; may return null for an unknown identifier.
	 */
	protected SignatureVerificationACSDataInterface sessionData;
	/**
	 * Lives only while one V2A message is being handled, from its creation in
	 * dealWithSessionMessage until succeed or fail clears it.
	 */
	protected SignatureVerification.ACS protocol;

	public SignatureVerificationACSHandler(SignatureVerificationACSDataInterface sessionData) {
		this(sessionData, System.out);
	}

	public SignatureVerificationACSHandler(SignatureVerificationACSDataInterface sessionData, PrintStream out) {
		this.out = out;
		this.sessionData = sessionData;

		state0 = new SignatureVerificationACSActor(this);
		setInitState(state0);
		setState(state0);
	}

	@Override
	public void finalize(ChannelHandlerContext ctx) {
		// Both fields are null-checked because finalize may run when no message is in progress.
		if (promise!=null){ promise.cancel(true); }
		promise = null;
		if (protocol!=null){ protocol.clear(); }
		protocol = null;
	}

	protected SessionActor state0;

	private class SignatureVerificationACSActor extends AcceptableSessionActor.WaitingState {
		public SignatureVerificationACSActor(SessionHandler host) {
			super(host);
		}

		@Override
		public void fail(ChannelHandlerContext ctx, Throwable e) {
			// the protocol is not created yet when a profile lookup fails
			if (protocol!=null){ protocol.clear(); }
			protocol = null;

			super.fail(ctx, e);
		}

		@Override
		public void succeed(ChannelHandlerContext ctx) {
			// No null check here; succeed is only called from dealWithSessionMessage, after
			// protocol has been created.
			protocol.clear();
			protocol = null;

			super.succeed(ctx);
		}

		@Override
		public boolean acceptSessionMessage(SessionMessage msg) {
			return msg instanceof SignatureVerificationMessage.V2A;
		}

		@Override
		public void dealWithSessionMessage(ChannelHandlerContext ctx, SessionMessage msg) throws Exception {
			out.println("ready to do SV AcsCalculate...");

			// The new promise is stored on the handler so that finalize can cancel it.
			SignatureVerificationACSHandler.this.promise = ctx.newPromise();
			SignatureVerificationMessage.V2A sigA = (SignatureVerificationMessage.V2A)msg;
			// get profile of signer
			Profile sigPro = sessionData.getProfile(sigA.getIDsigner());
			// get profile of verifier
			Profile verPro = sessionData.getProfile(sigA.getIDverifier());
			// Both lookups run before either is checked, so when both identifiers are unknown the
			// signer's identifier is the one reported.
			if (sigPro == null)
				throw new ProtocolException(new NoSuchIdentifierException(sigA.getIDsigner()));
			else if (verPro == null)
				throw new ProtocolException(new NoSuchIdentifierException(sigA.getIDverifier()));

			// Created only after both profiles are found, which is why fail must tolerate a null
			// protocol.
			protocol = new SignatureVerification.ACS();
			SignatureVerification.ACS.Calculate calculator = protocol.new Calculate();

			// The received V2A message supplies the calculator's input before the profiles are set
			// and calculate runs.
			msg.setInput(calculator);
			// set profiles to the inner protocol calculation component
			calculator.setSignerProfile(sigPro);
			calculator.setVerifierProfile(verPro);
			calculator.calculate();

			SessionMessage result = new SignatureVerificationMessage.A2V();
			// set R & HMAC
			result.getResult(calculator);
			// ready for the next session
			succeed(ctx); 

			out.println("finish SV AcsCalculate");

			ctx.writeAndFlush(result);
		}
		
		@Override
		public boolean acceptSessionException(SessionFailedException e) {
			// Only a ProtocolException named NoSuchIdentifierException is accepted; anything else
			// returns false.
			if (e instanceof ProtocolException)
				return (((ProtocolException)e).getExceptionName().equals("NoSuchIdentifierException")); 
			return false;
		}

		@Override
		public void dealWithSessionException(ChannelHandlerContext ctx, SessionFailedException e) throws Exception {
			out.println("fail SV AcsCalculate!");
			// The peer is told of the error before the local session is failed.
			ctx.writeAndFlush(new ErrorMessage(e));
			fail(ctx, e);
		}
	}
}
