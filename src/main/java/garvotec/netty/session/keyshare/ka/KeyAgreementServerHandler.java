package garvotec.netty.session.keyshare.ka;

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
import garvotec.protocol.IntegrityCheckException;
import garvotec.protocol.KeyAgreement;
import garvotec.protocol.ProtocolCalculator;
import garvotec.protocol.TokenEngine;
import garvotec.secret.Profile;
import garvotec.secret.SessionKey;
import garvotec.secret.Token;

import io.netty.channel.ChannelHandlerContext;

import java.io.PrintStream;

/**
 * implements {@link SessionHandler} for key-agreement protocol, with {@code Server} role's
 * {@link KeyAgreementMessage}s&lt;{@code S2X}&gt;.
 * 
 * @see SessionHandler
 * @see KeyAgreement.Server
 * @see KeyAgreementMessage.S2A
 * @see KeyAgreementMessage.S2CWithToken
 * @see KeyAgreementMessage.S2C
 */
public class KeyAgreementServerHandler extends SessionHandler {
	
	/**
	 * Destination for progress lines; the two shorter constructors use System.out.
	 */
	protected PrintStream out;
	
	protected Profile profile;
	/**
	 * May be null, in which case no token is issued after the agreement.
	 */
	protected TokenEngine tokenEngine;
	
	protected SessionActor state0;
	protected SessionActor state1;
	
	protected KeyAgreement.Server protocol;
	
	/**
	 * Creates a new {@code KeyAgreementServerHandler} with given {@link Profile}.
	 * 
	 * @param profile			the {@link Profile} used during key-agreement protocol
	 */
	public KeyAgreementServerHandler(Profile profile) {
		this(profile, System.out);
	}
	
	/**
	 * Creates a new {@code KeyAgreementServerHandler} with given {@link Profile}, that output the
	 * protocol execution statue infos to the given {@link PrintStream}.
	 * 
	 * @param profile			the {@link Profile} used during key-agreement protocol
	 * @param stream			the {@code PrintStream} for protocol execution statue infos
	 */
	public KeyAgreementServerHandler(Profile profile, PrintStream stream) {
		this(profile, null, stream);
	}
	
	/**
	 * Creates a new {@code KeyAgreementServerHandler} with given {@link Profile}, additionally used
	 * {@link TokenEngine}, that output the protocol execution statue infos to the given
	 * {@link PrintStream}.
	 * 
	 * @param profile			the {@link Profile} used during key-agreement protocol
	 * @param tokenEngine		the {@link TokenEngine} used in token based mutual key-authentication
	 * 		phase
	 * @param out				the {@code PrintStream} for protocol execution statue infos
	 */
	public KeyAgreementServerHandler(Profile profile, TokenEngine tokenEngine, PrintStream out) {
		this.out = out;
		this.profile = profile;
		this.tokenEngine = tokenEngine;
		
		this.state0 = new KeyAgreementServerActor0(this);
		this.state1 = new KeyAgreementServerActor1(this);
		
		setInitState(this.state0);
		setState(this.state0);
	}
	
	
	@Override
	public void finalize(ChannelHandlerContext context) {
		// Cancels any pending promise and clears the protocol state, whether the session ended
		// normally or was abandoned.
		if (this.promise != null) this.promise.cancel(true);
		this.promise = null;
		
		if (this.protocol != null) this.protocol.clear();
		this.protocol = null;
	}
	
	
	public void setSessionKey(ChannelHandlerContext context, SessionKey key) {
		context.channel().attr(KeySharingContextKey.SESSIONKEY).set(key);
	}
	
	
	/**
	 * Waiting state of the server side: it accepts only a client's C2S message, runs the
	 * precalculation and then hands control to state1, which waits for the ACS reply.
	 */
	private class KeyAgreementServerActor0 extends AcceptableSessionActor.WaitingState {
		
		public KeyAgreementServerActor0(SessionHandler handler) {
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
			// The protocol is only set once a C2S message arrives, so a failure in this state
			// before that point has none to clear.
			if (KeyAgreementServerHandler.this.protocol != null) KeyAgreementServerHandler.this.protocol.clear();
			KeyAgreementServerHandler.this.protocol = null;
			
			super.fail(context, cause);
		}
		
		/**
		 * deals with the key-agreement {@code Server} side success.
		 * 
		 * @param context			the {@code ChannelHandlerContext} to use
		 */
		@Override
		public void succeed(ChannelHandlerContext context) {
			KeyAgreementServerHandler.this.protocol.clear();
			KeyAgreementServerHandler.this.protocol = null;
			
			super.succeed(context);
		}
		
		
		/**
		 * returns whether can accept the given {@link SessionMessage}.
		 * <p>
		 * this are actually accept {@link KeyAgreementMessage.C2S}.
		 * 
		 * @param message			the {@code SessionMessage} to accept
		 * 
		 * @return					{@code true} means can accept the given {@code SessionMessage},
		 * 		and {@code false} means can't
		 */
		@Override
		public boolean acceptSessionMessage(SessionMessage message) {
			return (message instanceof KeyAgreementMessage.C2S);
		}
		
		/**
		 * deals with the given {@link SessionMessage}, especially as a received key-agreement
		 * {@code Server} part's {@link Precalculate} input.
		 * 
		 * @param context			the {@code ChannelHandlerContext} to use
		 * @param message			the received {@code SessionMessage}
		 * 
		 * @throws Exception		thrown when some errors occur
		 */
		@Override
		public void dealWithSessionMessage(ChannelHandlerContext context, SessionMessage message) throws Exception {
			KeyAgreementServerHandler.this.out.println("ready to do KA ServerPrecalculate...");
			
			// A fresh promise and a fresh protocol object are made for every C2S message, so any
			// earlier promise or protocol left on the handler is replaced rather than reused.
			KeyAgreementServerHandler.this.promise = context.newPromise();
			KeyAgreementServerHandler.this.protocol = new KeyAgreement.Server();
			
			// The profile has to be set before the Precalculate calculator is made, because the
			// calculator belongs to this protocol instance and works from its state.
			KeyAgreementServerHandler.this.protocol.setProfile(KeyAgreementServerHandler.this.profile);
			
			ProtocolCalculator calculator = KeyAgreementServerHandler.this.protocol.new Precalculate();
			message.setInput(calculator);
			calculator.calculate();
			
			SessionMessage output = new KeyAgreementMessage.S2A();
			output.getResult(calculator);
			ExternalMessage external = new ExternalMessage(output);
			
			// The state changes before the S2A message is written, so an A2S reply arriving on the
			// channel already finds state1 ready to accept it.
			changeState(KeyAgreementServerHandler.this.state1);
			
			KeyAgreementServerHandler.this.out.println("finish KA ServerPrecalculate.");
			
			context.writeAndFlush(external);
		}
		
	}
	
	/**
	 * Running state of the server side: it waits for the ACS's A2S answer, or for an error that
	 * the ACS sends back in its place.
	 */
	private class KeyAgreementServerActor1 extends AcceptableSessionActor.RunningState {
		
		public KeyAgreementServerActor1(SessionHandler handler) {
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
			KeyAgreementServerHandler.this.protocol.clear();
			KeyAgreementServerHandler.this.protocol = null;
			
			super.fail(context, cause);
		}
		
		/**
		 * deals with the key-agreement {@code Server} side success.
		 * 
		 * @param context			the {@code ChannelHandlerContext} to use
		 */
		@Override
		public void succeed(ChannelHandlerContext context) {
			KeyAgreementServerHandler.this.protocol.clear();
			KeyAgreementServerHandler.this.protocol = null;
			
			super.succeed(context);
		}
		
		
		/**
		 * returns whether can accept the given {@link SessionMessage}.
		 * <p>
		 * this are actually accept {@link KeyAgreementMessage.A2S}.
		 * 
		 * @param message			the {@code SessionMessage} to accept
		 * 
		 * @return					{@code true} means can accept the given {@code SessionMessage},
		 * 		and {@code false} means can't
		 */
		@Override
		public boolean acceptExternalSessionMessage(SessionMessage message) {
			return (message instanceof KeyAgreementMessage.A2S);
		}
		
		/**
		 * deals with the given {@link SessionMessage}, especially as a received key-agreement
		 * {@code Server} part's {@link Postcalculate} input.
		 * 
		 * @param context			the {@code ChannelHandlerContext} to use
		 * @param message			the received {@code SessionMessage}
		 * 
		 * @throws Exception		thrown when some errors occur
		 */
		@Override
		public void dealWithExternalSessionMessage(ChannelHandlerContext context, SessionMessage message)
				throws Exception {
			KeyAgreementServerHandler.this.out.println("ready to do KA ServerPostcalculate...");
			
			// The Postcalculate calculator must come from the same protocol instance that ran the
			// precalculation, since it uses the state that step left behind.
			ProtocolCalculator calculator = KeyAgreementServerHandler.this.protocol.new Postcalculate();
			message.setInput(calculator);
			
			try {
				calculator.calculate();
			} catch (IntegrityCheckException exception) {
				// An integrity failure is wrapped in ProtocolException so that
				// acceptSessionException below picks it up and reports it to the peer.
				throw new ProtocolException(exception); // treats as a session failure
			}
			
			SessionMessage output;
			// A token is made only when a TokenEngine was given to the constructor; otherwise the
			// client gets a plain S2C with no token.
			if (KeyAgreementServerHandler.this.tokenEngine != null) {
				output = new KeyAgreementMessage.S2CWithToken();
				
				// The token is built from the session key, so it has to be made before succeed()
				// clears the protocol and the key with it.
				byte[] token = KeyAgreementServerHandler.this.tokenEngine.make(new Token(KeyAgreementServerHandler
						.this.protocol.getSessionKey()));
				((KeyAgreementMessage.S2CWithToken) output).setTK(token);
			} else output = new KeyAgreementMessage.S2C();
			output.getResult(calculator);
			
			// The session key is stored on the channel before succeed(), because succeed() clears
			// the protocol and sets the field to null.
			KeyAgreementServerHandler.this.setSessionKey(context,
					KeyAgreementServerHandler.this.protocol.getSessionKey());
			
			// The session is marked complete before the reply is written, so the handler has
			// already left the running state when S2C goes out.
			succeed(context);
			KeyAgreementServerHandler.this.out.println("finish KA ServerPostcalculate.");
			
			context.writeAndFlush(output);
		}
		
		
		/**
		 * returns whether can accept the given {@link ErrorMessage}.
		 * 
		 * @param message			the {@code ErrorMessage} to accept
		 * 
		 * @return					{@code true} means can accept the given {@code ErrorMessage},
		 * 		and {@code false} means can't
		 */
		@Override
		public boolean acceptExternalErrorMessage(ErrorMessage message) {
			ReportableException exception = message.getException();
			
			// Only the two failures the ACS reports are taken from the remote side, an integrity
			// check or an unknown identifier; any other error is left to other handlers.
			if (exception instanceof ProtocolException) return ((ProtocolException) exception)
					.getExceptionName().equals("IntegrityCheckException")
					|| ((ProtocolException) exception).getExceptionName().equals("NoSuchIdentifierException");
			else return false;
		}
		
		/**
		 * deals with the given external {@link ErrorMessage}, especially as a received
		 * {@link IntegrityCheckException} or {@link NoSuchIdentifierException}.
		 * 
		 * @param context			the {@code ChannelHandlerContext} to use
		 * @param message			the {@code ErrorMessage} from peer to deal with
		 * 
		 * @throws Exception		thrown when some errors occur
		 */
		@Override
		public void dealWithExternalErrorMessage(ChannelHandlerContext context, ErrorMessage message)
				throws Exception {
			KeyAgreementServerHandler.this.out.println("fail KA ServerPostcalculate!");
			
			// The ACS error is passed on unchanged to the client before this side fails, so both
			// peers end the session.
			context.writeAndFlush(message);
			fail(context, (SessionFailedException) message.getException());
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
			// Locally only an integrity failure is expected here, because the server's
			// Postcalculate never looks up identifiers.
			if (exception instanceof ProtocolException) return ((ProtocolException) exception)
					.getExceptionName().equals("IntegrityCheckException");
			else return false;
		}
		
		/**
		 * deals with the given {@link SessionFailedException}, especially as a thrown
		 * {@link IntegrityCheckException}.
		 * 
		 * @param context			the {@code ChannelHandlerContext} to use
		 * @param exception			the {@code SessionFailedException} to deal with
		 * 
		 * @throws Exception		thrown when some errors occur
		 */
		@Override
		public void dealWithSessionException(ChannelHandlerContext context, SessionFailedException exception)
				throws Exception {
			KeyAgreementServerHandler.this.out.println("fail KA ServerPostcalculate!");
			
			context.writeAndFlush(new ErrorMessage(exception));
			fail(context, exception);
		}
		
	}
	
}
