/*
 * Client side of the emergency profile exchange, driven by two actors in turn. The first waits for
 * a local ProfileAnonymizationEmergencyRequest, keeps its promise and profile manager, sends the
 * primitive identifier to the server in a C2A message and switches to the second actor. The second
 * accepts the server's A2C reply and builds an EmergencyProfile from the same identifier plus the
 * received emergency identifier and key. It stores that profile in the manager and fires a
 * ProfileAnonymizationEmergencyResponse up the pipeline. The profile field carries the manager
 * from the first step to the second, so the second actor depends on the first having run.
 */
package garvotec.netty.session.enhanced.pa;

import garvotec.netty.codec.SessionMessage;
import garvotec.netty.session.AcceptableSessionActor;
import garvotec.netty.session.SessionActor;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.SessionRequest;
import garvotec.secret.EmergencyProfile;
import garvotec.secret.EnhancedProfileManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.io.PrintStream;

/**
 * the protocol which aims to create an {@link EmergencyProfile} in the client (end).
 */
@Deprecated
public class ProfileAnonymizationEmergencyClientHandler extends SessionHandler {

    protected PrintStream out;

    protected SessionActor state0;
    protected SessionActor state1;

    /**
     * Set by the first actor and read by the second; null until a request has been handled.
     */
    protected EnhancedProfileManager profile;

    public ProfileAnonymizationEmergencyClientHandler() {
        this(System.out);
    }

    public ProfileAnonymizationEmergencyClientHandler(PrintStream out) {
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
            return request instanceof ProfileAnonymizationEmergencyRequest;
        }

        @Override
        public void dealWithSessionRequest(ChannelHandlerContext ctx, SessionRequest request, ChannelPromise promise1) throws Exception {
            out.println("ready to do ProfileAnonymization...");
            // The caller's promise is kept in the shared field, where finalize can cancel it if
            // the exchange does not finish.
            promise = promise1;

            ProfileAnonymizationEmergencyRequest r = (ProfileAnonymizationEmergencyRequest) request;
            profile = r.getClientProfile();

            // send the first message and wait for response
            ProfileAnonymizationEmergencyMessage.C2A message0 = new ProfileAnonymizationEmergencyMessage.C2A();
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
            // Only the emergency A2C reply is accepted in this state.
            return message instanceof ProfileAnonymizationEmergencyMessage.A2C;
        }

        @Override
        public void dealWithSessionMessage(ChannelHandlerContext ctx, SessionMessage sessionMessage) throws Exception {

            ProfileAnonymizationEmergencyMessage.A2C message = (ProfileAnonymizationEmergencyMessage.A2C) sessionMessage;
            // The identifier comes from the locally held profile, not from the reply, which
            // carries only EID and EK.
            EmergencyProfile emergencyProfile = new EmergencyProfile(
                    profile.getPrimitiveProfile().getIdentifier(),
                    message.getEID(),
                    message.getEK());
            profile.putEmergencyProfile(emergencyProfile);

            // success
            ProfileAnonymizationEmergencyResponse response = new ProfileAnonymizationEmergencyResponse();

            succeed(ctx);

            out.println("finish ProfileAnonymization.");
            // The response is passed to later inbound handlers rather than written to the channel.
            ctx.fireChannelRead(response);
        }
    }
}
