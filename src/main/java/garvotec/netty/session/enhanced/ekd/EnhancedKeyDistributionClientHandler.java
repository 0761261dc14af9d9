/*
 * Runs the client side of one enhanced key distribution exchange as a two-state session. The
 * waiting state accepts an EnhancedKeyDistributionRequest, pops a temporary profile from the
 * request's profile manager, runs Precalculate and sends the result as a C2S message. The running
 * state then accepts an S2C or S2CWithToken reply, runs Postcalculate on it, stores the new
 * profile and fires an EnhancedKeyDistributionResponse up the pipeline. Both states share the
 * outer fields protocol, profile and tpf, and each fail override puts a still-held temporary
 * profile back into the manager.
 */
package garvotec.netty.session.enhanced.ekd;

import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.codec.ReportableException;
import garvotec.netty.codec.SessionMessage;
import garvotec.netty.session.AcceptableSessionActor;
import garvotec.netty.session.ProtocolException;
import garvotec.netty.session.SessionActor;
import garvotec.netty.session.SessionFailedException;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.SessionRequest;
import garvotec.protocol.EnhancedKeyDistribution;
import garvotec.protocol.IntegrityCheckException;
import garvotec.protocol.ProtocolCalculator;
import garvotec.secret.EnhancedProfileManager;
import garvotec.secret.TemporaryProfile;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.io.PrintStream;

public class EnhancedKeyDistributionClientHandler extends SessionHandler {
    /**
     * Progress messages are printed here; the no-argument constructor uses System.out.
     */
    protected PrintStream out;

    protected SessionActor state0;
    protected SessionActor state1;

    protected EnhancedProfileManager profile;
    protected EnhancedKeyDistribution.Client protocol;

    /**
     * The temporary profile popped at the start of an exchange is kept so a failed exchange can
     * return it with putTemporaryProfile; the running state's succeed drops it because
     * Postcalculate produced its replacement.
     */
    private TemporaryProfile tpf;

    public EnhancedKeyDistributionClientHandler() {
        this(System.out);
    }

    public EnhancedKeyDistributionClientHandler(PrintStream out) {
        super();

        this.out = out;

        state0 = new EnhancedKeyDistributionClientActor0(this);
        state1 = new EnhancedKeyDistributionClientActor1(this);
        setInitState(state0);
        setState(state0);
    }

    @Override
    public void finalize(ChannelHandlerContext ctx) {
        if (promise != null) {
            promise.cancel(true);
        }
        promise = null;
        if (protocol != null) {
            protocol.clear();
        }
        protocol = null;
    }

    private class EnhancedKeyDistributionClientActor0 extends AcceptableSessionActor.WaitingState {

        public EnhancedKeyDistributionClientActor0(SessionHandler handler) {
            super(handler);
        }

        @Override
        public void fail(ChannelHandlerContext ctx, Throwable e) {
            // protocol is created only inside dealWithSessionRequest, so it can still be null if
            // this state fails first.
            if (protocol != null) protocol.clear();
            protocol = null;
            if (tpf != null) {
                profile.putTemporaryProfile(tpf);
            }
            profile = null;
            super.fail(ctx, e);
        }

        @Override
        public void succeed(ChannelHandlerContext ctx) {
            protocol.clear();
            protocol = null;
            profile = null;
            super.succeed(ctx);
        }

        @Override
        public boolean acceptSessionRequest(SessionRequest request) {
            return request instanceof EnhancedKeyDistributionRequest;
        }

        @Override
        public void dealWithSessionRequest(ChannelHandlerContext ctx, SessionRequest request, ChannelPromise promise) throws Exception {
            out.println("ready to do EKD ClientPrecalculate...");
            // The promise is stored on the outer handler so finalize can cancel it.
            EnhancedKeyDistributionClientHandler.this.promise = promise;

            protocol = new EnhancedKeyDistribution.Client();
            profile = ((EnhancedKeyDistributionRequest)request).getClientProfile();
            // The popped profile is kept in tpf before any calculation runs, so the fail overrides
            // can hand it back to the manager.
            protocol.setProfile(tpf = profile.popTemporaryProfile());

            ProtocolCalculator calculator = protocol.new Precalculate();
            calculator.calculate();

            SessionMessage msg = new EnhancedKeyDistributionMessage.C2S();
            msg.getResult(calculator);

            // The state changes before the message is written, so the reply is handled by the
            // running state.
            changeState(state1);
            out.println("finish EKD ClientPrecalculate.");
            ctx.writeAndFlush(msg);
        }
    }

    private class EnhancedKeyDistributionClientActor1 extends AcceptableSessionActor.RunningState {
        public EnhancedKeyDistributionClientActor1(SessionHandler handler) {
            super(handler);
        }

        @Override
        public void fail(ChannelHandlerContext ctx, Throwable e) {
            protocol.clear();
            protocol = null;
            if (tpf != null) {
                profile.putTemporaryProfile(tpf);
            }
            profile = null;
            super.fail(ctx, e);
        }

        @Override
        public void succeed(ChannelHandlerContext ctx) {
            protocol.clear();
            protocol = null;
            profile = null;
            tpf = null;	// consumed, and superseded by the new profile
            super.succeed(ctx);
        }

        @Override
        public boolean acceptSessionMessage(SessionMessage msg) {
            return msg instanceof EnhancedKeyDistributionMessage.S2C
                    || msg instanceof EnhancedKeyDistributionMessage.S2CWithToken;
        }

        @Override
        public void dealWithSessionMessage(ChannelHandlerContext ctx, SessionMessage msg) throws Exception {
            out.println("ready to do EKD ClientPostcalculate...");

            EnhancedKeyDistribution.Client.Postcalculate postcalculate = protocol.new Postcalculate();
            // The reply's fields become the Postcalculate inputs; an IntegrityCheckException is
            // rethrown wrapped in a ProtocolException, the type acceptSessionException inspects.
            msg.setInput(postcalculate);
            try {
                postcalculate.calculate();
            } catch (IntegrityCheckException e) {
                throw new ProtocolException(e);
            }

            profile.putTemporaryProfile(postcalculate.getNewProfile());

            // The session key is read before succeed, because succeed clears and nulls protocol.
            EnhancedKeyDistributionResponse response = new EnhancedKeyDistributionResponse();
            response.setSessionKey(protocol.getSessionKey());
            // A plain S2C reply leaves the response's token null.
            if (msg instanceof EnhancedKeyDistributionMessage.S2CWithToken) {
                response.setToken(((EnhancedKeyDistributionMessage.S2CWithToken) msg).getTK());
            }

            succeed(ctx);
            out.println("finish EKD ClientPostcalculate.");
            ctx.fireChannelRead(response);
        }

        @Override
        public boolean acceptErrorMessage(ErrorMessage msg) {
            ReportableException e = msg.getException();
            if (e instanceof ProtocolException) {
                return ((ProtocolException) e).getLocalizedMessage().contains("IntegrityCheckException")
                        || ((ProtocolException) e).getLocalizedMessage().contains("NoSuchIdentifierException");
            }
            return false;
        }

        @Override
        public void dealWithErrorMessage(ChannelHandlerContext ctx, ErrorMessage msg) throws Exception {
            out.println("fail EKD ClientPostcalculate!");
            fail(ctx, (SessionFailedException) msg.getException());
        }

        @Override
        public boolean acceptSessionException(SessionFailedException e) {
            if (e instanceof ProtocolException) {
                return ((ProtocolException) e).getExceptionName().equals("IntegrityCheckException");
            }
            return false;
        }

        @Override
        public void dealWithSessionException(ChannelHandlerContext ctx, SessionFailedException e) throws Exception {
            out.println("fail EKD ClientPostcalculate!");
            fail(ctx, e);
        }
    }

}
