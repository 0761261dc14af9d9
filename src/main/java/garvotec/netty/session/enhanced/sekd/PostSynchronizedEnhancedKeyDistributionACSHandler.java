/*
 * Runs the one step of the synchronized enhanced key distribution that this side handles. It waits
 * for an S2A message and pops the client's emergency profile and the server's temporary profile
 * from the session data store. It feeds them, with the message, into an ACS Calculate step, stores
 * the two new temporary profiles and replies with A2S. One actor serves as both initial and
 * current state, and the profiles it pops are remembered in restoreStatus so that fail can put
 * them back after an ErrorMessage has gone to the peer.
 */
package garvotec.netty.session.enhanced.sekd;

import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.codec.SessionMessage;
import garvotec.netty.session.AcceptableSessionActor;
import garvotec.netty.session.ProtocolException;
import garvotec.netty.session.SessionActor;
import garvotec.netty.session.SessionFailedException;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.enhanced.EnhancedProfileACSDataInterface;
import garvotec.protocol.IntegrityCheckException;
import garvotec.protocol.NoSuchIdentifierException;
import garvotec.protocol.SynchronizedEnhancedKeyDistribution;
import garvotec.secret.EmergencyProfile;
import garvotec.secret.TemporaryProfile;

import io.netty.channel.ChannelHandlerContext;

import java.io.PrintStream;

public class
PostSynchronizedEnhancedKeyDistributionACSHandler
    extends SessionHandler {
    /**
     * Calculator for the current session; it is created for each S2A message, and it is cleared
     * and set to null when the session succeeds, fails or is finalized.
     */
    protected SynchronizedEnhancedKeyDistribution.ACS protocol;
    protected PrintStream out;
    protected SessionActor state0;
    /**
     * Store that profiles are popped from when a step starts and pushed back to: the new profiles
     * on success, the popped originals on failure.
     */
    protected EnhancedProfileACSDataInterface sessionData;

    public PostSynchronizedEnhancedKeyDistributionACSHandler(EnhancedProfileACSDataInterface acqDataInterface) {
        this(acqDataInterface, System.out);
    }

    public PostSynchronizedEnhancedKeyDistributionACSHandler(EnhancedProfileACSDataInterface acqDataInterface, PrintStream out) {
        this.out = out;
        this.sessionData = acqDataInterface;
        // Only one actor exists, and it is both the initial and the current state, so the handler
        // never changes state within a session.
        state0 = new PostSynchronizedEnhancedKeyDistributionACSHandler.PostSynchronizedEnhancedKeyDistributionACSActor(this);
        setInitState(state0);
        setState(state0);
    }

    // 会话失败时，需要回滚服务器临时档案
    RestoreProfileStatus restoreStatus = new RestoreProfileStatus();
    // 用于记录临时产生的用户档案信息

    private class
    PostSynchronizedEnhancedKeyDistributionACSActor
            extends AcceptableSessionActor.WaitingState {
        public PostSynchronizedEnhancedKeyDistributionACSActor(SessionHandler handler) {
            super(handler);
        }

        @Override
        public void fail(ChannelHandlerContext ctx, Throwable t) {
            // protocol is still null when the failure comes before dealWithSessionMessage creates
            // it, for example when a profile lookup finds nothing.
            if (protocol != null)
                protocol.clear();
            protocol = null;

            // restore server profile and client emergency profile
            restoreStatus.restore();
            // since the final result is failed, the temporary profiles are restored and
            //    they are reverted to a state before this session.

            super.fail(ctx, t);
        }

        @Override
        public void succeed(ChannelHandlerContext ctx) {
            protocol.clear();
            protocol = null;

            super.succeed(ctx);
        }

        @Override
        public boolean acceptSessionMessage(SessionMessage msg) {
            return msg instanceof SynchronizedEnhancedKeyDistributionMessage.S2A;
        }

        @Override
        public void dealWithSessionMessage(ChannelHandlerContext ctx, SessionMessage msg) throws Exception {

            out.println("ready to do SEKD AcsCalculate...");
            // A fresh promise from the context is kept in the handler field so that finalize can
            // cancel it.
            promise = ctx.newPromise();
            SynchronizedEnhancedKeyDistributionMessage.S2A smsg = (SynchronizedEnhancedKeyDistributionMessage.S2A) msg;

            // Both profiles are popped before either null check; each is recorded so that fail can
            // put it back.
            EmergencyProfile aep = restoreStatus.ep(sessionData.popEmergencyProfile(smsg.getEIDc()));
            TemporaryProfile sp = restoreStatus.tpfs(sessionData.popTemporaryProfileByID(smsg.getIDs()));

            // Both checks come after both pops, so a profile that was found is already recorded
            // even when the other is missing; the wrapped NoSuchIdentifierException is then
            // matched by name in acceptSessionException.
            if (aep == null)
                throw new ProtocolException(new NoSuchIdentifierException(smsg.getEIDc()));
            if (sp == null)
                throw new ProtocolException(new NoSuchIdentifierException(smsg.getIDs()));
            //如果空值，抛出异常

            protocol = new SynchronizedEnhancedKeyDistribution.ACS();

            // Calculate is an inner class of ACS, so this calculator is bound to the protocol
            // instance created just above.
            SynchronizedEnhancedKeyDistribution.ACS.Calculate msgCalculator = protocol.new Calculate();
            msg.setInput(msgCalculator);
            msgCalculator.setClientProfile(aep);
            msgCalculator.setServerProfile(sp);     //设置客户端档案和服务器档案

            // Only IntegrityCheckException is wrapped into the ProtocolException that
            // acceptSessionException recognizes; any other exception from calculate propagates as
            // thrown.
            try { msgCalculator.calculate(); } catch (IntegrityCheckException e) { throw new ProtocolException(e); }
            //执行Calculate函数，如果有错误，抛出异常

            sessionData.putTemporaryProfile(msgCalculator.getNewClientProfile());
            // On this path the popped originals are not put back; restoreStatus is only read if
            // fail runs.
            sessionData.putTemporaryProfile(msgCalculator.getNewServerProfile());

            // The parameter is reused to hold the reply.
            msg = new SynchronizedEnhancedKeyDistributionMessage.A2S();
            // Results go into A2S before succeed clears protocol and sets it to null.
            msg.getResult(msgCalculator);       //得到msgCalculator的计算结果

            succeed(ctx);
            out.println("finish SEKD AcsCalculate.");
            ctx.writeAndFlush(msg);//发送信息

        }
        @Override
        public boolean acceptSessionException(SessionFailedException e) {
            if(e instanceof ProtocolException) {
                // Matches by name exactly the two causes that dealWithSessionMessage wraps.
                return ((ProtocolException) e).getExceptionName().equals("IntegrityCheckException") ||
                        ((ProtocolException) e).getExceptionName().equals("NoSuchIdentifierException");
            }
            return false;

        }

        @Override
        public void dealWithSessionException(ChannelHandlerContext ctx, SessionFailedException e) throws Exception {
            out.println("fail SEKD AcsCalculate!");
            // The peer is told of the failure before fail restores the profiles and ends the
            // session.
            ctx.writeAndFlush(new ErrorMessage(e));
            fail(ctx, e);


        }
    }

    /**
     * Holds the last server profile and client emergency profile popped by this handler so that a
     * failed session can put them back.
     */
    private class RestoreProfileStatus{
        public TemporaryProfile tpfs;
        public EmergencyProfile ep;

        /**
         * Records the argument and returns it unchanged so that a pop call can be wrapped inline;
         * a null argument is recorded too and replaces any earlier profile.
         */
        public EmergencyProfile ep(EmergencyProfile ep){
            this.ep = ep;
            return ep;
        }

        public TemporaryProfile tpfs(TemporaryProfile tp){
            this.tpfs = tp;
            return tp;
        }

        public void restore() {
            try {
                if (PostSynchronizedEnhancedKeyDistributionACSHandler.this.restoreStatus.tpfs != null)
                    PostSynchronizedEnhancedKeyDistributionACSHandler.this.sessionData.putTemporaryProfile(PostSynchronizedEnhancedKeyDistributionACSHandler.this.restoreStatus.tpfs);
                if (ep != null)
                    PostSynchronizedEnhancedKeyDistributionACSHandler.this.sessionData.putEmergencyProfile(ep);
            }catch(Exception e){
                // An exception while putting profiles back is only printed, so fail still goes on
                // to super.fail.
                System.out.println("Restore server profile failed");
            }
        }
    }

    @Override
    public void finalize(ChannelHandlerContext ctx) {							// 安全结束会话执行的函数
        // promise and protocol may already be null after succeed or fail, so each is checked
        // before use.
        if (promise != null)
            promise.cancel(true);
        promise = null;
        if (protocol != null)
            protocol.clear();
        protocol = null;
    }

}
