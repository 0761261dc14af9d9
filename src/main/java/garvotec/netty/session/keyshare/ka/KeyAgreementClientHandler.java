/*
 * Runs the client side of a key agreement as a two-state SessionHandler. The waiting state accepts
 * a KeyAgreementRequest, keeps the caller's promise, and builds a KeyAgreement.Client from the
 * request's profile. It runs the precalculation, sends the result as a C2S message and switches to
 * the running state. The running state accepts an S2C or S2CWithToken reply, runs the
 * postcalculation on it, and fires a KeyAgreementResponse holding the session key and any token
 * further along the pipeline. Both states share the protocol field and the inherited promise;
 * every success, failure and finalize path in the handler calls clear() on protocol and nulls it.
 */
package garvotec.netty.session.keyshare.ka;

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
import garvotec.protocol.KeyAgreement;
import garvotec.protocol.ProtocolCalculator;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.io.PrintStream;

public class KeyAgreementClientHandler extends SessionHandler
{
	/**
	 * Receives progress lines only; the no-argument constructor uses System.out.
	 */
	protected PrintStream out;
	
	protected SessionActor state0, state1;
	/**
	 * Created in dealWithSessionRequest and still needed by the running state, so it must stay set
	 * across the state change until succeed or fail.
	 */
	protected KeyAgreement.Client protocol;
	
	public KeyAgreementClientHandler()
	{
		this(System.out);
	}
	
	public KeyAgreementClientHandler(PrintStream out)
	{
		this.out = out;
		
		state0 = new KeyAgreementClientActor0(this);
		state1 = new KeyAgreementClientActor1(this);
		
		setInitState(state0);
		setState(state0);
	}
	
	/**
	 * Overrides the SessionHandler hook that takes a context, not Object.finalize(); it cancels
	 * any pending promise, allowing interruption, and discards the protocol state.
	 */
	@Override
	public void finalize(ChannelHandlerContext ctx)
	{
		if (promise != null)
			promise.cancel(true);
		promise = null;
		
		if (protocol != null)
			protocol.clear();
		protocol = null;
	}
	
	private class KeyAgreementClientActor0 extends AcceptableSessionActor.WaitingState
	{
		public KeyAgreementClientActor0(SessionHandler handler) 
		{
			super(handler);
		}
		
		@Override
		public void fail(ChannelHandlerContext ctx, Throwable cause)
		{
			// Null-checked because in this state protocol is only assigned once
			// dealWithSessionRequest runs.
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
		public boolean acceptSessionRequest(SessionRequest request) 
		{
			return request instanceof KeyAgreementRequest;
		}
		
		/**
		 * changeState runs before writeAndFlush, so a reply to C2S is always handled by state1 and
		 * never by this waiting state.
		 */
		@Override
		public void dealWithSessionRequest(ChannelHandlerContext ctx, SessionRequest request, ChannelPromise p) throws Exception 
		{
			out.println("ready to do KA ClientPrecalculate...");
			promise = p;
			protocol = new KeyAgreement.Client();
			protocol.setProfile(((KeyAgreementRequest) request).getClientProfile());
			
			ProtocolCalculator clientPrecalculate = protocol.new Precalculate();
			clientPrecalculate.calculate();
			
			SessionMessage message = new KeyAgreementMessage.C2S();
			// The outgoing message takes its field values from the finished precalculation.
			message.getResult(clientPrecalculate);
			changeState(state1);
			
			out.println("finish KA ClientPrecalculate.");
			ctx.writeAndFlush(message);
		}
	}

	private class KeyAgreementClientActor1 extends AcceptableSessionActor.RunningState
	{
		public KeyAgreementClientActor1(SessionHandler sessionHandler)
		{
			super(sessionHandler);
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
		public boolean acceptSessionMessage(SessionMessage message) 
		{
			return message instanceof KeyAgreementMessage.S2C || 
					message instanceof KeyAgreementMessage.S2CWithToken;
		}
		
		/**
		 * A failed integrity check is rethrown as a ProtocolException, so the session-exception
		 * path below can pick it up instead of a raw exception escaping.
		 */
		@Override
		public void dealWithSessionMessage(ChannelHandlerContext ctx, SessionMessage message) throws Exception 
		{
			out.println("ready to do KA ClientPostcalculate...");
			ProtocolCalculator clientPostcalculate = protocol.new Postcalculate();
			message.setInput(clientPostcalculate);
			
			try
			{
				clientPostcalculate.calculate();
			}
			catch(IntegrityCheckException e)
			{
				throw new ProtocolException(e);
			}
			
			KeyAgreementResponse response = new KeyAgreementResponse();
			// The key must be read before succeed, because succeed clears protocol and sets it to
			// null.
			response.setSessionKey(protocol.getSessionKey());
			// Only the token variant carries TK; after a plain S2C reply the response token stays
			// null.
			if (message instanceof KeyAgreementMessage.S2CWithToken) {
				response.setToken(((KeyAgreementMessage.S2CWithToken)message).getTK());
			}
			
			succeed(ctx);
			out.println("finish KA ClientPostcalculate.");
			ctx.fireChannelRead(response);
		}
		
		/**
		 * Accepts peer-reported ProtocolExceptions named IntegrityCheckException or
		 * NoSuchIdentifierException; any other error message returns false and is not handled by
		 * this state.
		 */
		@Override
		public boolean acceptErrorMessage(ErrorMessage message) 
		{
			ReportableException e = message.getException();
			if (e instanceof ProtocolException) 
			{
				String s = ((ProtocolException)e).getExceptionName();
				return s.equals("IntegrityCheckException") || s.equals("NoSuchIdentifierException");
			}
			else 
				return false;
		}
		
		@Override
		public void dealWithErrorMessage(ChannelHandlerContext ctx, ErrorMessage message) throws Exception
		{
			out.println("fail KA ClientPostcalculate!");
			// The cast relies on acceptErrorMessage having admitted only a ProtocolException,
			// which is used here as a SessionFailedException.
			fail(ctx, (SessionFailedException) message.getException());
		}
		
		
		/**
		 * Local failures are narrower than peer errors: only IntegrityCheckException is accepted,
		 * so a local NoSuchIdentifierException returns false here.
		 */
		@Override
		public boolean acceptSessionException(SessionFailedException e)
		{
			if (e instanceof ProtocolException) {
				return ((ProtocolException) e).getExceptionName().equals("IntegrityCheckException");
			}
			else
				return false;
		}

		@Override
		public void dealWithSessionException(ChannelHandlerContext ctx, SessionFailedException e) throws Exception
		{
			out.println("fail KA ClientPostcalculate!");
			fail(ctx, e);
		}
		
	}
}
