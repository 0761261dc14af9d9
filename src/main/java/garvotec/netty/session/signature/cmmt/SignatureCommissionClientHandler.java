/*
 * Runs the client side of signature commissioning in two states. A SignatureCommissionRequest in
 * the waiting state becomes a C2S message carrying the signature and is sent to the server; the
 * running state then ends the session on an S2C reply or on either of two named error messages.
 * The caller's promise is held on the handler from the request until finalize clears it.
 */
package garvotec.netty.session.signature.cmmt;

import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.codec.ReportableException;
import garvotec.netty.codec.SessionMessage;
import garvotec.netty.session.AcceptableSessionActor;
import garvotec.netty.session.ProtocolException;
import garvotec.netty.session.SessionActor;
import garvotec.netty.session.SessionFailedException;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.SessionRequest;
import garvotec.secret.Signature;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.io.PrintStream;

public class SignatureCommissionClientHandler extends SessionHandler {
    /**
     * state0 sends the request and state1 waits for the server's answer.
     */
    protected SessionActor state0, state1;

    protected PrintStream out;

    public SignatureCommissionClientHandler() {
        this(System.out);
    }

    public SignatureCommissionClientHandler(PrintStream out) {
        this.out = out;
        this.state0 = new SignatureVerificationClientActor0(this);
        this.state1 = new SignatureVerificationClientActor1(this);
        this.setInitState(state0);
        this.setState(state0);
    }

    @Override
    public void finalize(ChannelHandlerContext ctx) {
        // Cancels the caller's promise if it is still held; the client keeps no other per-session
        // state to wipe.
        if(this.promise != null) this.promise.cancel(true);
        this.promise = null;
    }

    private class SignatureVerificationClientActor0 extends AcceptableSessionActor.WaitingState {
        public SignatureVerificationClientActor0(SessionHandler handler) {
            super(handler);
        }

        @Override
        public boolean acceptSessionRequest(SessionRequest request) {
            return request instanceof SignatureCommissionRequest;
        }

        @Override
        public void dealWithSessionRequest(ChannelHandlerContext ctx, SessionRequest request, ChannelPromise promise) throws Exception {
            out.println("ready to do SC1 ClientPrecalculate...");
            // Stored on the outer handler rather than on this actor, so finalize can reach and
            // cancel it.
            SignatureCommissionClientHandler.this.promise = promise;

            Signature signature = ((SignatureCommissionRequest) request).getSignature();
            SignatureCommissionMessage.C2S c2s = new SignatureCommissionMessage.C2S();
            // setSignature copies all five parts of the signature into the message, each one
            // length-checked.
            c2s.setSignature(signature);

            // Switched before the write so the S2C reply finds the handler already in state1.
            changeState(state1);
            out.println("finish SC1 ClientPrecalculate.");
            ctx.writeAndFlush(c2s);
        }
    }

    private class SignatureVerificationClientActor1 extends AcceptableSessionActor.RunningState {
        public SignatureVerificationClientActor1(SessionHandler handler) {
            super(handler);
        }

        @Override
        public boolean acceptSessionMessage(SessionMessage msg) {
            return msg instanceof SignatureCommissionMessage.S2C;
        }

        @Override
        public void dealWithSessionMessage(ChannelHandlerContext ctx, SessionMessage msg) throws Exception {
            out.println("ready to do SC1 ClientPostcalculate...");
            // S2C carries no fields, so its arrival alone marks the commission as accepted;
            // nothing is calculated here despite the log line.
            succeed(ctx);
            out.println("finish SC1 ClientPostcalculate.");

        }

        @Override
        public boolean acceptErrorMessage(ErrorMessage exception) {
            boolean result = false;
            ReportableException rpexcp = exception.getException();
            if (rpexcp instanceof ProtocolException) {
                ProtocolException ex = (ProtocolException) rpexcp;
                // These are the two names the commission server reports in its running state: a
                // failed signature check and a forwarded missing identifier.
                if (ex.getExceptionName().equals("IntegrityCheckException")
                        || ex.getExceptionName().equals("NoSuchIdentifierException"))
                    result = true;
            }
            return result;
        }

        @Override
        public void dealWithErrorMessage(ChannelHandlerContext ctx, ErrorMessage exception) throws Exception {
            out.println("fail SC1 ClientPostcalculate!");
            // Nothing is written back to the server; the session just fails with its exception,
            // which the accept check guarantees is a ProtocolException.
            fail(ctx, (SessionFailedException) exception.getException());
        }
    }
}
