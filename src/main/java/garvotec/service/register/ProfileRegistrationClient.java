/*
 * Opens a connection to the ACS registration address with only the plain registration messages and
 * handler. It blocks until ProfileRegister closes the channel and returns the profile it received.
 */
package garvotec.service.register;

import garvotec.netty.bootstrap.EZBootstrap;
import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.session.register.RegistrationClientHandler;
import garvotec.netty.session.register.RegistrationMessageBuilders;
import garvotec.secret.Profile;
import garvotec.service.acs.ACS;

public class ProfileRegistrationClient {

    /**
     * Unlike the static methods of the enhanced client, this is an instance method, so callers
     * construct the client first.
     */
    public Profile register() throws Exception {
        final ProfileRegister register = new ProfileRegister();
        new EZBootstrap()
                .message(ErrorMessage.builder, -1)
                .messages(RegistrationMessageBuilders.ALL)
                .messageSerialID((short) 3)
                .session(new RegistrationClientHandler())
                .service(register)
                .connect(ACS.reg_IP, ACS.reg_port).closeFuture().sync();
        return register.getProfile();
    }

}
