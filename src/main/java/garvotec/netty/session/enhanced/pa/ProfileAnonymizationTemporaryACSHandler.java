/*
 * Server side of a one-round exchange that issues a temporary profile for a known client
 * identifier. A single waiting actor accepts the client's C2A message and checks that the
 * identifier exists in the shared session data. It then generates a random temporary sequence and
 * key, stores them as a TemporaryProfile, and writes both back in an A2C reply. The actor reads
 * the handler's out stream, sessionData and inherited promise, which is why it is an inner class.
 */
package garvotec.netty.session.enhanced.pa;

import garvotec.netty.codec.SessionMessage;
import garvotec.netty.session.AcceptableSessionActor;
import garvotec.netty.session.SessionActor;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.enhanced.EnhancedProfileACSDataInterface;
import garvotec.protocol.NoSuchIdentifierException;
import garvotec.secret.TemporaryProfile;
import garvotec.toolkit.CipherUtil;

import io.netty.channel.ChannelHandlerContext;

import java.io.PrintStream;

/**
 * the protocol which aims to create a {@link TemporaryProfile} in the access control server.
 */
@Deprecated
public class ProfileAnonymizationTemporaryACSHandler extends SessionHandler {

    protected PrintStream out;
    protected EnhancedProfileACSDataInterface sessionData;

    /**
     * The only state; nothing here calls changeState, so every accepted message is served by this
     * actor.
     */
    protected SessionActor state0;

    public ProfileAnonymizationTemporaryACSHandler(EnhancedProfileACSDataInterface sessionData) {
        this(sessionData, System.out);
    }

    public ProfileAnonymizationTemporaryACSHandler(EnhancedProfileACSDataInterface sessionData, PrintStream out) {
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
            // Only the temporary C2A type is accepted; the emergency exchange's C2A is a different
            // class and is rejected here.
            return message instanceof ProfileAnonymizationTemporaryMessage.C2A;
        }

        @Override
        public void dealWithSessionMessage(ChannelHandlerContext ctx, SessionMessage sessionMessage) throws Exception {
            out.println("ready to create TemporaryProfile...");

            // The promise is created before the identifier check, so it is already set if
            // NoSuchIdentifierException is thrown below.
            promise = ctx.newPromise();

            ProfileAnonymizationTemporaryMessage.C2A message = (ProfileAnonymizationTemporaryMessage.C2A) sessionMessage;
            byte id[] = message.getID();

            // An unknown identifier aborts here: nothing is generated, stored or sent.
            if (!sessionData.existProfile(id))
                throw new NoSuchIdentifierException(id);

            // Fresh random bytes of TS_LENGTH and TK_LENGTH; A2C takes its expected lengths from
            // the same constants, so the reply's setters receive arrays of the sizes they expect.
            TemporaryProfile temporaryProfile =
                    new TemporaryProfile(id,
                            CipherUtil.random(TemporaryProfile.TS_LENGTH),
                            CipherUtil.random(TemporaryProfile.TK_LENGTH));
            sessionData.putTemporaryProfile(temporaryProfile);

            ProfileAnonymizationTemporaryMessage.A2C response = new ProfileAnonymizationTemporaryMessage.A2C();
            response.setTS(temporaryProfile.getTemporarySequence());
            response.setTK(temporaryProfile.getTemporaryKey());

            // success
            succeed(ctx);

            out.println("finish ProfileAnonymization.");
            // The reply goes out only after the profile is stored and succeed has run.
            ctx.writeAndFlush(response);
        }
    }


}
