/*
 * Runs the server side of registration as a one-state session. The handler starts in a waiting
 * actor that takes only a RegistrationMessage.C2A. That actor creates a Profile from three random
 * byte arrays, hands it to the injected RegistrationACSDataInterface and answers with a
 * RegistrationMessage.A2C carrying the same three arrays. Progress lines go to the PrintStream
 * given at construction, which is System.out by default.
 */
package garvotec.netty.session.register;

import garvotec.netty.codec.SessionMessage;
import garvotec.netty.session.AcceptableSessionActor;
import garvotec.netty.session.SessionActor;
import garvotec.netty.session.SessionHandler;
import garvotec.secret.Profile;
import garvotec.toolkit.CipherUtil;

import io.netty.channel.ChannelHandlerContext;

import java.io.PrintStream;

public class RegistrationACSHandler extends SessionHandler
{
	protected PrintStream out;
	protected RegistrationACSDataInterface sessionData;

	protected SessionActor state0;

	public RegistrationACSHandler(RegistrationACSDataInterface sessionData)
	{
		this(sessionData, System.out);
	}

	public RegistrationACSHandler(RegistrationACSDataInterface sessionData, PrintStream out)
	{
		super();
		this.out = out;
		this.sessionData = sessionData;
		this.state0 = new RegistrationACSActor(this);
		// the initState
		this.setInitState(this.state0);
		this.setState(this.state0);// must setState here
	}

	/**
	 * Cancels the promise made for the current exchange, if there is one, and drops it so a second
	 * finalize does nothing.
	 */
	@Override
	public void finalize(ChannelHandlerContext ctx)
	{
		if(promise != null)
			promise.cancel(true);
		promise = null;
	}
	private class RegistrationACSActor extends AcceptableSessionActor.WaitingState
	{

		public RegistrationACSActor(SessionHandler h)
		{
			super(h);
		}

		@Override
		public boolean acceptSessionMessage(SessionMessage sm)
		{
			return (sm instanceof RegistrationMessage.C2A);
		}

		@Override
		public void  dealWithSessionMessage(ChannelHandlerContext ctx,
				SessionMessage m) throws Exception
		{
			out.println("ready to create Profile...");

			promise = ctx.newPromise();
			Profile pf = new Profile(
					CipherUtil.random(Profile.ID_LENGTH),
					CipherUtil.random(Profile.PK_LENGTH),
					CipherUtil.random(Profile.SK_LENGTH));
				// If put throws, the method leaves before the reply is built, so no A2C is written
				// for a Profile that was not stored.
				sessionData.put(pf);
			RegistrationMessage.A2C a = new RegistrationMessage.A2C();
			a.setID(pf.getIdentifier());
			a.setPK(pf.getPrivateKey());
			a.setSK(pf.getSignatureKey());

			// succeed runs before the write, so the session is already complete when the reply
			// leaves.
			succeed(ctx);
			out.println("finish Registration.");
			ctx.writeAndFlush(a);
			return;
		}

	}
}
