/*
 * Client side of the temporary profile exchange, driven by two actors in turn. The first waits for
 * a local ProfileAnonymizationTemporaryRequest, keeps its promise and profile manager, sends the
 * primitive identifier to the server in a C2A message and switches to the second actor. The second
 * accepts the server's A2C reply and builds a TemporaryProfile from the same identifier plus the
 * received temporary sequence and key. It stores that profile in the manager and fires a
 * ProfileAnonymizationTemporaryResponse up the pipeline. The profile field carries the manager
 * from the first step to the second, so the second actor depends on the first having run.
 */
package garvotec.netty.session.enhanced.pa;

import garvotec.netty.codec.SessionMessage;
import garvotec.netty.session.AcceptableSessionActor;
import garvotec.netty.session.SessionActor;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.SessionRequest;
import garvotec.secret.EnhancedProfileManager;
import garvotec.secret.TemporaryProfile;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.io.PrintStream;

/**
 * the protocol which aims to create an {@link TemporaryProfile} in the client (end).
 */
@Deprecated
public class ProfileAnonymizationTemporaryClientHandler extends SessionHandler {

    protected PrintStream out;

    protected SessionActor state0;
    protected SessionActor state1;

    /**
     * Set by the first actor and read by the second; null until a request has been handled.
     */
    protected EnhancedProfileManager profile;

    public ProfileAnonymizationTemporaryClientHandler() {
        this(System.out);
    }

    public ProfileAnonymizationTemporaryClientHandler(PrintStream out) {
        this.out = out;

        state0 = new ProfileAnonymizationClientActor0(this);
        state1 = new ProfileAnonymizationClientActor1(this);

        setInitState(state0);
        setState(state0);
    }

    @Override
    public void finalize(ChannelHandlerContext ctx) {
        // Cancels a request promise that was never completed, then clears the field.
        if(promise != null) promise.cancel(true);
        promise = null;
    }

    private class ProfileAnonymizationClientActor0 extends AcceptableSessionActor.WaitingState {
        public ProfileAnonymizationClientActor0(SessionHandler handler) {
            super(handler);
        }

        @Override
        public boolean acceptSessionRequest(SessionRequest request) {
            return request instanceof ProfileAnonymizationTemporaryRequest;
        }

        @Override
        public void dealWithSessionRequest(ChannelHandlerContext ctx, SessionRequest request, ChannelPromise promise1) throws Exception {
            out.println("ready to do ProfileAnonymization...");
            // The caller's promise is kept in the shared field, where finalize can cancel it if
            // the exchange does not finish.
            promise = promise1;

            ProfileAnonymizationTemporaryRequest r = (ProfileAnonymizationTemporaryRequest) request;
            profile = r.getClientProfile();

            // send the first message and wait for response
            ProfileAnonymizationTemporaryMessage.C2A message0 = new ProfileAnonymizationTemporaryMessage.C2A();
            // Only the primitive profile's identifier travels; setID passes it through chkLen with
            // Profile.ID_LENGTH.
            message0.setID(profile.getPrimitiveProfile().getIdentifier());

            // The state switches before the message is written, so the server's A2C reply is
            // matched against the second actor's acceptSessionMessage.
            changeState(state1);
            out.println("wait for ACS...");
            ctx.writeAndFlush(message0);
        }
    }

    private class ProfileAnonymizationClientActor1 extends AcceptableSessionActor.RunningState {
        public ProfileAnonymizationClientActor1(SessionHandler handler) {
            super(handler);
        }

        @Override
        public boolean acceptSessionMessage(SessionMessage message) {
            // Only the temporary A2C reply is accepted in this state.
            return message instanceof ProfileAnonymizationTemporaryMessage.A2C;
        }

        @Override
        public void dealWithSessionMessage(ChannelHandlerContext ctx, SessionMessage sessionMessage) throws Exception {

            ProfileAnonymizationTemporaryMessage.A2C message = (ProfileAnonymizationTemporaryMessage.A2C) sessionMessage;
            // The identifier comes from the locally held profile, not from the reply, which
            // carries only TS and TK.
            TemporaryProfile temporaryProfile = new TemporaryProfile(
                    profile.getPrimitiveProfile().getIdentifier(),
                    message.getTS(),
                    message.getTK());
            profile.putTemporaryProfile(temporaryProfile);

            // success
            ProfileAnonymizationTemporaryResponse response = new ProfileAnonymizationTemporaryResponse();

            succeed(ctx);

            out.println("finish ProfileAnonymization.");
            // The response is passed to later inbound handlers rather than written to the channel.
            ctx.fireChannelRead(response);
        }
    }
}
