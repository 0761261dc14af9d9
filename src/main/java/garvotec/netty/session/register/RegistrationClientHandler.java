/*
 * Runs the client side of registration in two states. When a RegistrationRequest reaches state0,
 * it stores the caller's promise, sends an empty RegistrationMessage.C2A and moves to state1.
 * state1 takes only the RegistrationMessage.A2C reply, rebuilds a Profile from its three arrays
 * and passes it up the pipeline as a RegistrationResponse. Both states share the promise field,
 * and finalize cancels it if the session is torn down.
 */
package garvotec.netty.session.register;

import garvotec.netty.codec.SessionMessage;
import garvotec.netty.session.AcceptableSessionActor;
import garvotec.netty.session.SessionActor;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.SessionRequest;
import garvotec.secret.Profile;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.io.PrintStream;

public class RegistrationClientHandler extends SessionHandler
{
	protected PrintStream out;

	protected SessionActor state0;
	protected SessionActor state1;

	public RegistrationClientHandler()
	{
		this(System.out);
	}

	public RegistrationClientHandler(PrintStream out)
	{
		super();
		this.out = out;
		this.state0 = new RegistrationClientActor0(this);
		this.state1 = new RegistrationClientActor1(this);
		// the initState
		this.setInitState(this.state0);
		this.setState(this.state0);// must setState here
	}

	@Override
	public void finalize(ChannelHandlerContext ctx)
	{
		if(promise != null)
			promise.cancel(true);
		promise = null;
	}
	private class RegistrationClientActor0 extends AcceptableSessionActor.WaitingState
	{

		public RegistrationClientActor0(SessionHandler h)
		{
			super(h);
		}

		@Override
		public boolean acceptSessionRequest(SessionRequest r)
		{
			return (r instanceof RegistrationRequest);
		}

		@Override
		public void  dealWithSessionRequest(ChannelHandlerContext ctx,
				SessionRequest r, ChannelPromise p) throws Exception
		{
			out.println("ready to do Registration...");

			// Keeping the caller's promise lets finalize cancel it if the session ends before the
			// reply arrives.
			promise = p;
			RegistrationMessage.C2A b = new RegistrationMessage.C2A();

			// The switch happens before the write, so the handler is already in the state that
			// accepts A2C when the reply comes back.
			changeState(state1);

			out.println("wait for ACS...");
			ctx.writeAndFlush(b);
			return;
		}

	}

	private class RegistrationClientActor1 extends AcceptableSessionActor.RunningState
	{

		public RegistrationClientActor1(SessionHandler h)
		{
			super(h);
		}

		@Override
		public boolean acceptSessionMessage(SessionMessage sm)
		{
			return (sm instanceof RegistrationMessage.A2C);
		}

		@Override
		public void  dealWithSessionMessage(ChannelHandlerContext ctx,
				SessionMessage m) throws Exception
		{
			// The cast holds because acceptSessionMessage admits only A2C.
			RegistrationMessage.A2C a = (RegistrationMessage.A2C) m;
			Profile pf = new Profile(a.getID(), a.getPK(), a.getSK());
			RegistrationResponse r = new RegistrationResponse(pf);

			succeed(ctx);
			out.println("finish Registration.");
			// fireChannelRead hands the response to the next inbound handler instead of writing
			// anything back to the server.
			ctx.fireChannelRead(r);
			return;
		}

	}
}
