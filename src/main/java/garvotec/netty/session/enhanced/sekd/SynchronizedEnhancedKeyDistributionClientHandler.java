/*
 * Drives the client side of the synchronized enhanced key distribution through two states. State0
 * accepts a SynchronizedEnhancedKeyDistributionRequest, takes the profile manager from it, pops an
 * emergency profile, runs Precalculate, sends C2S and switches to state1. State1 waits for S2C or
 * S2CWithToken and runs Postcalculate on it. It then stores the new profile in the manager and
 * passes a response holding the session key, plus the token when one is present, to the next
 * handler. Both states share protocol and profile, which are set to null on success or failure.
 */
package garvotec.netty.session.enhanced.sekd;

import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.codec.ReportableException;
import garvotec.netty.codec.SessionMessage;
import garvotec.netty.session.AcceptableSessionActor;
import garvotec.netty.session.ProtocolException;
import garvotec.netty.session.SessionActor;
import garvotec.netty.session.SessionFailedException;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.SessionRequest;
import garvotec.protocol.IntegrityCheckException;
import garvotec.protocol.ProtocolCalculator;
import garvotec.protocol.SynchronizedEnhancedKeyDistribution;
import garvotec.secret.EnhancedProfileManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.io.PrintStream;

public class
SynchronizedEnhancedKeyDistributionClientHandler
        extends SessionHandler {
    /**
     * Profile manager taken from the request, kept so that state1 can store the new profile in it.
     */
    protected EnhancedProfileManager profile;
    /**
     * Created in state0 and used again by state1's Postcalculate, so it must live across both
     * messages.
     */
    protected SynchronizedEnhancedKeyDistribution.Client protocol;
    protected PrintStream out;
    protected SessionActor state0;
    protected SessionActor state1;

    /**
     * Progress output defaults to standard output.
     */
    public SynchronizedEnhancedKeyDistributionClientHandler() { this(System.out); }

    public SynchronizedEnhancedKeyDistributionClientHandler(PrintStream out) {
        this.out = out;
        //二者继承了SessionActor类
        state0 = new SynchronizedEnhancedKeyDistributionClientActor0(this);
        state1 = new SynchronizedEnhancedKeyDistributionClientActor1(this);
        // Every session starts in state0.
        setInitState(state0);
        setState(state0);
    }
    private class SynchronizedEnhancedKeyDistributionClientActor0												// state0的状态执行这里的动作
            extends AcceptableSessionActor.WaitingState {
        public SynchronizedEnhancedKeyDistributionClientActor0(SessionHandler handler) {
            super(handler);
        }																				// ----------------[1] fail
        @Override
        public void fail(ChannelHandlerContext ctx, Throwable t) {										// 失败的会话清空场景
            // A fail that arrives before dealWithSessionRequest assigns protocol has none to clear.
            if (protocol != null) protocol.clear();																			// 清空protocol类
            protocol = null;
            profile = null;																				// 清空用户档案
            super.fail(ctx, t);																			// 会话失败
        }
        @Override																						// ----------------[2] succeed
        public void succeed(ChannelHandlerContext ctx) {												// 会话成功安全结束
            protocol.clear();
            protocol = null;
            profile = null;
            super.succeed(ctx);
        }
        @Override
        public boolean acceptSessionRequest(SessionRequest request) {									// 检查是否接受会话请求
            return request instanceof SynchronizedEnhancedKeyDistributionRequest;						// 只有同步密钥分发协议才会接受request
        }

        @Override
        public void dealWithSessionRequest(ChannelHandlerContext ctx, SessionRequest request, ChannelPromise promise) throws Exception {
            out.println("ready to do SEKD ClientPrecalculate...");									// 客户端计算
            // The caller's promise is stored in the handler field so that finalize can cancel it.
            SynchronizedEnhancedKeyDistributionClientHandler.this.promise = promise;

            protocol = new SynchronizedEnhancedKeyDistribution.Client();									// 创建客户端的协议类

            profile = ((SynchronizedEnhancedKeyDistributionRequest)request).getClientProfile();				// 获取客户端档案
            // The emergency profile taken from the manager is the input for the whole exchange.
            protocol.setProfile(profile.popEmergencyProfile());												// 使用客户端的紧急档案

            ProtocolCalculator msgCalculator = protocol.new Precalculate();								// 创建客户端计算的新协议类
            msgCalculator.calculate();																	// 客户端计算

            // ---------[ 生成第一条协议信息 ]
            SessionMessage msg = new SynchronizedEnhancedKeyDistributionMessage.C2S();
            msg.getResult(msgCalculator);																// 协议计算获得的结果存入消息类中

            // The state is switched before C2S is written, so the reply is handled by state1's
            // message methods.
            changeState(state1);
            out.println("finish SEKD ClientPrecalculate.");
            ctx.writeAndFlush(msg);					// 客户端发送C2S，并修改C的状态
        }
    }

    private class SynchronizedEnhancedKeyDistributionClientActor1
            extends AcceptableSessionActor.RunningState {
        public SynchronizedEnhancedKeyDistributionClientActor1(SessionHandler handler) {
            super(handler);
        }
        // ----------------[1] fail
        @Override
        public void fail(ChannelHandlerContext ctx, Throwable t) {
            protocol.clear();
            protocol = null;
            profile = null;
            super.fail(ctx, t);
        }
        // ----------------[2] succeed
        @Override
        public void succeed(ChannelHandlerContext ctx) {
            protocol.clear();
            protocol = null;
            profile = null;
            super.succeed(ctx);
        }

        @Override
        public boolean acceptSessionMessage(SessionMessage msg) {
            return 	msg instanceof SynchronizedEnhancedKeyDistributionMessage.S2C ||			// 一般的密钥更新
                    msg instanceof SynchronizedEnhancedKeyDistributionMessage.S2CWithToken;		// 更新后发送令牌
        }

        @Override
        public void dealWithSessionMessage(ChannelHandlerContext ctx, SessionMessage msg) throws Exception {
            out.println("ready to do SEKD ClientPostcalculate...");
            // Postcalculate is bound to the same protocol instance that state0 ran Precalculate
            // on.
            SynchronizedEnhancedKeyDistribution.Client.Postcalculate msgCalculator = protocol.new Postcalculate();
            // The received S2C or S2CWithToken is the calculator's input.
            msg.setInput(msgCalculator);
            // Only IntegrityCheckException is wrapped, and that is the only name this state's
            // acceptSessionException accepts.
            try		{ msgCalculator.calculate(); } 												// 会话密钥计算
            catch	(IntegrityCheckException e) { throw new ProtocolException(e); }

            profile.putTemporaryProfile(msgCalculator.getNewProfile()); 									// 更新新的档案


            SynchronizedEnhancedKeyDistributionResponse response = new SynchronizedEnhancedKeyDistributionResponse();
            // The session key is read before succeed clears protocol.
            response.setSessionKey(protocol.getSessionKey());
            // Only S2CWithToken carries TK; for a plain S2C the response's token is left unset.
            if(msg instanceof SynchronizedEnhancedKeyDistributionMessage.S2CWithToken)
                response.setToken(((SynchronizedEnhancedKeyDistributionMessage.S2CWithToken) msg).getTK());
            //将令牌(TK)也记录在response中

            succeed(ctx);
            out.println("finish SEKD ClientPostcalculate.");
            // The response goes up the pipeline after the session is marked successful; the
            // received message itself is not passed on.
            ctx.fireChannelRead(response);																				// 将结果传递给后续处理器
        }

        @Override
        public boolean acceptErrorMessage(ErrorMessage emsg){
            ReportableException e = emsg.getException();
            if(e instanceof ProtocolException) {
                // Error messages match when their text contains either exception name, unlike
                // acceptSessionException, which compares getExceptionName exactly.
                return ((ProtocolException) e).getLocalizedMessage().contains("IntegrityCheckException") ||
                        ((ProtocolException) e).getLocalizedMessage().contains("NoSuchIdentifierException");
            }
            return false;
        }

        @Override
        public void dealWithErrorMessage(ChannelHandlerContext ctx, ErrorMessage emsg) throws Exception {
            out.println("fail SEKD ClientPostcalculate!");
            // Only ErrorMessages whose exception is a ProtocolException get past
            // acceptErrorMessage to here.
            fail(ctx, (SessionFailedException) emsg.getException());
        }

        @Override
        public boolean acceptSessionException(SessionFailedException e) {
            if(e instanceof ProtocolException) {
                // Accepts only IntegrityCheckException, the one cause this state wraps itself.
                return ((ProtocolException) e).getExceptionName().equals("IntegrityCheckException");
            }
            return false;

        }

        @Override
        public void dealWithSessionException(ChannelHandlerContext ctx, SessionFailedException e) throws Exception {
            out.println("fail SEKD ClientPostcalculate!");
            // Unlike the ACS handler, this sends no ErrorMessage to the peer; the session just
            // fails locally.
            fail(ctx, e);
        }
    }

    @Override
    public void finalize(ChannelHandlerContext ctx) {							// 安全结束会话执行的函数
        // promise and protocol may already be null after succeed or fail, so each is checked.
        if (promise != null)
            promise.cancel(true);
        promise = null;
        if (protocol != null)
            protocol.clear();
        protocol = null;
    }
}
