/*
 * Runs the server side of key distribution as a two-state session on a Netty channel. The waiting
 * state takes a C2S, creates a KeyDistribution.Server from the profile, runs Precalculate and
 * sends the S2A result as an external message. The running state then takes the A2S answer, runs
 * Postcalculate, stores the session key on the channel and replies with S2C or S2CWithToken. Both
 * states share the protocol object, which is cleared and nulled on success, on failure and in
 * finalize. An integrity failure, whether detected locally or reported back in an error message,
 * ends the session after an error is written to the peer.
 */
package garvotec.netty.session.keyshare.kd;

import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.codec.ReportableException;
import garvotec.netty.codec.SessionMessage;
import garvotec.netty.sender.ExternalMessage;
import garvotec.netty.session.AcceptableSessionActor;
import garvotec.netty.session.ProtocolException;
import garvotec.netty.session.SessionActor;
import garvotec.netty.session.SessionFailedException;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.keyshare.KeySharingContextKey;
import garvotec.protocol.IntegrityCheckException;
import garvotec.protocol.KeyDistribution;
import garvotec.protocol.ProtocolCalculator;
import garvotec.protocol.TokenEngine;
import garvotec.secret.Profile;
import garvotec.secret.SessionKey;
import garvotec.secret.Token;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.Attribute;

import java.io.PrintStream;

public class KeyDistributionServerHandler extends SessionHandler {

	protected PrintStream out;
	protected Profile profile;
	protected SessionActor state0, state1;
	protected KeyDistribution.Server protocol;
	/**
	 * Optional; when it is null the final reply is S2C and no token is made.
	 */
	protected TokenEngine tokenEngine;

	public KeyDistributionServerHandler(Profile profile) {
		this(profile, System.out);
	}

	public KeyDistributionServerHandler(Profile profile, PrintStream out) {
		this(profile, null, out);
	}

	public KeyDistributionServerHandler(Profile profile, TokenEngine tokenEngine, PrintStream out) {

		this.out = out;
		this.profile = profile;
		this.tokenEngine = tokenEngine;

		state0 = new KeyDistributionServerActor0(this);
		state1 = new KeyDistributionServerActor1(this);

		setInitState(state0);
		setState(state0);
	}

	/**
	 * Cancels the pending promise and wipes protocol state when the session is torn down. Both may
	 * be null if no C2S was ever handled.
	 */
	@Override
	public void finalize(ChannelHandlerContext ctx) {
		if(promise != null)
			promise.cancel(true);
		promise = null;

		if(protocol != null)
			protocol.clear();
		protocol = null;
	}

	/**
	 * Puts the key in the channel's KeySharingContextKey.SESSIONKEY attribute, where other code
	 * holding the channel can read it.
	 */
	public void setSessionKey(ChannelHandlerContext ctx, SessionKey sessionKey) {
		Attribute<SessionKey> attr_sk = ctx.channel().attr(KeySharingContextKey.SESSIONKEY);
		attr_sk.set(sessionKey);
	}

	private class KeyDistributionServerActor0 extends AcceptableSessionActor.WaitingState {

		public KeyDistributionServerActor0(SessionHandler handler) {
			super(handler);
		}

		/**
		 * As in finalize, protocol may not have been created yet.
		 */
		@Override
		public void fail(ChannelHandlerContext ctx, Throwable cause) {
			if (protocol != null) protocol.clear();
			protocol = null;
			super.fail(ctx, cause);
		}

		@Override
		public void succeed(ChannelHandlerContext ctx) {
			protocol.clear();
			protocol = null;
			super.succeed(ctx);
		}

		@Override
		public boolean acceptSessionMessage(SessionMessage sm) {
			return (sm instanceof KeyDistributionMessage.C2S);
		}

		@Override
		public void dealWithSessionMessage(ChannelHandlerContext ctx, SessionMessage sm_msg) throws Exception {
			out.println("ready to do KD ServerPrecalculate...");
			// A new promise for this run; finalize cancels it if the session is torn down.
			promise = ctx.newPromise();

			//protocol business
			protocol = new KeyDistribution.Server();
			protocol.setProfile(profile);
			ProtocolCalculator cal0 = protocol.new Precalculate();
			// The C2S fields are given to Precalculate as input, and the S2A is then filled from
			// its result.
			sm_msg.setInput(cal0);
			cal0.calculate();

			SessionMessage sm_ans = new KeyDistributionMessage.S2A();
			sm_ans.getResult(cal0);

			// Sent wrapped as an ExternalMessage; the matching A2S is then expected on the running
			// state's external-message path.
			ExternalMessage em_ans = new ExternalMessage(sm_ans);

			// Switches state before writing, so the running state is already in place when the A2S
			// answer comes back.
			changeState(state1);

			out.println("finish KD ServerPrecalculate.");

			ctx.writeAndFlush(em_ans);
		}
	}

	private class KeyDistributionServerActor1 extends AcceptableSessionActor.RunningState {

		public KeyDistributionServerActor1(SessionHandler handler) {
			super(handler);
		}

		@Override
		public void fail(ChannelHandlerContext ctx, Throwable cause) {
			protocol.clear();
			protocol = null;
			super.fail(ctx, cause);
		}

		@Override
		public void succeed(ChannelHandlerContext ctx) {
			protocol.clear();
			protocol = null;
			super.succeed(ctx);
		}

		@Override
		public boolean acceptExternalSessionMessage(SessionMessage sm) {
			return sm instanceof KeyDistributionMessage.A2S;
		}

		@Override
		public void dealWithExternalSessionMessage(ChannelHandlerContext ctx,
				SessionMessage sm) throws Exception {
			
			out.println("ready to do KD ServerPostcalculate...");

			ProtocolCalculator cal1 = protocol.new Postcalculate();
			sm.setInput(cal1);
			try {
				cal1.calculate();
			} catch (IntegrityCheckException e) {
				// Rewrapped so that acceptSessionException below can match it by the name
				// IntegrityCheckException.
				throw new ProtocolException(e);
			}

			SessionMessage sm_ans;
			if (tokenEngine != null) {
				sm_ans = new KeyDistributionMessage.S2CWithToken();
				// The token is made from the session key that Postcalculate derived, and TK is set
				// before the other fields are copied from cal1.
				byte[] token = tokenEngine.make(new Token(protocol.getSessionKey()));
				((KeyDistributionMessage.S2CWithToken)sm_ans).setTK(token);
			} else {
				sm_ans = new KeyDistributionMessage.S2C();
			}

			sm_ans.getResult(cal1);

			// The session key is read and stored before succeed, because succeed clears protocol
			// and sets it to null.
			setSessionKey(ctx, protocol.getSessionKey());

			succeed(ctx);
			out.println("finish KD ServerPostcalculate.");

			ctx.writeAndFlush(sm_ans);
		}

		@Override
		public boolean acceptExternalErrorMessage(ErrorMessage em) {
			// Takes only protocol errors for a failed integrity check or an unknown identifier,
			// the two kinds the ACS handler reports as an ErrorMessage.
			ReportableException e = em.getException();
			if(e instanceof ProtocolException) {
				return ((ProtocolException) e).getExceptionName().equals("IntegrityCheckException") ||
						((ProtocolException) e).getExceptionName().equals("NoSuchIdentifierException");
			}
			return false;
		}

		@Override
		public void dealWithExternalErrorMessage(ChannelHandlerContext ctx, ErrorMessage em) throws Exception {
			out.println("fail KD ServerPostcalculate!");

			// Forwards the received error to this channel's peer before ending the session. The
			// cast holds because acceptance required a ProtocolException.
			ctx.writeAndFlush(em);

			fail(ctx, (SessionFailedException) em.getException());
		}

		@Override
		public boolean acceptSessionException(SessionFailedException e) {
			// Only the Postcalculate integrity failure is accepted here; this state does not take
			// other session exceptions.
			if(e instanceof ProtocolException) {
				return ((ProtocolException) e).getExceptionName().equals("IntegrityCheckException");
			}
			return false;
		}

		@Override
		public void dealWithSessionException(ChannelHandlerContext ctx, SessionFailedException e) throws Exception {
			out.println("fail KD ServerPostcalculate!");

			ctx.writeAndFlush(new ErrorMessage(e));

			fail(ctx, e);
		}

	}

}
