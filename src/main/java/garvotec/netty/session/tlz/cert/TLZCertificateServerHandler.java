/*
 * Server side of the certificate exchange, holding one certificate given at construction. Its
 * single state waits for a C2S message, builds an S2C from the certificate, marks the session done
 * and writes the reply. A new promise from the context is kept on the handler so that finalize can
 * cancel it.
 */
package garvotec.netty.session.tlz.cert;

import garvotec.netty.codec.SessionMessage;
import garvotec.netty.session.AcceptableSessionActor;
import garvotec.netty.session.SessionActor;
import garvotec.netty.session.SessionHandler;
import garvotec.secret.Signature;

import io.netty.channel.ChannelHandlerContext;

import java.io.PrintStream;

/**向请求方下发TLZ证书的处理器
 */
public class TLZCertificateServerHandler
	extends SessionHandler {
	protected PrintStream out;
	protected Signature certificate;
	protected SessionActor state0;
	
	public TLZCertificateServerHandler(Signature certificate) {
		this(certificate, System.out);
	}
	
	public TLZCertificateServerHandler(Signature certificate, 
			PrintStream out) {
		this.out = out;
		this.certificate = certificate;
		this.state0 = new TLZCertificateServerActor(this);
		this.setInitState(state0);
		// The handler starts in its only state; no other state is defined here.
		this.setState(state0);
	}

	@Override
	public void finalize(ChannelHandlerContext ctx) {
		if(this.promise != null) this.promise.cancel(true);
		this.promise = null;
	}
	
	/**等待C2S的状态*/
	private class TLZCertificateServerActor 
		extends AcceptableSessionActor.WaitingState {

		public TLZCertificateServerActor(SessionHandler host) {
			super(host);
		}
		
		@Override
		public boolean acceptSessionMessage(SessionMessage message) {
			return message instanceof TLZCertificateMessage.C2S;
		}

		@Override
		public void dealWithSessionMessage(ChannelHandlerContext ctx,
				SessionMessage message) throws Exception {
			out.println("ready to do TLZCertificate...");
			TLZCertificateServerHandler.this.promise = ctx.newPromise();
			TLZCertificateMessage.S2C S2Cmessage = 
					new TLZCertificateMessage.S2C();
			// Every C2S is answered with a new S2C built from the same stored certificate.
			S2Cmessage.setSignature(certificate);
			succeed(ctx);
			out.println("finish TLZCertificate.");
			// succeed runs before the write, so the reply goes out after the session is already
			// marked done.
			ctx.writeAndFlush(S2Cmessage);
		}
	}
	
}
