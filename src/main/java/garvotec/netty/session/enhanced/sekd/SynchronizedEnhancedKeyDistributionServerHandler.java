/*
 * Runs the server side of a two-step key distribution session on a Netty channel. The first state
 * accepts a client C2S message, takes a profile manager out of the shared set, runs the
 * precalculation on a temporary profile popped from it, sends an S2A message and switches to the
 * second state. The second state accepts the A2S reply, runs the postcalculation, stores the new
 * temporary profile, puts the session key on the channel and sends S2C, with a token when a token
 * engine is set. The fields protocol, profile and tpf carry one session's state between the two
 * states. On failure the popped temporary profile is pushed back and the manager is added back to
 * the set.
 */
package garvotec.netty.session.enhanced.sekd;

import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.codec.ReportableException;
import garvotec.netty.codec.SessionMessage;
import garvotec.netty.sender.ExternalMessage;
import garvotec.netty.session.AcceptableSessionActor;
import garvotec.netty.session.ProtocolException;
import garvotec.netty.session.SessionActor;
import garvotec.netty.session.SessionFailedException;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.keyshare.KeySharingContextKey;
import garvotec.protocol.IntegrityCheckException;
import garvotec.protocol.ProtocolCalculator;
import garvotec.protocol.SynchronizedEnhancedKeyDistribution;
import garvotec.protocol.TokenEngine;
import garvotec.secret.EnhancedProfileManager;
import garvotec.secret.SessionKey;
import garvotec.secret.TemporaryProfile;
import garvotec.secret.Token;

import io.netty.channel.ChannelHandlerContext;

import java.io.PrintStream;
import java.util.concurrent.ConcurrentSkipListSet;

public class SynchronizedEnhancedKeyDistributionServerHandler extends SessionHandler {

    protected PrintStream out;
    /**
     * Shared pool of profile managers; pollFirst removes one for the length of a session, so a
     * concurrent session cannot take the same manager until it is added back.
     */
    protected ConcurrentSkipListSet<EnhancedProfileManager> profiles;
    protected EnhancedProfileManager profile;
    /**
     * When null, the second state answers with a plain S2C message and no token.
     */
    protected TokenEngine tokenEngine;
    protected SessionActor state0;
    protected SessionActor state1;

    /**
     * Built anew for each session in the first state and used by the second; cleared and set to
     * null when the session ends.
     */
    protected SynchronizedEnhancedKeyDistribution.Server protocol;
    /**
     * Temporary profile popped for this session, kept so a failure can push it back onto the
     * manager.
     */
    private TemporaryProfile tpf;

    /**
     * Uses System.out for progress lines and no token engine.
     */
    public SynchronizedEnhancedKeyDistributionServerHandler(ConcurrentSkipListSet<EnhancedProfileManager> profiles) {
        this(profiles, System.out);
    }

    public SynchronizedEnhancedKeyDistributionServerHandler(ConcurrentSkipListSet<EnhancedProfileManager> profiles, PrintStream out) {
        this(profiles, null, out);
    }

    public SynchronizedEnhancedKeyDistributionServerHandler(ConcurrentSkipListSet<EnhancedProfileManager> profiles, TokenEngine tokenEngine, PrintStream out) {
        super();
        this.out = out;
        this.profiles = profiles;
        this.tokenEngine = tokenEngine;
        this.state0 = new SynchronizedEnhancedKeyDistributionServerActor0(this);
        this.state1 = new SynchronizedEnhancedKeyDistributionServerActor1(this);
        // The handler starts in state0, which is also registered as its initial state.
        this.setInitState(state0);
        this.setState(state0);
    }

    /**
     * Cancels any pending promise and clears the protocol; the null checks let it run whether or
     * not a session was ever started.
     */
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

    /**
     * Publishes the key on the channel attribute KeySharingContextKey.SESSIONKEY, where other
     * handlers on the channel can read it.
     */
    public void setSessionKey(ChannelHandlerContext ctx, SessionKey sessionKey) {
        ctx.channel().attr(KeySharingContextKey.SESSIONKEY).set(sessionKey);
    }

    private class SynchronizedEnhancedKeyDistributionServerActor0 extends AcceptableSessionActor.WaitingState {

        public SynchronizedEnhancedKeyDistributionServerActor0(SessionHandler server) {
            super(server);
        }

        @Override
        public void fail(ChannelHandlerContext ctx, Throwable cause) {
            // The null check is needed here because a failure can come before
            // dealWithSessionMessage has built the protocol.
            if (protocol != null) protocol.clear();
            protocol = null;
            if (profile != null) {
                if (tpf != null) profile.putTemporaryProfile(tpf);
                profiles.add(profile);
            }
            profile = null;
            super.fail(ctx, cause);
        }

        @Override
        public void succeed(ChannelHandlerContext ctx) {
            protocol.clear();
            protocol = null;
            if (profile != null) {
                profiles.add(profile);
            }
            super.succeed(ctx);
        }

        @Override
        public boolean acceptSessionMessage(SessionMessage _msg) {
            return _msg instanceof SynchronizedEnhancedKeyDistributionMessage.C2S;
        }

        @Override
        public void dealWithSessionMessage(ChannelHandlerContext ctx, SessionMessage msg) throws Exception {
            out.println("ready to do SEKD ServerPrecalculate...");
            profile = null;
            // Spins on pollFirst, with no wait between tries, until another session adds a manager
            // back to the set.
            while (profile == null) {
                profile = profiles.pollFirst();
            }
            // A fresh promise for this session; finalize cancels it if the channel ends first.
            promise = ctx.newPromise();
            protocol = new SynchronizedEnhancedKeyDistribution.Server();
            // The popped temporary profile is saved in tpf so fail can restore it.
            protocol.setProfile(tpf = profile.popTemporaryProfile());
            ProtocolCalculator calculator = protocol.new Precalculate();
            // The C2S message supplies the calculator inputs, and the results are copied into the
            // S2A message.
            msg.setInput(calculator);
            calculator.calculate();
            SessionMessage msgOut = new SynchronizedEnhancedKeyDistributionMessage.S2A();
            msgOut.getResult(calculator);
            ExternalMessage outMsg = new ExternalMessage(msgOut);

            // The state changes before the write, so an A2S reply arriving right after S2A is sent
            // is handled by the second state.
            changeState(state1);
            out.println("finish SEKD ServerPrecalculate.");
            ctx.writeAndFlush(outMsg);
        }

    }

    private class SynchronizedEnhancedKeyDistributionServerActor1 extends AcceptableSessionActor.RunningState {

        public SynchronizedEnhancedKeyDistributionServerActor1(SessionHandler server) {
            super(server);
        }

        @Override
        public void fail(ChannelHandlerContext ctx, Throwable cause) {
            protocol.clear();
            protocol = null;
            if (profile != null) {
                if (tpf != null) profile.putTemporaryProfile(tpf);
                profiles.add(profile);
            }
            profile = null;
            super.fail(ctx, cause);
        }

        @Override
        public void succeed(ChannelHandlerContext ctx) {
            protocol.clear();
            protocol = null;
            if (profile != null) {
                profiles.add(profile);
            }
            profile = null;	// given back; a later failure must not restore it
            super.succeed(ctx);
        }

        @Override
        public boolean acceptExternalSessionMessage(SessionMessage _msg) {
            return _msg instanceof SynchronizedEnhancedKeyDistributionMessage.A2S;
        }

        @Override
        public void dealWithExternalSessionMessage(ChannelHandlerContext ctx, SessionMessage msg) throws Exception {
            out.println("ready to do SEKD ServerPostcalculate...");
            // Created from the same protocol instance, so it works on the values Precalculate left
            // there.
            SynchronizedEnhancedKeyDistribution.Server.Postcalculate postcalculate = protocol.new Postcalculate();
            msg.setInput(postcalculate);
            try {
                postcalculate.calculate();
            } catch (IntegrityCheckException e) {
                throw new ProtocolException(e);
            }

            // The new temporary profile replaces the popped one; on success tpf is not pushed
            // back.
            profile.putTemporaryProfile(postcalculate.getNewProfile());

            SessionMessage msgOut;
            if (tokenEngine != null) {
                msgOut = new SynchronizedEnhancedKeyDistributionMessage.S2CWithToken();
                // The token is made from the session key before succeed clears the protocol.
                byte[] tk = tokenEngine.make(new Token(protocol.getSessionKey()));
                ((SynchronizedEnhancedKeyDistributionMessage.S2CWithToken)msgOut).setTK(tk);
            } else {
                msgOut = new SynchronizedEnhancedKeyDistributionMessage.S2C();
            }
            msgOut.getResult(postcalculate);

            // The order matters here: the key is read and stored before succeed calls
            // protocol.clear() and sets protocol to null.
            setSessionKey(ctx, protocol.getSessionKey());
            succeed(ctx);
            out.println("finish SEKD ServerPostcalculate.");
            // msgOut already holds its results, so it can be sent after succeed has cleared the
            // session state.
            ctx.writeAndFlush(msgOut);
        }

        @Override
        public boolean acceptExternalErrorMessage(ErrorMessage msg) {
            // Accepts only a ProtocolException from the peer whose message mentions
            // IntegrityCheckException or NoSuchIdentifierException; any other error returns false.
            ReportableException e = msg.getException();
            if (e instanceof ProtocolException) {
                return ((ProtocolException)e).getLocalizedMessage().contains("IntegrityCheckException") || ((ProtocolException)e).getLocalizedMessage().contains("NoSuchIdentifierException");
            }
            return false;
        }

        @Override
        public void dealWithExternalErrorMessage(ChannelHandlerContext ctx, ErrorMessage msg) throws Exception {
            out.println("fail SEKD ServerPostcalculate!");
            // Relays the error back over the channel, then fails, which pushes tpf back and
            // returns the manager.
            ctx.writeAndFlush(msg);
            fail(ctx, (SessionFailedException)msg.getException());
        }

        @Override
        public boolean acceptSessionException(SessionFailedException e) {
            // Only integrity failures are handled in this state; any other session exception
            // returns false.
            if (e instanceof ProtocolException) return ((ProtocolException)e).getExceptionName().equals("IntegrityCheckException");
            return false;
        }

        @Override
        public void dealWithSessionException(ChannelHandlerContext ctx, SessionFailedException e) throws Exception {
            out.println("fail SEKD ServerPostcalculate!");
            // The peer is told of the error before the local cleanup in fail runs.
            ctx.writeAndFlush(new ErrorMessage(e));
            fail(ctx, e);
        }
    }



}
