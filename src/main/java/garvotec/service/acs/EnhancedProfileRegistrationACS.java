/*
 * Runs a registration ACS service that serves both plain profile registration and the
 * profile-anonymization exchanges on one bound channel. All storage access goes through two data
 * interfaces. profile_setter writes registered profiles. enhanced_profile_getter checks, pops and
 * stores regular, temporary and emergency profiles. Both interfaces are either passed in or built
 * over three databases, and every handler the bootstrap creates shares them. launch must run
 * before getChannel returns a channel, and before waitUntilClose or close, which would otherwise
 * dereference a null channel.
 */
package garvotec.service.acs;

import garvotec.database.EmergencyProfileDatabase;
import garvotec.database.ProfileDatabase;
import garvotec.database.TemporaryProfileDatabase;
import garvotec.netty.bootstrap.ChannelHandlerFactory;
import garvotec.netty.bootstrap.EZBootstrap;
import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.enhanced.EnhancedProfileACSDataInterface;
import garvotec.netty.session.enhanced.EnhancedRegistrationMessageBuilders;
import garvotec.netty.session.enhanced.pa.ProfileAnonymizationEmergencyACSHandler;
import garvotec.netty.session.enhanced.pa.ProfileAnonymizationTemporaryACSHandler;
import garvotec.netty.session.register.RegistrationACSDataInterface;
import garvotec.netty.session.register.RegistrationACSHandler;
import garvotec.netty.session.register.RegistrationMessageBuilders;
import garvotec.secret.EmergencyProfile;
import garvotec.secret.Profile;
import garvotec.secret.TemporaryProfile;

import io.netty.channel.Channel;

public class EnhancedProfileRegistrationACS {

    /**
     * Server channel set by launch; null until then.
     */
    protected Channel channel;
    /**
     * Shared by every RegistrationACSHandler that launch creates.
     */
    protected RegistrationACSDataInterface profile_setter;
    /**
     * Shared by both profile-anonymization handlers, so emergency and temporary exchanges read and
     * write the same stores.
     */
    protected EnhancedProfileACSDataInterface enhanced_profile_getter;

    /**
     * Takes caller-supplied interfaces, so any locking around storage is up to the caller.
     */
    public EnhancedProfileRegistrationACS(RegistrationACSDataInterface profile_setter,
                                          EnhancedProfileACSDataInterface enhanced_profile_getter){
        this.profile_setter = profile_setter;
        this.enhanced_profile_getter = enhanced_profile_getter;
    }

    /**
     * Wires the three databases directly; as in ProfileRegistrationACS, each call is serialized
     * on its database object.
     */
    public EnhancedProfileRegistrationACS(final ProfileDatabase ppfs, final TemporaryProfileDatabase tpfs,
                                          final EmergencyProfileDatabase epfs){
        this.profile_setter = new RegistrationACSDataInterface() {
            @Override
            public void put(Profile profile) throws Exception {
                synchronized (ppfs){ ppfs.insert(profile); }
            }
        };
        this.enhanced_profile_getter = new EnhancedProfileACSDataInterface() {
            @Override
            public boolean existProfile(byte[] identifier) throws Exception {
                synchronized (ppfs){ return ppfs.exist(identifier); }
            }

            @Override
            public TemporaryProfile popTemporaryProfileByTS(byte[] ts) throws Exception {
                // Query and delete run under one lock on tpfs, so two concurrent pops with the
                // same ts value cannot both return the same profile.
                synchronized (tpfs){
                    TemporaryProfile profile = tpfs.queryTS(ts);
                    tpfs.deleteTS(ts);
                    return profile;
                }
            }

            @Override
            public TemporaryProfile popTemporaryProfileByID(byte[] identifier) throws Exception {
                // Same pop pattern keyed by identifier: the profile is read before it is deleted,
                // so the caller still receives the stored value.
                synchronized (tpfs){
                    TemporaryProfile profile = tpfs.queryID(identifier);
                    tpfs.deleteID(identifier);
                    return profile;
                }
            }

            @Override
            public void putTemporaryProfile(TemporaryProfile profile) throws Exception {
                // Only the database calls need the lock; reading the identifier does not.
                byte[] identifier = profile.getIdentifier();
                synchronized (tpfs){
                    // Deleting any entry with the same identifier first makes a repeated put
                    // replace rather than add, and holding the lock makes the check, delete and
                    // insert one step for other callers locking tpfs.
                    if (tpfs.existID(identifier)){
                        tpfs.deleteID(identifier);
                    }
                    tpfs.insert(profile);
                }
            }

            @Override
            public EmergencyProfile popEmergencyProfile(byte[] identifier) throws Exception {
                // Emergency profiles are also consumed on read: query then delete, both under the
                // epfs lock.
                synchronized (epfs){
                    EmergencyProfile profile = epfs.query(identifier);
                    epfs.delete(identifier);
                    return profile;
                }
            }

            @Override
            public void putEmergencyProfile(EmergencyProfile profile) throws Exception {
                synchronized (epfs){ epfs.insert(profile); }
            }
        };
    }

    public void launch() throws InterruptedException{
        // The error builder, both registration builder sets and serial ID 8 are registered before
        // the three session factories, all on ACS.reg_port.
        channel = new EZBootstrap()
                .message(ErrorMessage.builder, -1)
                .messages(RegistrationMessageBuilders.ALL)
                .messages(EnhancedRegistrationMessageBuilders.ALL)
                .messageSerialID((short)8)
                .session(new ChannelHandlerFactory<SessionHandler>() {
                    // Each factory call builds a fresh handler, so handlers share nothing but the
                    // data interface passed to them.
                    public SessionHandler newHandler() {
                        return new RegistrationACSHandler(profile_setter);
                    }
                })
                .session(new ChannelHandlerFactory<SessionHandler>() {
                    @Override
                    public SessionHandler newHandler() {
                        return new ProfileAnonymizationEmergencyACSHandler(enhanced_profile_getter);
                    }
                })
                .session(new ChannelHandlerFactory<SessionHandler>() {
                    @Override
                    public SessionHandler newHandler() {
                        return new ProfileAnonymizationTemporaryACSHandler(enhanced_profile_getter);
                    }
                })
                .bind(ACS.reg_port);
    }

    public Channel getChannel(){
        return channel;
    }

    public void waitUntilClose() throws InterruptedException {
        // Blocks the calling thread until the server channel closes.
        channel.closeFuture().sync();
    }

    /**
     * Closes the server channel and waits until the close completes.
     */
    public void close() throws InterruptedException{
        channel.close().sync();
    }
}
