/*
 * Client side of a two-step certificate exchange, run as a small state machine on the session
 * handler. It starts in state0, which waits for a TLZCertificateRequest, keeps the caller's
 * promise, sends an empty C2S message and moves to state1. State1 waits for the S2C reply and
 * rebuilds the Signature from it. It then marks the session done and passes a
 * TLZCertificateResponse holding that certificate to the next inbound handler. Progress lines go
 * to the given stream, System.out by default.
 */
package garvotec.netty.session.tlz.cert;

import garvotec.netty.codec.SessionMessage;
import garvotec.netty.session.AcceptableSessionActor;
import garvotec.netty.session.SessionActor;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.SessionRequest;
import garvotec.secret.Signature;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.io.PrintStream;

/**从TLZ获取证书的客户端
 */
public class TLZCertificateClientHandler 
	extends SessionHandler {
	protected PrintStream out;
	protected SessionActor state0;
	protected SessionActor state1;
	
	public TLZCertificateClientHandler() {
		this(System.out);
	}
	
	public TLZCertificateClientHandler(PrintStream out) {
		this.out = out;
		this.state0 = new TLZCertificateClientActor0(this);
		this.state1 = new TLZCertificateClientActor1(this);
		// Both the initial and the current state are state0, so the handler starts out waiting for
		// a request and not for a reply.
		this.setInitState(state0);
		this.setState(state0);
	}

	@Override
	public void finalize(ChannelHandlerContext ctx) {
		// Cancels any promise still held from the request, then drops the reference so a repeated
		// call finds null and does nothing.
		if(this.promise != null) this.promise.cancel(true);
		this.promise = null;
	}
	
	/**等待触发TLZ交换阶段的状态*/
	private class TLZCertificateClientActor0 
		extends AcceptableSessionActor.WaitingState {

		public TLZCertificateClientActor0(SessionHandler host) {
			super(host);
		}
		
		@Override
		public boolean acceptSessionRequest(SessionRequest request) {
			return request instanceof TLZCertificateRequest;
		}

		@Override
		public void dealWithSessionRequest(ChannelHandlerContext ctx,
				SessionRequest request, ChannelPromise promise)
				throws Exception {
			out.println("ready to do TLZCertificate...");
			// Kept on the outer handler, not in the actor, so that finalize can cancel it later.
			TLZCertificateClientHandler.this.promise = promise;
			TLZCertificateMessage.C2S message = 
					new TLZCertificateMessage.C2S();//C2S为空消息
			// The state changes before the write, so the handler is already in state1 when the S2C
			// reply is read.
			this.changeState(state1);//准备等待S2C
			out.println("wait for Server...");
			ctx.writeAndFlush(message);
		}
		
		
	}
	
	/**等待S2C的状态*/
	private class TLZCertificateClientActor1 
		extends AcceptableSessionActor.RunningState {

		public TLZCertificateClientActor1(SessionHandler host) {
			super(host);
		}
		
		@Override
		public boolean acceptSessionMessage(SessionMessage message) {
			return message instanceof TLZCertificateMessage.S2C;
		}

		@Override
		public void dealWithSessionMessage(ChannelHandlerContext ctx,
				SessionMessage message) throws Exception {
			Signature certificate = 
					((TLZCertificateMessage.S2C)message).getSignature();
			TLZCertificateResponse response = 
					new TLZCertificateResponse(certificate);//保存证书的响应消息
			succeed(ctx);
			out.println("finish TLZCertificate.");
			// Passes the response, not the raw S2C message, to the next inbound handler.
			ctx.fireChannelRead(response);
		}
	}
	
}
