/*
 * Performs the ACS step of key distribution in a single waiting state. It accepts an S2A, looks up
 * the Profile for IDc and for IDs through the shared session data, and runs
 * KeyDistribution.ACS.Calculate with the message and both profiles. It answers with the A2S result
 * and marks the session successful. An unknown identifier or a failed integrity check becomes a
 * ProtocolException, which the same state answers with an ErrorMessage and a failed session.
 */
package garvotec.netty.session.keyshare.kd;

import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.codec.SessionMessage;
import garvotec.netty.session.AcceptableSessionActor;
import garvotec.netty.session.ProtocolException;
import garvotec.netty.session.SessionActor;
import garvotec.netty.session.SessionFailedException;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.keyshare.KeySharingACSDataInterface;
import garvotec.protocol.IntegrityCheckException;
import garvotec.protocol.KeyDistribution;
import garvotec.protocol.NoSuchIdentifierException;
import garvotec.secret.Profile;

import io.netty.channel.ChannelHandlerContext;

import java.io.PrintStream;

public class PostKeyDistributionACSHandler extends SessionHandler {

	protected KeySharingACSDataInterface sessionData;
	protected PrintStream out;

	protected SessionActor state0;

	public PostKeyDistributionACSHandler(KeySharingACSDataInterface sessionData) {
		this(sessionData, System.out);
	}

	public PostKeyDistributionACSHandler(KeySharingACSDataInterface sessionData, PrintStream out) {

		this.out = out;
		this.sessionData = sessionData;

		state0 = new PostKeyDistributionACSActor(this);

		setInitState(state0);
		setState(state0);
	}

	/**
	 * Created only after both profile lookups succeed, so it is null on the unknown-identifier
	 * path.
	 */
	protected KeyDistribution.ACS protocol;

	@Override
	public void finalize(ChannelHandlerContext ctx) {
		if(promise != null)
			promise.cancel(true);
		promise = null;

		if(protocol != null)
			protocol.clear();
		protocol = null;
	}

	private class PostKeyDistributionACSActor extends AcceptableSessionActor.WaitingState {

		public PostKeyDistributionACSActor(SessionHandler handler) {
			super(handler);
		}

		@Override
		public void fail(ChannelHandlerContext ctx, Throwable cause) {
			// protocol is not yet created when the identifier lookup fails
			if(protocol != null)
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
		public boolean acceptSessionMessage(SessionMessage sm) {
			return sm instanceof KeyDistributionMessage.S2A;
		}

		@Override
		public void dealWithSessionMessage(ChannelHandlerContext ctx, SessionMessage sm) throws Exception {
			out.println("ready to do KD AcsCalculate...");
			promise = ctx.newPromise();

			KeyDistributionMessage.S2A sm_query = (KeyDistributionMessage.S2A) sm;

			// Both lookups run before either null check. When neither identifier is known, only
			// IDc is reported; when IDc is known and IDs is not, IDs is named.
			Profile cProfile = sessionData.getProfile(sm_query.getIDc());
			Profile sProfile = sessionData.getProfile(sm_query.getIDs());

			if(cProfile == null)
				throw new ProtocolException(new NoSuchIdentifierException(sm_query.getIDc()));
			if(sProfile == null)
				throw new ProtocolException(new NoSuchIdentifierException(sm_query.getIDs()));

			protocol = new KeyDistribution.ACS();
			KeyDistribution.ACS.Calculate cal = protocol.new Calculate();
			// The message fields go in first, then the two profiles, and calculate runs only once
			// all inputs are set.
			sm.setInput(cal);
			cal.setClientProfile(cProfile);
			cal.setServerProfile(sProfile);
			try {
				cal.calculate();
			} catch (IntegrityCheckException e) {
				throw new ProtocolException(e);
			}

			SessionMessage sm_ans = new KeyDistributionMessage.A2S();
			// The answer is filled from cal before succeed clears protocol.
			sm_ans.getResult(cal);

			succeed(ctx);

			out.println("finish KD AcsCalculate.");

			ctx.writeAndFlush(sm_ans);
		}

		@Override
		public boolean acceptSessionException(SessionFailedException e) {
			// Accepts both failure kinds this handler throws, so each one yields an ErrorMessage
			// to the peer and a failed session.
			if(e instanceof ProtocolException) {
				return ((ProtocolException) e).getExceptionName().equals("IntegrityCheckException") ||
						((ProtocolException) e).getExceptionName().equals("NoSuchIdentifierException");
			}
			return false;
		}

		@Override
		public void dealWithSessionException(ChannelHandlerContext ctx, SessionFailedException e) throws Exception {
			out.println("fail KD AcsCalculate!");

			ctx.writeAndFlush(new ErrorMessage(e));

			fail(ctx, e);
		}

	}
}
