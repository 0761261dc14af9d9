/*
 * Runs the client side of signature confirmation in two states around a
 * SignatureConfirmation.Client protocol object. state0 takes a SignatureConfirmationRequest and
 * loads its profile, server identifier and signature into a fresh protocol. It then runs the
 * Precalculate step, sends the result as a C2S message and moves to state1. state1 ends the
 * session on an S2C reply, or fails it on one of three named ProtocolExceptions. Both states share
 * the protocol and promise fields, and each succeed, fail or finalize path clears the protocol and
 * sets it to null.
 */
package garvotec.netty.session.signature.cfrm;

import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.codec.ReportableException;
import garvotec.netty.codec.SessionMessage;
import garvotec.netty.session.AcceptableSessionActor;
import garvotec.netty.session.ProtocolException;
import garvotec.netty.session.SessionActor;
import garvotec.netty.session.SessionFailedException;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.SessionRequest;
import garvotec.protocol.ProtocolCalculator;
import garvotec.protocol.SignatureConfirmation;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.io.PrintStream;

public class SignatureConfirmationClientHandler extends SessionHandler
{
	protected PrintStream out;

	protected SessionActor state0;
	protected SessionActor state1;

	protected SignatureConfirmation.Client protocol;

	public SignatureConfirmationClientHandler()
	{
		this(System.out);
	}

	public SignatureConfirmationClientHandler(PrintStream out)
	{
		super();
		this.out = out;
		this.state0 = new SignatureConfirmationClientActor0(this);
		this.state1 = new SignatureConfirmationClientActor1(this);
		// the initState
		this.setInitState(this.state0);
		this.setState(this.state0);// must setState here
	}

	/**
	 * Cancels a pending promise and wipes the protocol for a session torn down in either state;
	 * both fields are null-checked because either may never have been set.
	 */
	@Override
	public void finalize(ChannelHandlerContext ctx)
	{
		if(promise != null)
			promise.cancel(true);
		promise = null;
		if(protocol != null)
			protocol.clear();
		protocol = null;
	}
	private class SignatureConfirmationClientActor0 extends AcceptableSessionActor.WaitingState
	{

		public SignatureConfirmationClientActor0(SessionHandler h)
		{
			super(h);
		}

		@Override
		public void fail(ChannelHandlerContext ctx, Throwable cause)
		{
			// The null check matters here because a failure can arrive before
			// dealWithSessionRequest has created the protocol.
			if (protocol != null) protocol.clear();
			protocol = null;

			super.fail(ctx, cause);
		}

		@Override
		public void succeed(ChannelHandlerContext ctx)
		{
			protocol.clear();
			protocol = null;

			super.succeed(ctx);
		}

		@Override
		public boolean acceptSessionRequest(SessionRequest r)
		{
			return (r instanceof SignatureConfirmationRequest);
		}

		@Override
		public void  dealWithSessionRequest(ChannelHandlerContext ctx,
				SessionRequest r, ChannelPromise p) throws Exception
		{
			out.println("ready to do SC3 ClientPrecalculate...");

			promise = p;
			protocol = new SignatureConfirmation.Client();
			protocol.setProfile(((SignatureConfirmationRequest)r).getProfile());
			protocol.setServerID(((SignatureConfirmationRequest)r).getServerID());
			protocol.setSignature(((SignatureConfirmationRequest)r).getSignature());

			// Precalculate is bound to this protocol instance, so it sees the profile, server
			// identifier and signature just set; calculate runs before getResult copies its output
			// into the message.
			ProtocolCalculator pc = protocol.new Precalculate();
			pc.calculate();

			SessionMessage c = new SignatureConfirmationMessage.C2S();
			c.getResult(pc);

			// Changing to state1 before the write leaves the handler ready for the server's S2C or
			// error reply.
			changeState(state1);

			out.println("finish SC3 ClientPrecalculate.");
			ctx.writeAndFlush(c);
			return;
		}

	}

	private class SignatureConfirmationClientActor1 extends AcceptableSessionActor.RunningState
	{

		public SignatureConfirmationClientActor1(SessionHandler h)
		{
			super(h);
		}

		@Override
		public void fail(ChannelHandlerContext ctx, Throwable cause)
		{
			protocol.clear();
			protocol = null;

			super.fail(ctx, cause);
		}

		@Override
		public void succeed(ChannelHandlerContext ctx)
		{
			protocol.clear();
			protocol = null;

			super.succeed(ctx);
		}

		@Override
		public boolean acceptSessionMessage(SessionMessage sm)
		{
			return (sm instanceof SignatureConfirmationMessage.S2C);
		}

		@Override
		public void  dealWithSessionMessage(ChannelHandlerContext ctx,
				SessionMessage sm) throws Exception
		{
			out.println("ready to do SC3 ClientPostcalculate...");

			// The S2C carries no data, so receiving it completes the confirmation; succeed also
			// clears the protocol through the override above.
			succeed(ctx);

			out.println("finish SC3 ClientPostcalculate.");
			return;
		}

		@Override
		public boolean acceptErrorMessage(ErrorMessage em)
		{
			// Only these named ProtocolExceptions are accepted as a failed confirmation; any
			// other error is not taken by this state.
			ReportableException re = em.getException();
			if(re instanceof ProtocolException)
			{
				return (((ProtocolException) re).getExceptionName()
						.equals("IntegrityCheckException")) ||
					(((ProtocolException) re).getExceptionName()
							.equals("NoSuchIdentifierException")) ||
					(((ProtocolException) re).getExceptionName()
							.equals("NoSuchSignatureException"));
			}
			return false;
		}
		@Override
		public void  dealWithErrorMessage(ChannelHandlerContext ctx,
				ErrorMessage em) throws Exception
		{
			out.println("fail SC3 ClientPostcalculate!");
			// fail clears the protocol before passing the session failure on.
			fail(ctx, (SessionFailedException)em.getException());
			return;
		}

	}
}
