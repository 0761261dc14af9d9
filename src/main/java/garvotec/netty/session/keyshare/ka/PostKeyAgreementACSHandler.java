package garvotec.netty.session.keyshare.ka;

import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.codec.SessionMessage;
import garvotec.netty.session.AcceptableSessionActor;
import garvotec.netty.session.ProtocolException;
import garvotec.netty.session.SessionActor;
import garvotec.netty.session.SessionFailedException;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.keyshare.KeySharingACSDataInterface;
import garvotec.protocol.IntegrityCheckException;
import garvotec.protocol.KeyAgreement;
import garvotec.protocol.NoSuchIdentifierException;
import garvotec.secret.Profile;

import io.netty.channel.ChannelHandlerContext;

import java.io.PrintStream;

/**
 * implements {@link SessionHandler} for post key-agreement protocol, with {@code ACS} role's
 * {@link KeyAgreementMessage.S2A}s and {@link KeyAgreementMessage.A2S}s.
 * 
 * @see SessionHandler
 * @see KeyAgreement.ACS
 * @see KeyAgreementMessage.S2A
 * @see KeyAgreementMessage.A2S
 */
public class PostKeyAgreementACSHandler extends SessionHandler {
	
	protected PrintStream out;
	
	protected KeySharingACSDataInterface sessionData;
	
	protected SessionActor state0;
	
	protected KeyAgreement.ACS protocol;
	
	/**
	 * Creates a new {@code PostKeyAgreementACSHandler} with given
	 * {@link KeySharingACSDataInterface}.
	 * 
	 * @param sessionData		the source {@code KeySharingACSDataInterface} for the
	 * 		{@link KeyAgreement.ACS.Calculate}
	 */
	public PostKeyAgreementACSHandler(KeySharingACSDataInterface sessionData) {
		this(sessionData, System.out);
	}
	
	/**
	 * Creates a new {@code PostKeyAgreementACSHandler} with given
	 * {@link KeySharingACSDataInterface}, that output the protocol execution statue infos to the
	 * given {@link PrintStream}.
	 * 
	 * @param sessionData		the source {@code KeySharingACSDataInterface} for the
	 * 		{@link KeyAgreement.ACS.Calculate}
	 * @param out				the {@code PrintStream} for protocol execution statue infos
	 */
	public PostKeyAgreementACSHandler(KeySharingACSDataInterface sessionData, PrintStream out) {
		this.out = out;
		
		this.sessionData = sessionData;
		
		this.state0 = new PostKeyAgreementACSActor(this);
		
		setInitState(this.state0);
		setState(this.state0);
	}
	
	
	@Override
	public void finalize(ChannelHandlerContext context) {
		if (this.promise != null) this.promise.cancel(true);
		this.promise = null;
		
		if (this.protocol != null) this.protocol.clear();
		this.protocol = null;
	}
	
	
	private class PostKeyAgreementACSActor extends AcceptableSessionActor.WaitingState {
		
		public PostKeyAgreementACSActor(SessionHandler handler) {
			super(handler);
		}
		
		/**
		 * deals with the failure caused by the given exception.
		 * 
		 * @param context			the {@code ChannelHandlerContext} to use
		 * @param cause				the {@code Throwable} fails this {@code FSM}
		 */
		@Override
		public void fail(ChannelHandlerContext context, Throwable cause) {
			// The protocol is created only after both profiles are found.
			if (PostKeyAgreementACSHandler.this.protocol != null) PostKeyAgreementACSHandler.this.protocol.clear();
			PostKeyAgreementACSHandler.this.protocol = null;
			
			super.fail(context, cause);
		}
		
		/**
		 * deals with the post key-agreement {@code ACS} role's success.
		 * 
		 * @param context			the {@code ChannelHandlerContext} to use
		 */
		@Override
		public void succeed(ChannelHandlerContext context) {
			PostKeyAgreementACSHandler.this.protocol.clear();
			PostKeyAgreementACSHandler.this.protocol = null;
			
			super.succeed(context);
		}
		
		
		/**
		 * returns whether can accept the given {@link SessionMessage}.
		 * <p>
		 * this are actually accept {@link KeyAgreementMessage.S2A}.
		 * 
		 * @param message			the {@code SessionMessage} to accept
		 * 
		 * @return					{@code true} means can accept the given {@code SessionMessage},
		 * 		and {@code false} means can't
		 */
		@Override
		public boolean acceptSessionMessage(SessionMessage message) {
			return (message instanceof KeyAgreementMessage.S2A);
		}
		
		/**
		 * deals with the given {@link SessionMessage}, especially as a received post key-agreement
		 * {@code ACS} role's {@link KeyAgreement.ACS.Calculate} input.
		 * 
		 * @param context			the {@code ChannelHandlerContext} to use
		 * @param message			the received {@code SessionMessage}
		 * 
		 * @throws Exception		thrown when some errors occur
		 */
		@Override
		public void dealWithSessionMessage(ChannelHandlerContext context, SessionMessage message) throws Exception {
			PostKeyAgreementACSHandler.this.out.println("ready to do KA AcsCalculate...");
			
			PostKeyAgreementACSHandler.this.promise = context.newPromise();
			
			KeyAgreementMessage.S2A s2a = (KeyAgreementMessage.S2A) message;
			// Both identifiers are looked up before any protocol object exists, so a missing
			// profile fails the session before cryptographic work starts.
			Profile client = PostKeyAgreementACSHandler.this.sessionData.getProfile(s2a.getIDc());
			Profile server = PostKeyAgreementACSHandler.this.sessionData.getProfile(s2a.getIDs());
			
			// An unknown identifier becomes a ProtocolException, which acceptSessionException
			// below accepts and sends back to the server as an ErrorMessage.
			if (client == null) throw new ProtocolException(new NoSuchIdentifierException(s2a.getIDc()));
			else if (server == null)
				throw new ProtocolException(new NoSuchIdentifierException(s2a.getIDs()));
			
			PostKeyAgreementACSHandler.this.protocol = new KeyAgreement.ACS();
			
			KeyAgreement.ACS.Calculate calculator = PostKeyAgreementACSHandler.this.protocol.new Calculate();
			message.setInput(calculator);
			
			// Profiles are set after setInput, because both must be in place before calculate()
			// runs.
			calculator.setClientProfile(client);
			calculator.setServerProfile(server);
			try {
				calculator.calculate();
			} catch (IntegrityCheckException exception) {
				// Wrapped so an integrity failure is reported to the peer and not treated as an
				// unexpected exception.
				throw new ProtocolException(exception); // treats as a session failure
			}
			
			SessionMessage output = new KeyAgreementMessage.A2S();
			output.getResult(calculator);
			
			// succeed() clears the protocol, so the A2S result must be copied out before this
			// call, as it is above.
			succeed(context);
			PostKeyAgreementACSHandler.this.out.println("finish KA AcsCalculate.");
			
			context.writeAndFlush(output);
		}
		
		
		/**
		 * returns whether can accept the given {@link SessionFailedException}.
		 * 
		 * @param exception			the {@code SessionFailedException} to accept
		 * 
		 * @return					{@code true} means can accept the given
		 * 		{@code SessionFailedException}, and {@code false} means can't
		 */
		@Override
		public boolean acceptSessionException(SessionFailedException exception) {
			// Both failure kinds that can come up in dealWithSessionMessage are accepted here and
			// reported back.
			if (exception instanceof ProtocolException) return ((ProtocolException) exception)
					.getExceptionName().equals("IntegrityCheckException")
					|| ((ProtocolException) exception).getExceptionName().equals("NoSuchIdentifierException");
			else return false;
		}
		
		/**
		 * deals with the given {@link SessionFailedException}, especially as a thrown
		 * {@link IntegrityCheckException} or {@link NoSuchIdentifierException}.
		 * 
		 * @param context			the {@code ChannelHandlerContext} to use
		 * @param exception			the {@code SessionFailedException} to deal with
		 * 
		 * @throws Exception		thrown when some errors occur
		 */
		@Override
		public void dealWithSessionException(ChannelHandlerContext context, SessionFailedException exception)
				throws Exception {
			PostKeyAgreementACSHandler.this.out.println("fail KA AcsCalculate!");
			
			context.writeAndFlush(new ErrorMessage(exception));
			fail(context, exception);
		}
		
	}
	
}
