/*
 * Runs the client side of a two-step signature status check as a handler with two states. In the
 * waiting state, a SignatureStatusCheckingRequest is taken together with its promise. Its profile
 * and signature set up the protocol, a precalculation is run, and a C2S message is written before
 * the handler moves to the running state. In the running state, the server's S2C message feeds the
 * postcalculation, and the resulting status and server ID are passed inbound as a
 * SignatureStatusCheckingResponse. Peer errors naming a missing identifier or signature, and local
 * integrity failures, end the session through fail. The protocol field is shared by both states
 * and released on success, failure or finalize.
 */
package garvotec.netty.session.signature.chk;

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
import garvotec.protocol.ProtocolCalculator;
import garvotec.protocol.SignatureStatusChecking;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.io.PrintStream;

public class SignatureStatusCheckingClientHandler extends SessionHandler{
	// fields
	protected SignatureStatusChecking.Client protocol;
	/**
	 * Receives progress lines; standard output by default.
	 */
	protected PrintStream out;
	
	// constructor
	public SignatureStatusCheckingClientHandler(){
		this(System.out);
	}
	public SignatureStatusCheckingClientHandler(PrintStream out)
	{
		super();
		this.out = out;
		// basic state
		state0 = new SignatureStatusCheckingClientActor0(this);
		state1 = new SignatureStatusCheckingClientActor1(this);
		setInitState(state0);
		setState(state0);
	}
	
	// finalize
	@Override
	public void finalize(ChannelHandlerContext context)
	{
		// The promise here is the caller's, kept from dealWithSessionRequest; it is cancelled if
		// the handler is finalized while it is still held.
		if(promise != null) promise.cancel(true);
		promise = null;
		if(protocol != null) protocol.clear();
		protocol = null;
	}
	
	// internal states
	protected SessionActor state0;
	protected SessionActor state1;
	// state0
	private class SignatureStatusCheckingClientActor0 extends AcceptableSessionActor.WaitingState
	{
		public SignatureStatusCheckingClientActor0(SessionHandler container) {
			super(container);
		}
		@Override
		public void fail(ChannelHandlerContext context, Throwable e)
		{
			// The null check covers a failure that comes before any request has created the
			// protocol.
			if (protocol != null) protocol.clear();
			protocol = null;
			super.fail(context, e);
		}
		@Override
		public void succeed(ChannelHandlerContext context)
		{
			protocol.clear();
			protocol = null;
			super.succeed(context);
		}
		@Override
		public boolean acceptSessionRequest(SessionRequest request) {
			// Only a SignatureStatusCheckingRequest starts this exchange.
			return request instanceof SignatureStatusCheckingRequest;
		}
		@Override
		public void dealWithSessionRequest(ChannelHandlerContext context,SessionRequest request, ChannelPromise promise) throws Exception {
			out.println("ready to do SC2 ClientPrecalculate...");
			
			// init promise
			SignatureStatusCheckingClientHandler.this.promise = promise;
			
			// init protocol
			protocol = new SignatureStatusChecking.Client();
			protocol.setProfile(((SignatureStatusCheckingRequest)request).getProfile());
			protocol.setSignature(((SignatureStatusCheckingRequest)request).getSignature());
			
			// calculate Step 1
			ProtocolCalculator pc = protocol.new Precalculate();
			// No setInput is done here; the precalculation works only from the profile and
			// signature set above.
			pc.calculate();
			
			// output SessionMessage for server
			SessionMessage sm = new SignatureStatusCheckingMessage.C2S();
			sm.getResult(pc);
			
			// change state
			changeState(state1);
			
			// finish
			out.println("finish SC2 ClientPrecalculate.");
			// The state is switched before the write, so the server's S2C reply is handled by
			// state1.
			context.writeAndFlush(sm);
		}	
	}
	// state1
	private class SignatureStatusCheckingClientActor1 extends AcceptableSessionActor.RunningState
	{
		public SignatureStatusCheckingClientActor1(SessionHandler container) {
			super(container);
		}
		@Override
		public void fail(ChannelHandlerContext context, Throwable e)
		{
			protocol.clear();
			protocol = null;
			super.fail(context, e);
		}
		@Override
		public void succeed(ChannelHandlerContext context)
		{
			protocol.clear();
			protocol = null;
			super.succeed(context);
		}
		@Override
		public boolean acceptSessionMessage(SessionMessage message) {
			// Only the server's S2C message completes the check.
			return message instanceof SignatureStatusCheckingMessage.S2C;
		}
		@Override
		public void dealWithSessionMessage(ChannelHandlerContext context, SessionMessage message) throws Exception {
			out.println("ready to do SC2 ClientPostcalculate...");
			
			// calculate Step 2
			ProtocolCalculator pc = protocol.new Postcalculate();
			message.setInput(pc);
			try{
				pc.calculate();
			}catch(IntegrityCheckException e){
				// An integrity failure is rewrapped as a ProtocolException so it reaches
				// acceptSessionException as a session exception.
				throw new ProtocolException(e);
			}
			
			// build response for the pipeline
			SignatureStatusCheckingResponse sm = new SignatureStatusCheckingResponse();
			// Status and server ID are copied out before succeed, because succeed clears protocol
			// and sets it to null.
			sm.setSignatureStatus(protocol.getSignatureStatus());
			sm.setServerID(protocol.getServerID());
			// finish
			succeed(context);
			
			// pass response on
			out.println("finish SC2 ClientPostcalculate.");
			// The result goes inbound to the next handler in the pipeline rather than back to the
			// server.
			context.fireChannelRead(sm);
		}
		@Override
		public boolean acceptErrorMessage(ErrorMessage message) {
			ReportableException e = message.getException();
			// Two error names from the peer are admitted, a missing identifier or a missing
			// signature; any other error is declined.
			if(e instanceof ProtocolException) return ((ProtocolException)e).getExceptionName().equals("NoSuchIdentifierException") || ((ProtocolException)e).getExceptionName().equals("NoSuchSignatureException");
			return false;
		}
		@Override
		public void dealWithErrorMessage(ChannelHandlerContext context, ErrorMessage message) throws Exception {
			out.println("fail SC2 ClientPostcalculate!");
			
			// Unlike the server side, nothing is written back; the peer's error only ends this
			// session.
			SessionFailedException bad = (SessionFailedException)message.getException();
			fail(context, bad);
		}
		@Override
		public boolean acceptSessionException(SessionFailedException e) {
			if(e instanceof ProtocolException) return ((ProtocolException)e).getExceptionName().equals("IntegrityCheckException");
			return false;
		}
		@Override
		public void dealWithSessionException(ChannelHandlerContext context, SessionFailedException e) throws Exception {
			out.println("fail SC2 ClientPostcalculate!");
			
			fail(context, e);
		}
	}
}
