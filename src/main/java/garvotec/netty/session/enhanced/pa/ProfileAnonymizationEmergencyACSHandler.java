/*
 * Server side of a one-round exchange that issues an emergency profile for a known client
 * identifier. A single waiting actor accepts the client's C2A message and checks that the
 * identifier exists in the shared session data. It then generates a random emergency identifier
 * and key, stores them as an EmergencyProfile, and writes both back in an A2C reply. The actor
 * reads the handler's out stream, sessionData and inherited promise, which is why it is an inner
 * class.
 */
package garvotec.netty.session.enhanced.pa;

import garvotec.netty.codec.SessionMessage;
import garvotec.netty.session.AcceptableSessionActor;
import garvotec.netty.session.SessionActor;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.enhanced.EnhancedProfileACSDataInterface;
import garvotec.protocol.NoSuchIdentifierException;
import garvotec.secret.EmergencyProfile;
import garvotec.toolkit.CipherUtil;

import io.netty.channel.ChannelHandlerContext;

import java.io.PrintStream;

/**
 * the protocol which aims to create an {@link EmergencyProfile} in the access control server.
 */
@Deprecated
public class ProfileAnonymizationEmergencyACSHandler extends SessionHandler {

    protected PrintStream out;
    protected EnhancedProfileACSDataInterface sessionData;

    /**
     * The only state; nothing here calls changeState, so every accepted message is served by this
     * actor.
     */
    protected SessionActor state0;

    public ProfileAnonymizationEmergencyACSHandler(EnhancedProfileACSDataInterface sessionData) {
        this(sessionData, System.out);
    }

    public ProfileAnonymizationEmergencyACSHandler(EnhancedProfileACSDataInterface sessionData, PrintStream out) {
        this.out = out;
        this.sessionData = sessionData;

        state0 = new ProfileAnonymizationACSActor(this);

        // Both the initial and the current state are this one actor, since the exchange has a
        // single step.
        setInitState(state0);
        setState(state0);
    }

    @Override
    public void finalize(ChannelHandlerContext ctx) {
        // Cancels any promise still held, for example one created in dealWithSessionMessage before
        // an exception cut the exchange short, then clears the field so a repeat call finds null.
        if(promise != null) promise.cancel(true);
        promise = null;
    }

    private class ProfileAnonymizationACSActor extends AcceptableSessionActor.WaitingState {
        public ProfileAnonymizationACSActor(SessionHandler handler) {
            super(handler);
        }

        @Override
        public boolean acceptSessionMessage(SessionMessage message) {
            // Only the emergency C2A type is accepted; the temporary exchange's C2A is a different
            // class and is rejected here.
            return message instanceof ProfileAnonymizationEmergencyMessage.C2A;
        }

        @Override
        public void dealWithSessionMessage(ChannelHandlerContext ctx, SessionMessage sessionMessage) throws Exception {
            out.println("ready to create EmergencyProfile...");

            // The promise is created before the identifier check, so it is already set if
            // NoSuchIdentifierException is thrown below.
            promise = ctx.newPromise();

            ProfileAnonymizationEmergencyMessage.C2A message = (ProfileAnonymizationEmergencyMessage.C2A) sessionMessage;
            byte id[] = message.getID();

            // An unknown identifier aborts here: nothing is generated, stored or sent.
            if (!sessionData.existProfile(id))
                throw new NoSuchIdentifierException(id);

            // Fresh random bytes of EID_LENGTH and EK_LENGTH; A2C takes its expected lengths from
            // the same constants, so the reply's setters receive arrays of the sizes they expect.
            EmergencyProfile emergencyProfile =
                    new EmergencyProfile(id,
                            CipherUtil.random(EmergencyProfile.EID_LENGTH),
                            CipherUtil.random(EmergencyProfile.EK_LENGTH));
            sessionData.putEmergencyProfile(emergencyProfile);

            ProfileAnonymizationEmergencyMessage.A2C response = new ProfileAnonymizationEmergencyMessage.A2C();
            response.setEID(emergencyProfile.getEmergencyIdentifier());
            response.setEK(emergencyProfile.getEmergencyKey());

            // success
            succeed(ctx);

            out.println("finish ProfileAnonymization.");
            // The reply goes out only after the profile is stored and succeed has run.
            ctx.writeAndFlush(response);
        }
    }


}
