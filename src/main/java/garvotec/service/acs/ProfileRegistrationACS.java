/*
 * Runs the basic profile-registration ACS service: one bound channel whose RegistrationACSHandler
 * sessions store each registered profile through profile_setter. The setter is either supplied or
 * wraps a ProfileDatabase so every insert holds that database's lock. launch must be called before
 * getChannel, waitUntilClose or close have a channel to work on.
 */
package garvotec.service.acs;

import garvotec.database.ProfileDatabase;
import garvotec.netty.bootstrap.ChannelHandlerFactory;
import garvotec.netty.bootstrap.EZBootstrap;
import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.register.RegistrationACSDataInterface;
import garvotec.netty.session.register.RegistrationACSHandler;
import garvotec.netty.session.register.RegistrationMessageBuilders;
import garvotec.secret.Profile;

import io.netty.channel.Channel;

public class ProfileRegistrationACS {

    protected Channel channel;
    protected RegistrationACSDataInterface profile_setter;

    public ProfileRegistrationACS(RegistrationACSDataInterface profile_setter){
        this.profile_setter = profile_setter;
    }

    public ProfileRegistrationACS(final ProfileDatabase db){
        this.profile_setter = new RegistrationACSDataInterface() {
            @Override
            public void put(Profile profile) throws Exception {
                // Locking on the database object serializes inserts with any other code that locks
                // the same instance, such as the accessors the other ACS classes build over it.
                synchronized (db){
                    db.insert(profile);
                }
            }
        };
    }

    public void launch() throws InterruptedException{
        // Binds ACS.reg_port, the same port field EnhancedProfileRegistrationACS uses, with serial
        // ID 3 and only the error and registration builders.
        channel = new EZBootstrap()
                .message(ErrorMessage.builder, -1)
                .messages(RegistrationMessageBuilders.ALL)
                .messageSerialID((short)3)
                .session(new ChannelHandlerFactory<SessionHandler>() {
                    public SessionHandler newHandler() {
                        return new RegistrationACSHandler(profile_setter);
                    }
                })
                .bind(ACS.reg_port);
    }

    public Channel getChannel(){
        return channel;
    }

    public void waitUntilClose() throws InterruptedException {
        channel.closeFuture().sync();
    }

    public void close() throws InterruptedException{
        channel.close().sync();
    }
}
