/*
 * Handles plain registration: it sends a RegistrationRequest on connect, then stores the profile
 * from the RegistrationResponse and closes the channel. Closing releases the caller that is
 * blocked on closeFuture.
 */
package garvotec.service.register;

import garvotec.netty.session.register.RegistrationRequest;
import garvotec.netty.session.register.RegistrationResponse;
import garvotec.secret.Profile;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

class ProfileRegister extends ChannelInboundHandlerAdapter {

    /**
     * Stays null when the connection ends without a RegistrationResponse, and getProfile then
     * returns null.
     */
    protected Profile profile = null;

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        ctx.writeAndFlush(new RegistrationRequest());
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object obj) throws Exception {
        if(obj instanceof RegistrationResponse) {
            profile = ((RegistrationResponse) obj).getProfile();
            ctx.close();
        }
    }

    public Profile getProfile() {
        return profile;
    }

}
