/*
 * Runs the server side of a two-step signature confirmation as a handler with two states. In the
 * waiting state, a C2S message supplies a signature, which is checked against sessionData. A
 * precalculation is then run, and its output is written as a V2A message wrapped in an
 * ExternalMessage, before the handler switches to the running state. In the running state, an A2V
 * message feeds the postcalculation, the resulting confirmation is stored through sessionData, and
 * an S2C reply is written. The protocol and signature fields are shared by both states: protocol
 * is created in the waiting state and cleared again by fail, succeed or finalize.
 */
package garvotec.netty.session.signature.cfrm;

import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.codec.ReportableException;
import garvotec.netty.codec.SessionMessage;
import garvotec.netty.sender.ExternalMessage;
import garvotec.netty.session.AcceptableSessionActor;
import garvotec.netty.session.ProtocolException;
import garvotec.netty.session.SessionActor;
import garvotec.netty.session.SessionFailedException;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.signature.SignatureServerDataInterface;
import garvotec.netty.session.signature.vrfy.SignatureVerificationMessage;
import garvotec.protocol.IntegrityCheckException;
import garvotec.protocol.ProtocolCalculator;
import garvotec.protocol.SignatureConfirmation;
import garvotec.secret.Profile;
import garvotec.secret.Signature;

import io.netty.channel.ChannelHandlerContext;

import java.io.PrintStream;

public class SignatureConfirmationServerHandler extends SessionHandler{
	// fields
	protected Profile profile;
	/**
	 * Set from the C2S message in the waiting state and read again in the running state when the
	 * confirmation is stored, so it must not change between the two steps.
	 */
	protected Signature signature;
	/**
	 * Null outside a session; created in dealWithSessionMessage of state0 and released by fail,
	 * succeed or finalize.
	 */
	protected SignatureConfirmation.Server protocol;
	protected SignatureServerDataInterface sessionData;
	protected PrintStream out;
	
	// constructor
	public SignatureConfirmationServerHandler(Profile profile, SignatureServerDataInterface ssdi)
	{
		// Progress lines go to standard output unless another stream is given.
		this(profile, ssdi, System.out);
	}
	public SignatureConfirmationServerHandler(Profile profile, SignatureServerDataInterface sessionData, PrintStream out)
	{
		super();
		this.out = out;
		this.profile = profile;
		this.sessionData = sessionData;
		
		// basic state
		state0 = new SignatureConfirmationServerActor0(this);
		state1 = new SignatureConfirmationServerActor1(this);
		// state0 is registered both as the initial state and as the current one, so the handler
		// starts out waiting for a C2S message.
		setInitState(state0);
		setState(state0);
	}
	
	// finalize
	@Override
	public void finalize(ChannelHandlerContext context)
	{
		// Both fields are null-checked because finalize can run before any C2S message has created
		// them.
		if(promise != null) promise.cancel(true);
		promise = null;
		if(protocol != null) protocol.clear();
		protocol = null;
	}
	
	// internal states
	protected SessionActor state0;
	protected SessionActor state1;
	// state0
	private class SignatureConfirmationServerActor0 extends AcceptableSessionActor.WaitingState
	{
		public SignatureConfirmationServerActor0(SessionHandler container) {
			super(container);
		}
		@Override
		public void fail(ChannelHandlerContext context, Throwable e)
		{
			// protocol exists only once dealWithSessionMessage has created it.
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
		public boolean acceptSessionMessage(SessionMessage message) {
			// Only C2S messages are taken in this state.
			return message instanceof SignatureConfirmationMessage.C2S;
		}
		@Override
		public void dealWithSessionMessage(ChannelHandlerContext context, SessionMessage message) throws Exception {
			out.println("ready to do SC3 ServerPrecalculate...");
			
			// init promise
			promise = context.newPromise();
			// init protocol
			protocol = new SignatureConfirmation.Server();
			protocol.setProfile(profile);
			
			// check signature status (-1: not stored)
			signature = ((SignatureConfirmationMessage.C2S)message).getSignature();
			// A status of -1 means the signature is not stored; the exception name used here is
			// the one acceptSessionException of this state admits.
			if(sessionData.getStatus(signature) == -1)
			{
				throw new ProtocolException("NoSuchSignatureException", "this signature is not in database: "+signature.toString());
			}
			
			// calculate Step 1
			ProtocolCalculator pc = protocol.new Precalculate();
			// The received fields must be loaded into the calculator before calculate runs.
			message.setInput(pc);
			pc.calculate();
			
			// output SessionMessage for CP
			SessionMessage sm = new SignatureVerificationMessage.V2A();
			// Copies the precalculation output into the V2A message.
			sm.getResult(pc);
			
			// output ExternalMessage for CP
			ExternalMessage em = new ExternalMessage(sm);
			
			// change state
			changeState(state1);
			
			// finish
			out.println("finish SC3 ServerPrecalculate.");
			// The state is switched before the write, so a reply to this message is met by state1
			// rather than state0.
			context.writeAndFlush(em);
		}
		@Override
		public boolean acceptSessionException(SessionFailedException e) {
			// Only the missing-signature case is admitted; any other session exception is declined
			// by this state.
			if(e instanceof ProtocolException) return ((ProtocolException)e).getExceptionName().equals("NoSuchSignatureException");
			return false;
		}
		@Override
		public void dealWithSessionException(ChannelHandlerContext context, SessionFailedException e) throws Exception {
			out.println("fail SC3 ServerPrecalculate!");
			
			// reply error message for CP
			ErrorMessage em = new ErrorMessage(e);
			// The error reply is written before fail clears the protocol.
			context.writeAndFlush(em);
			fail(context, e);
		}
	}
	// state1
	private class SignatureConfirmationServerActor1 extends AcceptableSessionActor.RunningState
	{
		public SignatureConfirmationServerActor1(SessionHandler container) {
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
		public boolean acceptExternalSessionMessage(SessionMessage message) {
			// In the running state, only an external A2V message continues the exchange.
			return message instanceof SignatureVerificationMessage.A2V;
		}
		@Override
		public void dealWithExternalSessionMessage(ChannelHandlerContext context, SessionMessage message) throws Exception {
			out.println("ready to do SC3 ServerPostcalculate...");
			
			// calculate Step 2
			ProtocolCalculator pc = protocol.new Postcalculate();
			message.setInput(pc);
			try{
				// An integrity failure is rewrapped as a ProtocolException so it is reported as a
				// session exception.
				pc.calculate();
			}catch(IntegrityCheckException e){
				throw new ProtocolException(e);
			}
			
			// reply SessionMessage for client
			SessionMessage sm = new SignatureConfirmationMessage.S2C();
			// store confirmation info
			sessionData.confirm(signature, protocol.getConfirmation(), protocol.getConfirmationSignature());
			// finish
			succeed(context);
			
			// output SessionMessage
			out.println("finish SC3 ServerPostcalculate.");
			context.writeAndFlush(sm);
		}
		@Override
		public boolean acceptExternalErrorMessage(ErrorMessage message) {
			ReportableException e = message.getException();
			// Only an external error named NoSuchIdentifierException is admitted in this state.
			if(e instanceof ProtocolException) return ((ProtocolException)e).getExceptionName().equals("NoSuchIdentifierException");
			return false;
		}
		@Override
		public void dealWithExternalErrorMessage(ChannelHandlerContext context, ErrorMessage message) throws Exception {
			out.println("fail SC3 ServerPostcalculate!");
			
			// The external error is passed on unchanged before this session fails with the
			// exception it carries.
			context.writeAndFlush(message);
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
			out.println("fail SC3 ServerPostcalculate!");
			
			// reply error message for CP
			ErrorMessage em = new ErrorMessage(e);
			// As in state0, the error reply goes out before fail clears the protocol.
			context.writeAndFlush(em);
			fail(context, e);
		}
	}
}
