/*
 * Runs the server side of a status check on a signature across two states. In the first, a C2S
 * message from the client supplies the signature; its stored status is looked up in sessionData,
 * fed into a precalculation, and the result goes out as a V2A message wrapped as an
 * ExternalMessage. In the second, the A2V reply to that message drives a postcalculation whose
 * result returns to the client as S2C. The shared protocol object lives from the first message
 * until succeed, fail or finalize clears it.
 */
package garvotec.netty.session.signature.chk;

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
import garvotec.protocol.ProtocolCalculator;
import garvotec.protocol.SignatureStatusChecking;
import garvotec.secret.Profile;
import garvotec.secret.Signature;

import io.netty.channel.ChannelHandlerContext;

import java.io.PrintStream;

public class SignatureStatusCheckingServerHandler extends SessionHandler {

    /**
     * state0 waits for the client's C2S and state1 for the A2V reply; both are built once per
     * handler and reused for every session.
     */
    protected SessionActor state0, state1;

    protected PrintStream out;
    protected Profile profile;
    protected Signature signature;
    protected SignatureServerDataInterface sessionData;

    /**
     * Created in state0 for each C2S and shared with state1; every succeed, fail and finalize path
     * in this file clears it and sets it to null.
     */
    protected SignatureStatusChecking.Server protocol;

    public SignatureStatusCheckingServerHandler(Profile secret, SignatureServerDataInterface sessionData) {
        this(secret, sessionData, System.out);
    }

    public SignatureStatusCheckingServerHandler(Profile secret, SignatureServerDataInterface sessionData, PrintStream out) {
        this.out = out;
        this.profile = secret;
        this.sessionData = sessionData;
        this.state0 = new SignatureStatusCheckingServerActor0(this);
        this.state1 = new SignatureStatusCheckingServerActor1(this);
        this.setInitState(state0);
        this.setState(state0);
    }

    @Override
    public void finalize(ChannelHandlerContext ctx) {
        // Cancels a promise left pending by a session that never completed, then wipes the
        // protocol; both null checks cover a handler finalized before any C2S arrived.
        if(this.promise != null) this.promise.cancel(true);
        this.promise = null;
        if(protocol != null) protocol.clear();
        protocol = null;
    }

    private class SignatureStatusCheckingServerActor0 extends AcceptableSessionActor.WaitingState {
        public SignatureStatusCheckingServerActor0(SessionHandler handler) {
            super(handler);
        }

        @Override
        public void fail(ChannelHandlerContext ctx, Throwable cause) {
            // protocol exists only once dealWithSessionMessage has created it.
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
            return msg instanceof SignatureStatusCheckingMessage.C2S;
        }

        @Override
        public void dealWithSessionMessage(ChannelHandlerContext ctx, SessionMessage msg) throws Exception {
            out.println("ready to do SC2 ServerPrecalculate...");
            // The server has no caller-supplied promise, so it makes one per session; finalize
            // cancels it if the session is cut short.
            promise = ctx.newPromise();
            protocol = new SignatureStatusChecking.Server();
            protocol.setProfile(profile);

            signature = ((SignatureStatusCheckingMessage.C2S) msg).getSignature();

            // Looked up before any calculation, so an unknown signature stops the session before a
            // protocol step runs.
            byte status = sessionData.getStatus(signature);

            // -1 means the signature is unknown to the data store
            if (status == -1) {
                // The name must match the string tested in acceptSessionException, which admits
                // only this name; dealWithSessionException then reports it to the client and fails
                // the session.
                throw new ProtocolException("NoSuchSignatureException", "this signature is not in database: " + signature.toString());
            }

            SignatureStatusChecking.Server.Precalculate calculator = protocol.new Precalculate();
            // Inputs come from the C2S message first, then the status is added; calculate must run
            // only after both are set.
            msg.setInput(calculator);
            calculator.setSTATUS(status);
            calculator.calculate();

            // The precalculation result is carried by a V2A message and wrapped as
            // ExternalMessage; its reply is accepted in state1 through the external-message hooks.
            SessionMessage v2a = new SignatureVerificationMessage.V2A();
            v2a.getResult(calculator);
            ExternalMessage result = new ExternalMessage(v2a);

            // Switched before the write so the handler is already in state1 when the A2V reply
            // comes back.
            changeState(state1);
            out.println("finish SC2 ServerPrecalculate.");
            ctx.writeAndFlush(result);
        }

        @Override
        public boolean acceptSessionException(SessionFailedException exception) {
            boolean result = false;
            if (exception instanceof ProtocolException) {
                ProtocolException ex = (ProtocolException) exception;
                // Any other exception name returns false and is not handled by this state.
                if (ex.getExceptionName().equals("NoSuchSignatureException"))
                    result = true;
            }
            return result;
        }

        @Override
        public void dealWithSessionException(ChannelHandlerContext ctx, SessionFailedException exception) throws Exception {
            out.println("fail SC2 ServerPrecalculate!");
            // The client gets the error before the session is failed and its protocol cleared.
            ctx.writeAndFlush(new ErrorMessage(exception));
            fail(ctx, exception);
        }
    }

    private class SignatureStatusCheckingServerActor1 extends AcceptableSessionActor.RunningState {
        public SignatureStatusCheckingServerActor1(SessionHandler handler) {
            super(handler);
        }

        @Override
        public void fail(ChannelHandlerContext ctx, Throwable cause) {
            // protocol was created in state0 before the switch to this state, so no null check is
            // made here.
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
            out.println("ready to do SC2 ServerPostcalculate...");
            // Built from the same protocol instance as the precalculation in state0, so that
            // instance must not have been cleared in between.
            ProtocolCalculator calculator = protocol.new Postcalculate();
            msg.setInput(calculator);
            calculator.calculate();

            SessionMessage s2c = new SignatureStatusCheckingMessage.S2C();
            // succeed clears protocol, so the reply is filled from the calculator before it.
            s2c.getResult(calculator);
            succeed(ctx);
            out.println("finish SC2 ServerPostcalculate.");
            ctx.writeAndFlush(s2c);
        }

        @Override
        public boolean acceptExternalErrorMessage(ErrorMessage exception) {
            boolean result = false;
            ReportableException rpexcp = exception.getException();
            if (rpexcp instanceof ProtocolException) {
                ProtocolException ex = (ProtocolException) rpexcp;
                // Only NoSuchIdentifierException reported in an external error is handled; any
                // other name yields false.
                if (ex.getExceptionName().equals("NoSuchIdentifierException"))
                    result = true;
            }
            return result;
        }

        @Override
        public void dealWithExternalErrorMessage(ChannelHandlerContext ctx, ErrorMessage exception) throws Exception {
            out.println("fail SC2 ServerPostcalculate!");
            // Forwards the received ErrorMessage unchanged on this channel before failing; the
            // accept check admits only ProtocolException, which the cast below relies on.
            ctx.writeAndFlush(exception);
            fail(ctx, (SessionFailedException) exception.getException());
        }
    }
}
