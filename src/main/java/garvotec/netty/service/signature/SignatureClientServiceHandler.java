package garvotec.netty.service.signature;

import garvotec.netty.session.signature.vrfy.SignatureVerificationResponse;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Served as a handler in signature service client/sender.
 *
 */
public class SignatureClientServiceHandler extends ChannelInboundHandlerAdapter {

    // written by the event loop thread, read by the thread waiting in getStatus()
    private volatile boolean status = false;
    private volatile boolean finished = false;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof SignatureVerificationResponse) {
            status = ((SignatureVerificationResponse) msg).getResult();
            finished = true;
        } else {
            super.channelRead(ctx, msg);
        }
    }

    /**
     * Blocks the calling thread until a response arrives, then clears finished so the next call
     * waits for the next response. Never call it on the channel's event loop, which is the thread
     * that sets finished.
     */
    public boolean getStatus() {
        while (!finished);
        finished = false;
        return status;
    }
}
