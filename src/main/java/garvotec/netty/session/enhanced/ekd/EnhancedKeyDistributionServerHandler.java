/*
 * Runs the server side of a two-round key distribution over a Netty channel, as a two-state
 * machine built on SessionHandler. The first state handles a C2S message: it takes an
 * EnhancedProfileManager out of the shared pool and pops one temporary profile for the protocol.
 * It then precalculates, sends S2A and moves to the second state. The second state takes the A2S
 * reply, postcalculates, stores the new temporary profile, attaches the session key to the channel
 * and replies with S2C, or with S2CWithToken when a token engine is set. On success the manager
 * goes back to the pool; on failure the popped temporary profile is put back first, and matching
 * error messages or protocol exceptions are reported to the peer before the session fails.
 */
package garvotec.netty.session.enhanced.ekd;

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
import garvotec.protocol.EnhancedKeyDistribution;
import garvotec.protocol.IntegrityCheckException;
import garvotec.protocol.ProtocolCalculator;
import garvotec.protocol.TokenEngine;
import garvotec.secret.EnhancedProfileManager;
import garvotec.secret.SessionKey;
import garvotec.secret.TemporaryProfile;
import garvotec.secret.Token;

import io.netty.channel.ChannelHandlerContext;

import java.io.PrintStream;
import java.util.concurrent.ConcurrentSkipListSet;

public class EnhancedKeyDistributionServerHandler extends SessionHandler {

	protected PrintStream out;
	/**
	 * Pool shared with every handler built on the same set; a manager is out of the set for as
	 * long as this session holds it in profile.
	 */
	protected ConcurrentSkipListSet<EnhancedProfileManager> profiles;
	protected EnhancedProfileManager profile;
	/**
	 * Optional; the constructors without it leave it null, which makes the final reply a plain S2C
	 * with no token.
	 */
	protected TokenEngine tokenEngine;

	protected SessionActor state0;
	protected SessionActor state1;
	protected EnhancedKeyDistribution.Server protocol;
	/**
	 * Temporary profile popped for this session; both fail methods put it back into profile, so a
	 * failed exchange does not use it up.
	 */
	private TemporaryProfile tpf;

	public EnhancedKeyDistributionServerHandler(ConcurrentSkipListSet<EnhancedProfileManager> profiles) {
		this(profiles, System.out);
	}

	public EnhancedKeyDistributionServerHandler(ConcurrentSkipListSet<EnhancedProfileManager> profiles, PrintStream out) {
		this(profiles, null, out);
	}

	public EnhancedKeyDistributionServerHandler(ConcurrentSkipListSet<EnhancedProfileManager> profiles, TokenEngine tokenEngine, PrintStream out) {
		this.out = out;
		this.profiles = profiles;
		this.tokenEngine = tokenEngine;

		state0 = new EnhancedKeyDistributionServerActor0(this);
		state1 = new EnhancedKeyDistributionServerActor1(this);

		this.setInitState(state0);
		this.setState(state0);
	}

	@Override
	public void finalize(ChannelHandlerContext ctx) {
		// Cancels the pending promise and wipes the protocol state; the held profile is not
		// returned here, only by succeed or fail.
		if(promise != null) promise.cancel(true);
		promise = null;

		if(protocol != null) protocol.clear();
		protocol = null;
	}

	/**
	 * Kept in a channel attribute so other handlers on the same channel can read the agreed key.
	 */
	public void setSessionKey(ChannelHandlerContext ctx, SessionKey SK) {
		ctx.channel().attr(KeySharingContextKey.SESSIONKEY).set(SK);
	}

	private class EnhancedKeyDistributionServerActor0 extends AcceptableSessionActor.WaitingState {

		public EnhancedKeyDistributionServerActor0(SessionHandler h) {
			super(h);
		}

		@Override
		public void fail(ChannelHandlerContext ctx, Throwable cause) {
			if (protocol != null) protocol.clear();
			protocol = null;
			if(profile != null)
			{
				if(tpf != null) profile.putTemporaryProfile(tpf);
				profiles.add(profile);
			}
			profile = null;
			super.fail(ctx, cause);
		}

		@Override
		public void succeed(ChannelHandlerContext ctx) {
			protocol.clear();
			protocol = null;
			if(profile != null) profiles.add(profile);
			super.succeed(ctx);
		}

		@Override
		public boolean acceptSessionMessage(SessionMessage m) {
			return m instanceof EnhancedKeyDistributionMessage.C2S;
		}

		@Override
		public void dealWithSessionMessage(ChannelHandlerContext ctx, SessionMessage m) throws Exception {
			out.println("ready to do EKD ServerPrecalculate...");

			profile = null;
			// Spins until a manager is available, since pollFirst gives null while the set is
			// empty.
			while(profile == null) {
				profile = profiles.pollFirst();
			}

			promise = ctx.newPromise();
			protocol = new EnhancedKeyDistribution.Server();
			// The popped temporary profile is also kept in tpf, so fail can give it back to the
			// manager.
			protocol.setProfile(tpf = profile.popTemporaryProfile());
			ProtocolCalculator pc = protocol.new Precalculate();
			m.setInput(pc);

			pc.calculate();

			SessionMessage msg = new EnhancedKeyDistributionMessage.S2A();
			msg.getResult(pc);
			ExternalMessage em = new ExternalMessage(msg);

			// The state changes before the write, so the handler is already waiting for A2S when
			// the reply arrives.
			changeState(state1);
			out.println("finish EKD ServerPrecalculate.");
			ctx.writeAndFlush(em);
		}
	}

	private class EnhancedKeyDistributionServerActor1 extends AcceptableSessionActor.RunningState {

		public EnhancedKeyDistributionServerActor1(SessionHandler h) {
			super(h);
		}

		@Override
		public void fail(ChannelHandlerContext ctx, Throwable cause) {
			protocol.clear();
			protocol = null;
			if(profile != null)
			{
				if(tpf != null) profile.putTemporaryProfile(tpf);
				profiles.add(profile);
			}
			profile = null;
			super.fail(ctx, cause);
		}

		@Override
		public void succeed(ChannelHandlerContext ctx) {
			protocol.clear();
			protocol = null;
			if(profile != null) profiles.add(profile);
			profile = null;	// given back; a later failure must not restore it
			super.succeed(ctx);
		}

		@Override
		public boolean acceptExternalSessionMessage(SessionMessage m) {
			return m instanceof EnhancedKeyDistributionMessage.A2S;
		}

		@Override
		public void dealWithExternalSessionMessage(ChannelHandlerContext ctx, SessionMessage m) throws Exception {
			out.println("ready to do EKD ServerPostcalculate...");

			ProtocolCalculator pc = protocol.new Postcalculate();
			m.setInput(pc);

			try {
				pc.calculate();
			} catch (IntegrityCheckException exception) {
				// Wrapped so that its exception name, IntegrityCheckException, is matched by
				// acceptSessionException.
				throw new ProtocolException(exception);
			}

			profile.putTemporaryProfile(((EnhancedKeyDistribution.Server.Postcalculate)pc).getNewProfile());

			SessionMessage msg;
			if(tokenEngine != null) {
				msg = new EnhancedKeyDistributionMessage.S2CWithToken();
				Token token = new Token(protocol.getSessionKey());
				byte[] encryptedToken = tokenEngine.make(token);
				((EnhancedKeyDistributionMessage.S2CWithToken)msg).setTK(encryptedToken);
			} else {
				msg = new EnhancedKeyDistributionMessage.S2C();
			}
			msg.getResult(pc);

			// The key must be read before succeed, which clears protocol and sets it to null.
			setSessionKey(ctx, protocol.getSessionKey());

			succeed(ctx);
			out.println("finish EKD ServerPostcalculate.");
			ctx.writeAndFlush(msg);
		}

		@Override
		public boolean acceptExternalErrorMessage(ErrorMessage m) {
			ReportableException exception = m.getException();
			if(exception instanceof ProtocolException) {
				// Matched on the message text, so an integrity failure or an unknown identifier
				// reported by the peer also ends this session.
				return ((ProtocolException)exception).getLocalizedMessage().contains("IntegrityCheckException") 
					|| ((ProtocolException)exception).getLocalizedMessage().contains("NoSuchIdentifierException");
			}
			return false;
		}

		@Override
		public void dealWithExternalErrorMessage(ChannelHandlerContext ctx, ErrorMessage m) throws Exception {
			out.println("fail EKD ServerPostcalculate!");
			ctx.writeAndFlush(m);
			fail(ctx, (SessionFailedException)m.getException());
		}

		@Override
		public boolean acceptSessionException(SessionFailedException e) {
			if(e instanceof ProtocolException) {
				return (((ProtocolException)e).getExceptionName().equals("IntegrityCheckException"));
			}
			return false;
		}

		@Override
		public void dealWithSessionException(ChannelHandlerContext ctx, SessionFailedException e) throws Exception {
			out.println("fail EKD ServerPostcalculate!");
			ctx.writeAndFlush(new ErrorMessage(e));
			fail(ctx, e);
		}
	}
}
