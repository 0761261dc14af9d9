/*
 * Runs the server side of signature commissioning: verify a client's signature with an external
 * step, then store it. The waiting state takes a C2S message, sets the signature on a Verifier and
 * sends the precalculation out as a V2A message; the running state applies the A2V reply, checks
 * the outcome, stores the signature in sessionData and answers the client with an empty S2C. A
 * failed check becomes an ErrorMessage to the client; protocol and signature live across both
 * states until the session ends.
 */
package garvotec.netty.session.signature.cmmt;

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
import garvotec.protocol.SignatureVerification;
import garvotec.secret.Profile;
import garvotec.secret.Signature;

import io.netty.channel.ChannelHandlerContext;

import java.io.PrintStream;

public class SignatureCommissionServerHandler extends SessionHandler {

    protected SessionActor state0, state1;

    protected PrintStream out;
    protected Profile profile;
    protected Signature signature;
    /**
     * Receives the signature through put only after the Verifier's result is true.
     */
    protected SignatureServerDataInterface sessionData;

    /**
     * Created for each C2S and shared with state1; every succeed, fail and finalize path clears it
     * and sets it to null.
     */
    protected SignatureVerification.Verifier protocol;

    public SignatureCommissionServerHandler(Profile secret, SignatureServerDataInterface sessionData) {
        this(secret, sessionData, System.out);
    }

    public SignatureCommissionServerHandler(Profile secret, SignatureServerDataInterface sessionData, PrintStream out) {
        this.out = out;
        this.profile = secret;
        this.sessionData = sessionData;
        this.state0 = new SignatureCommissionServerActor0(this);
        this.state1 = new SignatureCommissionServerActor1(this);
        this.setInitState(state0);
        this.setState(state0);
    }

    @Override
    public void finalize(ChannelHandlerContext ctx) {
        // Cancels a promise left pending by an unfinished session, then wipes the Verifier; both
        // null checks allow for a handler that never got a C2S.
        if(this.promise != null) this.promise.cancel(true);
        this.promise = null;
        if(protocol != null) protocol.clear();
        protocol = null;
    }

    private class SignatureCommissionServerActor0 extends AcceptableSessionActor.WaitingState {
        public SignatureCommissionServerActor0(SessionHandler handler) {
            super(handler);
        }

        @Override
        public void fail(ChannelHandlerContext ctx, Throwable cause) {
            // The null check covers a failure raised before dealWithSessionMessage created
            // protocol.
            if (protocol != null) protocol.clear();
            protocol = null;
            super.fail(ctx, cause);
        }

        @Override
        public void succeed(ChannelHandlerContext ctx) {
            protocol.clear();
            protocol = null;
            super.succeed(ctx);
        }

        @Override
        public boolean acceptSessionMessage(SessionMessage msg) {
            return msg instanceof SignatureCommissionMessage.C2S;
        }

        @Override
        public void dealWithSessionMessage(ChannelHandlerContext ctx, SessionMessage msg) throws Exception {
            out.println("ready to do SC1 ServerPrecalculate...");
            // The server makes its own promise per session; finalize cancels it if the session is
            // cut short.
            promise = ctx.newPromise();
            protocol = new SignatureVerification.Verifier();
            protocol.setProfile(profile);

            // Kept in the field because state1 stores this same signature once the check passes.
            signature = ((SignatureCommissionMessage.C2S) msg).getSignature();
            protocol.setSignature(signature);

            // Unlike the status check, this precalculation takes no input from the message; the
            // Verifier already holds the signature.
            ProtocolCalculator calculator = protocol.new Precalculate();
            calculator.calculate();

            SessionMessage v2a = new SignatureVerificationMessage.V2A();
            v2a.getResult(calculator);
            // Wrapped as ExternalMessage, so its reply comes back through state1's
            // external-message hooks.
            ExternalMessage result = new ExternalMessage(v2a);

            // Switched before the write so the A2V reply finds the handler in state1.
            changeState(state1);
            out.println("finish SC1 ServerPrecalculate.");
            ctx.writeAndFlush(result);
        }
    }

    private class SignatureCommissionServerActor1 extends AcceptableSessionActor.RunningState {
        public SignatureCommissionServerActor1(SessionHandler handler) {
            super(handler);
        }

        @Override
        public void fail(ChannelHandlerContext ctx, Throwable cause) {
            protocol.clear();
            protocol = null;
            super.fail(ctx, cause);
        }

        @Override
        public void succeed(ChannelHandlerContext ctx) {
            protocol.clear();
            protocol = null;
            super.succeed(ctx);
        }

        @Override
        public boolean acceptExternalSessionMessage(SessionMessage msg) {
            return msg instanceof SignatureVerificationMessage.A2V;
        }

        @Override
        public void dealWithExternalSessionMessage(ChannelHandlerContext ctx, SessionMessage msg) throws Exception {
            out.println("ready to do SC1 ServerPostcalculate...");
            // Created from the same Verifier as the precalculation in state0.
            ProtocolCalculator calculator = protocol.new Postcalculate();
            msg.setInput(calculator);
            calculator.calculate();

            // A false result throws instead of replying; protocol is still set, so the fail
            // reached through dealWithSessionException can clear it.
            if (!protocol.getResult())
                throw new ProtocolException(new IntegrityCheckException("Sign"));

            SessionMessage s2c = new SignatureCommissionMessage.S2C();
            // Stored before succeed and before the reply, so an exception from put leaves the
            // client without an S2C and succeed uncalled.
            sessionData.put(signature);
            succeed(ctx);
            out.println("finish SC1 ServerPostcalculate.");
            ctx.writeAndFlush(s2c);
        }

        @Override
        public boolean acceptExternalErrorMessage(ErrorMessage exception) {
            boolean result = false;
            ReportableException rpexcp = exception.getException();
            if (rpexcp instanceof ProtocolException) {
                ProtocolException ex = (ProtocolException) rpexcp;
                // Only NoSuchIdentifierException from an external error is handled; the client's
                // running state also accepts this name.
                if (ex.getExceptionName().equals("NoSuchIdentifierException"))
                    result = true;
            }
            return result;
        }

        @Override
        public void dealWithExternalErrorMessage(ChannelHandlerContext ctx, ErrorMessage exception) throws Exception {
            out.println("fail SC1 ServerPostcalculate!");
            // Passes the received ErrorMessage on to the client unchanged, then fails with its
            // exception.
            ctx.writeAndFlush(exception);
            fail(ctx, (SessionFailedException) exception.getException());
        }

        @Override
        public boolean acceptSessionException(SessionFailedException exception) {
            boolean result = false;
            if (exception instanceof ProtocolException) {
                ProtocolException ex = (ProtocolException) exception;
                // Only this name is handled here; the client's running state accepts the same
                // name.
                if (ex.getExceptionName().equals("IntegrityCheckException"))
                    result = true;
            }
            return result;
        }

        @Override
        public void dealWithSessionException(ChannelHandlerContext ctx, SessionFailedException exception) throws Exception {
            out.println("fail SC1 ServerPostcalculate!");
            // The client receives the error before fail clears protocol.
            ctx.writeAndFlush(new ErrorMessage(exception));
            fail(ctx, exception);
        }
    }
}
