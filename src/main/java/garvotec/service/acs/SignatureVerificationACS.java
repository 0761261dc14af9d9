/*
 * Runs the signature-verification ACS service: verifiers connect on ACS.sign_port, and each
 * SignatureVerificationACSHandler looks up profiles through profile_getter. The getter is either
 * supplied or a read-only query on a ProfileDatabase made under that database's lock. Call launch
 * before using the channel accessors.
 */
package garvotec.service.acs;

import garvotec.database.ProfileDatabase;
import garvotec.netty.bootstrap.ChannelHandlerFactory;
import garvotec.netty.bootstrap.EZBootstrap;
import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.signature.SignatureMessageBuilders;
import garvotec.netty.session.signature.SignatureVerificationACSDataInterface;
import garvotec.netty.session.signature.vrfy.SignatureVerificationACSHandler;
import garvotec.secret.Profile;

import io.netty.channel.Channel;

public class SignatureVerificationACS {

    protected Channel channel;
    protected SignatureVerificationACSDataInterface profile_getter;

    public SignatureVerificationACS(SignatureVerificationACSDataInterface profile_getter){
        this.profile_getter = profile_getter;
    }

    public SignatureVerificationACS(final ProfileDatabase db){
        this.profile_getter = new SignatureVerificationACSDataInterface() {
            @Override
            public Profile getProfile(byte[] identifier) throws Exception {
                // When the registration services share this database instance, the query holds the
                // same lock they use for inserts, so a lookup never overlaps an insert made
                // through them.
                synchronized (db){
                    return db.query(identifier);
                }
            }
        };
    }

    public void launch() throws InterruptedException{
        // Only the error builder and the verifier-to-ACS builder set are registered, with serial
        // ID 4.
        channel = new EZBootstrap()
                .message(ErrorMessage.builder, -1)
                .messages(SignatureMessageBuilders.VERIFIER2ACS)
                .messageSerialID((short)4)
                .session(new ChannelHandlerFactory<SessionHandler>() {
                    public SessionHandler newHandler() {
                        return new SignatureVerificationACSHandler(profile_getter);
                    }
                })
                .bind(ACS.sign_port);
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
