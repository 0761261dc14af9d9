/*
 * Drives a three-step client exchange over one Netty connection. On connect it asks for a
 * registration, and it wraps the returned profile in an EnhancedProfileManager. It then sends an
 * emergency anonymization request, follows it with a temporary one, and closes the channel once
 * the temporary response arrives. The built manager stays in a field that the launching client
 * reads after the channel has closed.
 */
package garvotec.service.register;

import garvotec.netty.session.enhanced.pa.ProfileAnonymizationEmergencyRequest;
import garvotec.netty.session.enhanced.pa.ProfileAnonymizationEmergencyResponse;
import garvotec.netty.session.enhanced.pa.ProfileAnonymizationTemporaryRequest;
import garvotec.netty.session.enhanced.pa.ProfileAnonymizationTemporaryResponse;
import garvotec.netty.session.register.RegistrationRequest;
import garvotec.netty.session.register.RegistrationResponse;
import garvotec.secret.EnhancedProfileManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

class EnhancedProfileRegister extends ChannelInboundHandlerAdapter {

    /**
     * Null until a RegistrationResponse is read, and both later requests reuse this one instance,
     * so the anonymization steps depend on the registration response coming first.
     */
    protected EnhancedProfileManager profile = null;

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Sending the first request here means the caller never writes to the channel itself.
        ctx.writeAndFlush(new RegistrationRequest());
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object obj) throws Exception {
        if(obj instanceof RegistrationResponse) {
            profile = new EnhancedProfileManager(((RegistrationResponse) obj).getProfile());
            ctx.writeAndFlush(new ProfileAnonymizationEmergencyRequest(profile));
        } else if(obj instanceof ProfileAnonymizationEmergencyResponse) {
            ctx.writeAndFlush(new ProfileAnonymizationTemporaryRequest(profile));
        } else if(obj instanceof ProfileAnonymizationTemporaryResponse) {
            // Closing completes the closeFuture that the launching client blocks on, which is what
            // lets it return the profile.
            ctx.close();
        }
    }

    public EnhancedProfileManager getProfile() {
        return profile;
    }

}
