/*
 * Runs the ACS step of the key distribution as a single waiting state. On an S2A message it pops
 * the client temporary profile by TSc and the server temporary profile by IDs from the session
 * data, calculates with both, stores both replacement profiles and replies with A2S.
 * RestoreProfileStatus records whatever was popped, so that fail can put those profiles back into
 * the session data. Integrity failures and unknown identifiers are sent to the peer as an
 * ErrorMessage before the session fails.
 */
package garvotec.netty.session.enhanced.ekd;

import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.codec.SessionMessage;
import garvotec.netty.session.AcceptableSessionActor;
import garvotec.netty.session.ProtocolException;
import garvotec.netty.session.SessionActor;
import garvotec.netty.session.SessionFailedException;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.enhanced.EnhancedProfileACSDataInterface;
import garvotec.protocol.EnhancedKeyDistribution;
import garvotec.protocol.IntegrityCheckException;
import garvotec.protocol.NoSuchIdentifierException;
import garvotec.protocol.ProtocolCalculator;
import garvotec.secret.TemporaryProfile;

import io.netty.channel.ChannelHandlerContext;

import java.io.PrintStream;

public class PostEnhancedKeyDistributionACSHandler extends SessionHandler {

	protected PrintStream out;
	/**
	 * Source of temporary profiles; each exchange removes two and puts back either two new ones
	 * or, on failure, the popped ones.
	 */
	protected EnhancedProfileACSDataInterface sessionData;

	protected SessionActor state0;
	protected EnhancedKeyDistribution.ACS protocol;
	/**
	 * One record per handler; its fields hold the profiles from the latest lookup until the next
	 * lookup replaces them.
	 */
	private RestoreProfileStatus restoreStatus = new RestoreProfileStatus();

	public PostEnhancedKeyDistributionACSHandler(EnhancedProfileACSDataInterface sessionData) {
		this(sessionData, System.out);
	}

	public PostEnhancedKeyDistributionACSHandler(EnhancedProfileACSDataInterface sessionData, PrintStream out) {
		this.out = out;
		this.sessionData = sessionData;

		state0 = new PostEnhancedKeyDistributionACSActor(this);

		this.setInitState(state0);
		this.setState(state0);
	}

	@Override
	public void finalize(ChannelHandlerContext ctx) {
		// Cancels the promise and wipes the protocol state; unlike fail, it does not restore
		// popped profiles.
		if(promise != null) promise.cancel(true);
		promise = null;

		if(protocol != null) protocol.clear();
		protocol = null;
	}

	private class PostEnhancedKeyDistributionACSActor extends AcceptableSessionActor.WaitingState {

		public PostEnhancedKeyDistributionACSActor(SessionHandler h) {
			super(h);
		}

		@Override
		public void fail(ChannelHandlerContext ctx, Throwable cause) {
			// protocol is not created yet when a profile lookup fails
			if(protocol != null) protocol.clear();
			protocol = null;
			restoreStatus.restore();
			super.fail(ctx, cause);
		}

		@Override
		public void succeed(ChannelHandlerContext ctx) {
			protocol.clear();
			protocol = null;
			super.succeed(ctx);
		}

		@Override
		public boolean acceptSessionMessage(SessionMessage m) {
			return m instanceof EnhancedKeyDistributionMessage.S2A;
		}

		@Override
		public void dealWithSessionMessage(ChannelHandlerContext ctx, SessionMessage m) throws Exception {
			out.println("ready to do EKD AcsCalculate...");

			promise = ctx.newPromise();
			EnhancedKeyDistributionMessage.S2A msg = (EnhancedKeyDistributionMessage.S2A)m;

			// Both lookups are recorded before the null checks, so when only one profile is found,
			// a failure still puts that one back.
			TemporaryProfile cpf = restoreStatus.tpfc(sessionData.popTemporaryProfileByTS(msg.getTSc()));
			TemporaryProfile spf = restoreStatus.tpfs(sessionData.popTemporaryProfileByID(msg.getIDs()));

			if(cpf == null)	throw new ProtocolException(new NoSuchIdentifierException(msg.getTSc()));
			// Example: TSc is found but IDs is unknown, so cpf is set and spf is null. This check
			// throws NoSuchIdentifierException(IDs), dealWithSessionException reports it, and fail
			// restores cpf while skipping the null tpfs.
			if(spf == null)	throw new ProtocolException(new NoSuchIdentifierException(msg.getIDs()));

			protocol = new EnhancedKeyDistribution.ACS();
			ProtocolCalculator pc = protocol.new Calculate();
			m.setInput(pc);

			((EnhancedKeyDistribution.ACS.Calculate)pc).setClientProfile(cpf);
			((EnhancedKeyDistribution.ACS.Calculate)pc).setServerProfile(spf);

			try {
				pc.calculate();
			} catch (IntegrityCheckException exception) {
				throw new ProtocolException(exception);
			}

			// The replacements are stored only after calculate succeeds; an integrity failure
			// leaves the popped profiles for fail to restore.
			sessionData.putTemporaryProfile(((EnhancedKeyDistribution.ACS.Calculate)pc).getNewClientProfile());
			sessionData.putTemporaryProfile(((EnhancedKeyDistribution.ACS.Calculate)pc).getNewServerProfile());

			SessionMessage ret = new EnhancedKeyDistributionMessage.A2S();
			ret.getResult(pc);

			// succeed clears protocol before the write; the reply was already filled from pc, so
			// it is unaffected.
			succeed(ctx);
			out.println("finish EKD AcsCalculate.");
			ctx.writeAndFlush(ret);
		}

		@Override
		public boolean acceptSessionException(SessionFailedException e) {
			if(e instanceof ProtocolException) {
				// Unlike the server handler, an unknown identifier is also handled here, because
				// the lookups above raise it.
				return (((ProtocolException)e).getExceptionName().equals("IntegrityCheckException") 
						|| ((ProtocolException)e).getExceptionName().equals("NoSuchIdentifierException"));
			}
			return false;
		}

		@Override
		public void dealWithSessionException(ChannelHandlerContext ctx, SessionFailedException e) throws Exception {
			out.println("fail EKD AcsCalculate!");
			ctx.writeAndFlush(new ErrorMessage(e));
			fail(ctx, e);
		}
	}

	/**
	 * Tracks the profiles popped for the current exchange; each setter returns its argument, so a
	 * lookup can be recorded inline.
	 */
	private class RestoreProfileStatus {
		public TemporaryProfile tpfc, tpfs;

		public TemporaryProfile tpfc(TemporaryProfile profile) {
			this.tpfc = profile;
			return profile;
		}

		public TemporaryProfile tpfs(TemporaryProfile profile) {
			this.tpfs = profile;
			return profile;
		}

		/**
		 * Each put has its own try, so a failure while restoring the client profile still lets the
		 * server profile be restored.
		 */
		public void restore() {
			try {
				if(restoreStatus.tpfc != null) sessionData.putTemporaryProfile(restoreStatus.tpfc);
			} catch(Exception e) {
				System.out.println("Restore client profile failed");
			}

			try {
				if(restoreStatus.tpfs != null) sessionData.putTemporaryProfile(restoreStatus.tpfs);
			} catch(Exception e) {
				System.out.println("Restore server profile failed");
			}
		}
	}
}
