package garvotec.netty.session.keyshare.kd;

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
import garvotec.protocol.KeyDistribution;
import garvotec.protocol.ProtocolCalculator;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.io.PrintStream;

/**
 * implements {@link SessionHandler} for key-distribution protocol, with {@code Client} role's
 * {@link KeyDistributionRequest}s, {@link KeyDistributionResponse}s and
 * {@link KeyDistributionMessage}s&lt;{@code C2X}, {@code X2C}&gt;.
 * 
 * @see SessionHandler
 * @see KeyDistribution.Client
 * @see KeyDistributionRequest
 * @see KeyDistributionResponse
 * @see KeyDistributionMessage.C2S
 * @see KeyDistributionMessage.S2C
 */
public class KeyDistributionClientHandler extends SessionHandler {
	
	protected PrintStream out;
	
	protected SessionActor state0;
	protected SessionActor state1;
	
	protected KeyDistribution.Client protocol;
	
	/**
	 * Creates a new {@code KeyDistributionClientHandler}.
	 */
	public KeyDistributionClientHandler() {
		this(System.out);
	}
	
	/**
	 * Creates a new {@code KeyDistributionClientHandler}, that output the protocol execution statue
	 * infos to the given {@link PrintStream}.
	 * 
	 * @param out				the {@code PrintStream} for protocol execution statue infos
	 */
	public KeyDistributionClientHandler(PrintStream out) {
		this.out = out;
		
		this.state0 = new KeyDistributionClientActor0(this);
		this.state1 = new KeyDistributionClientActor1(this);
		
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
	
	
	private class KeyDistributionClientActor0 extends AcceptableSessionActor.WaitingState {
		
		public KeyDistributionClientActor0(SessionHandler handler) {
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
			// The protocol is set only in dealWithSessionRequest, so a failure that comes before
			// it has none to clear.
			if (KeyDistributionClientHandler.this.protocol != null) KeyDistributionClientHandler.this.protocol.clear();
			KeyDistributionClientHandler.this.protocol = null;
			
			super.fail(context, cause);
		}
		
		/**
		 * deals with the key-distribution {@code Client} side success.
		 * 
		 * @param context			the {@code ChannelHandlerContext} to use
		 */
		@Override
		public void succeed(ChannelHandlerContext context) {
			KeyDistributionClientHandler.this.protocol.clear();
			KeyDistributionClientHandler.this.protocol = null;
			
			super.succeed(context);
		}
		
		
		/**
		 * returns whether can accept the given {@link SessionRequest}.
		 * <p>
		 * this are actually accept {@link KeyDistributionRequest}s.
		 * 
		 * @param request			the {@code SessionRequest} to accept
		 * 
		 * @return					{@code true} means can accept the given {@code SessionRequest},
		 * 		and {@code false} means can't
		 */
		@Override
		public boolean acceptSessionRequest(SessionRequest request) {
			return (request instanceof KeyDistributionRequest);
		}
		
		/**
		 * deals with the given {@link SessionRequest}, especially as a received key-distribution
		 * {@code Client} part's {@link Precalculate} input.
		 * 
		 * @param context			the {@code ChannelHandlerContext} to use
		 * @param request			the received {@code SessionRequest}
		 * 
		 * @throws Exception		thrown when some errors occur
		 */
		@Override
		public void dealWithSessionRequest(ChannelHandlerContext context, SessionRequest request,
				ChannelPromise promise) throws Exception {
			KeyDistributionClientHandler.this.out.println("ready to do KD ClientPrecalculate...");
			
			// The request's own promise is kept, so whoever made the request can watch the session
			// finish.
			KeyDistributionClientHandler.this.promise = promise;
			KeyDistributionClientHandler.this.protocol = new KeyDistribution.Client();
			
			KeyDistributionClientHandler.this.protocol.setProfile(((KeyDistributionRequest) request)
					.getClientProfile());
			
			ProtocolCalculator calculator = KeyDistributionClientHandler.this.protocol.new Precalculate();
			// No input is set before this calculation, because precalculation works from the
			// client profile alone.
			calculator.calculate();
			
			SessionMessage output = new KeyDistributionMessage.C2S();
			output.getResult(calculator);
			
			// The state changes before the C2S message is written, so a quick S2C reply is
			// accepted by state1.
			changeState(KeyDistributionClientHandler.this.state1);
			
			KeyDistributionClientHandler.this.out.println("finish KD ClientPrecalculate.");
			
			context.writeAndFlush(output);
		}
		
	}
	
	private class KeyDistributionClientActor1 extends AcceptableSessionActor.RunningState {
		
		public KeyDistributionClientActor1(SessionHandler handler) {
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
			KeyDistributionClientHandler.this.protocol.clear();
			KeyDistributionClientHandler.this.protocol = null;
			
			super.fail(context, cause);
		}
		
		/**
		 * deals with the key-distribution {@code Client} side success.
		 * 
		 * @param context			the {@code ChannelHandlerContext} to use
		 */
		@Override
		public void succeed(ChannelHandlerContext context) {
			KeyDistributionClientHandler.this.protocol.clear();
			KeyDistributionClientHandler.this.protocol = null;
			
			super.succeed(context);
		}
		
		
		/**
		 * returns whether can accept the given {@link SessionMessage}.
		 * <p>
		 * this are actually accept {@link KeyDistributionMessage.S2C}s and
		 * {@link KeyDistributionMessage.S2CWithToken}s.
		 * 
		 * @param message			the {@code SessionMessage} to accept
		 * 
		 * @return					{@code true} means can accept the given {@code SessionMessage},
		 * 		and {@code false} means can't
		 */
		@Override
		public boolean acceptSessionMessage(SessionMessage message) {
			// Both reply forms are accepted, since the server sends a token only when it has a
			// TokenEngine.
			return (message instanceof KeyDistributionMessage.S2C)
					|| (message instanceof KeyDistributionMessage.S2CWithToken);
		}
		
		/**
		 * deals with the given {@link SessionMessage}, especially as a received key-distribution
		 * {@code Client} part's {@link Postcalculate} input.
		 * 
		 * @param context			the {@code ChannelHandlerContext} to use
		 * @param message			the received {@code SessionMessage}
		 * 
		 * @throws Exception		thrown when some errors occur
		 */
		@Override
		public void dealWithSessionMessage(ChannelHandlerContext context, SessionMessage message) throws Exception {
			KeyDistributionClientHandler.this.out.println("ready to do KD ClientPostcalculate...");
			
			// Uses the protocol instance made in state0; postcalculation depends on its
			// precalculated state.
			ProtocolCalculator calculator = KeyDistributionClientHandler.this.protocol.new Postcalculate();
			message.setInput(calculator);
			
			try {
				calculator.calculate();
			} catch (IntegrityCheckException exception) {
				throw new ProtocolException(exception); // treats as a session failure
			}
			
			KeyDistributionResponse response = new KeyDistributionResponse();
			// The key and token are read before succeed(), which clears the protocol.
			response.setSessionKey(KeyDistributionClientHandler.this.protocol.getSessionKey());
			if (message instanceof KeyDistributionMessage.S2CWithToken) response.setToken(
					((KeyDistributionMessage.S2CWithToken) message).getTK());
			
			succeed(context);
			KeyDistributionClientHandler.this.out.println("finish KD ClientPostcalculate.");
			
			// The response goes up the inbound pipeline to the application and is not sent to the
			// peer.
			context.fireChannelRead(response);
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
		public boolean acceptErrorMessage(ErrorMessage message) {
			ReportableException exception = message.getException();
			
			// The same set of remote failures the server forwards: an integrity check or an
			// unknown identifier reported by the ACS.
			if (exception instanceof ProtocolException) return ((ProtocolException) exception)
					.getExceptionName().equals("IntegrityCheckException")
					|| ((ProtocolException) exception).getExceptionName().equals("NoSuchIdentifierException");
			else return false;
		}
		
		/**
		 * deals with the given {@link ErrorMessage}, especially as a received
		 * {@link IntegrityCheckException} or {@link NoSuchIdentifierException}.
		 * 
		 * @param context			the {@code ChannelHandlerContext} to use
		 * @param message			the {@code ErrorMessage} from peer to deal with
		 * 
		 * @throws Exception		thrown when some errors occur
		 */
		@Override
		public void dealWithErrorMessage(ChannelHandlerContext context, ErrorMessage message) throws Exception {
			KeyDistributionClientHandler.this.out.println("fail KD ClientPostcalculate!");
			
			// Unlike the server, the client does not send the error back out, because it is the
			// end of the relay.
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
			// Only the local integrity failure from Postcalculate is handled here.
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
			KeyDistributionClientHandler.this.out.println("fail KD ClientPostcalculate!");
			
			// Nothing is sent to the server on a local integrity failure; the session just fails
			// on this side.
			fail(context, exception);
		}
		
	}
	
}
