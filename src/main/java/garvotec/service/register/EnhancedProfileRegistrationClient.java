/*
 * Blocking entry points that each open one connection to the ACS registration address and wait
 * until the channel closes. Each then returns the profile manager its handler built. register runs
 * registration plus both anonymization steps through EnhancedProfileRegister. enhance skips
 * registration and runs only the emergency step through ProfileEnhancer on a profile the caller
 * already has.
 */
package garvotec.service.register;

import garvotec.netty.bootstrap.EZBootstrap;
import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.session.enhanced.EnhancedRegistrationMessageBuilders;
import garvotec.netty.session.enhanced.pa.ProfileAnonymizationEmergencyClientHandler;
import garvotec.netty.session.enhanced.pa.ProfileAnonymizationTemporaryClientHandler;
import garvotec.netty.session.register.RegistrationClientHandler;
import garvotec.netty.session.register.RegistrationMessageBuilders;
import garvotec.secret.EnhancedProfileManager;
import garvotec.secret.Profile;
import garvotec.service.acs.ACS;

public class EnhancedProfileRegistrationClient {

    public static EnhancedProfileManager register() throws Exception {
        final EnhancedProfileRegister register = new EnhancedProfileRegister();
        // closeFuture().sync() blocks the calling thread until the handler closes the channel
        // after the last response; if the connection ends earlier, the returned manager may be
        // null or may have skipped the anonymization steps.
        new EZBootstrap()
                .message(ErrorMessage.builder, -1)
                .messages(RegistrationMessageBuilders.ALL)
                .messages(EnhancedRegistrationMessageBuilders.ALL)
                .messageSerialID((short) 8)
                .session(new ProfileAnonymizationEmergencyClientHandler())
                .session(new ProfileAnonymizationTemporaryClientHandler())
                .session(new RegistrationClientHandler())
                .service(register)
                .connect(ACS.reg_IP, ACS.reg_port).closeFuture().sync();
        return register.getProfile();
    }

    public static EnhancedProfileManager enhance(Profile profile) throws Exception {
        final ProfileEnhancer enhancer = new ProfileEnhancer(profile);
        // No RegistrationClientHandler is installed here, matching ProfileEnhancer, which never
        // sends a registration request.
        new EZBootstrap()
                .message(ErrorMessage.builder, -1)
                .messages(RegistrationMessageBuilders.ALL)
                .messages(EnhancedRegistrationMessageBuilders.ALL)
                .messageSerialID((short) 8)
                .session(new ProfileAnonymizationEmergencyClientHandler())
                .session(new ProfileAnonymizationTemporaryClientHandler())
                .service(enhancer)
                .connect(ACS.reg_IP, ACS.reg_port).closeFuture().sync();
        // The returned manager is the one ProfileEnhancer built in its constructor, so it is
        // non-null even when the exchange does not finish.
        return enhancer.getProfile();
    }

}
