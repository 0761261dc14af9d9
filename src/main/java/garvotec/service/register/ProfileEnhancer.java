/*
 * Wraps an existing Profile in an EnhancedProfileManager when constructed. It sends one emergency
 * anonymization request for that manager as soon as the channel is active and closes the channel
 * when the emergency response arrives. Any other inbound message is dropped without being passed
 * on.
 */
package garvotec.service.register;

import garvotec.netty.session.enhanced.pa.ProfileAnonymizationEmergencyRequest;
import garvotec.netty.session.enhanced.pa.ProfileAnonymizationEmergencyResponse;
import garvotec.secret.EnhancedProfileManager;
import garvotec.secret.Profile;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

class ProfileEnhancer extends ChannelInboundHandlerAdapter {

    /**
     * Assigned once in the constructor, so getProfile never returns null, whatever the server
     * replies.
     */
    protected EnhancedProfileManager profile;

    public ProfileEnhancer(Profile profile) {
        this.profile = new EnhancedProfileManager(profile);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        ctx.writeAndFlush(new ProfileAnonymizationEmergencyRequest(profile));
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object obj) throws Exception {
        if(obj instanceof ProfileAnonymizationEmergencyResponse) {
            ctx.close();
        }
    }

    public EnhancedProfileManager getProfile() {
        return profile;
    }

}
