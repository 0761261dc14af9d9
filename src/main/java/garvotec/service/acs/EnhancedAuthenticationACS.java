/*
 * Serves the plain and enhanced key distribution exchanges between a server and the ACS on the
 * authentication port. The three-database constructor puts permanent, temporary and emergency
 * profile storage behind two data interfaces. The plain handlers read permanent profiles, while
 * the enhanced handlers check permanent profiles and take or store temporary and emergency ones.
 * Each operation holds the lock of its own database object, so a read followed by a delete runs as
 * one step with respect to other calls through these interfaces.
 */
package garvotec.service.acs;

import garvotec.database.EmergencyProfileDatabase;
import garvotec.database.ProfileDatabase;
import garvotec.database.TemporaryProfileDatabase;
import garvotec.netty.bootstrap.ChannelHandlerFactory;
import garvotec.netty.bootstrap.EZBootstrap;
import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.enhanced.EnhancedKeySharingMessageBuilders;
import garvotec.netty.session.enhanced.EnhancedProfileACSDataInterface;
import garvotec.netty.session.enhanced.ekd.PostEnhancedKeyDistributionACSHandler;
import garvotec.netty.session.enhanced.sekd.PostSynchronizedEnhancedKeyDistributionACSHandler;
import garvotec.netty.session.keyshare.KeySharingACSDataInterface;
import garvotec.netty.session.keyshare.KeySharingMessageBuilders;
import garvotec.netty.session.keyshare.ka.PostKeyAgreementACSHandler;
import garvotec.netty.session.keyshare.kd.PostKeyDistributionACSHandler;
import garvotec.secret.EmergencyProfile;
import garvotec.secret.Profile;
import garvotec.secret.TemporaryProfile;

import io.netty.channel.Channel;

public class EnhancedAuthenticationACS {

	protected KeySharingACSDataInterface profile_getter;
	protected EnhancedProfileACSDataInterface enhanced_profile_getter;
	protected Channel channel;

	/**
	 * Uses the given interfaces as they are; no locking is added around them.
	 */
	public EnhancedAuthenticationACS(
			KeySharingACSDataInterface profile_getter,
			EnhancedProfileACSDataInterface enhanced_profile_getter){
		this.profile_getter = profile_getter;
		this.enhanced_profile_getter = enhanced_profile_getter;
	}

	/**
	 * As in AuthenticationACS, database access is serialized on each database object.
	 */
	public EnhancedAuthenticationACS(final ProfileDatabase ppfs, final TemporaryProfileDatabase tpfs, final EmergencyProfileDatabase epfs){
		this.profile_getter = new KeySharingACSDataInterface(){

			@Override
			public Profile getProfile(byte[] id) throws Exception{
				synchronized(ppfs){ return ppfs.query(id); }
			}

		};

		this.enhanced_profile_getter = new EnhancedProfileACSDataInterface(){

			@Override
			public boolean existProfile(byte[] id) throws Exception{
				// Checks only the permanent database; temporary and emergency profiles are not
				// consulted.
				synchronized(ppfs){ return ppfs.exist(id); }
			}

			// A found profile is deleted after it is read, so each temporary sequence can be used
			// at most once.
			@Override
			public TemporaryProfile popTemporaryProfileByTS(byte[] ts) throws Exception{
				synchronized(tpfs){
					// Query and delete run under one lock on tpfs, so two concurrent pops of the
					// same sequence through this interface cannot both receive the profile.
					TemporaryProfile ret = tpfs.queryTS(ts);
					if(ret != null) tpfs.deleteTS(ts);
					return ret;
				}
			}

			@Override
			public TemporaryProfile popTemporaryProfileByID(byte[] id) throws Exception{
				synchronized(tpfs){
					// Follows the same take-once rule as the lookup by sequence, but is keyed on
					// the identity.
					TemporaryProfile ret = tpfs.queryID(id);
					if(ret != null) tpfs.deleteID(id);
					return ret;
				}
			}

			@Override
			public void putTemporaryProfile(TemporaryProfile tprofile) throws Exception{
				synchronized(tpfs){
					// Any existing profile for the same identity is deleted first, so an identity
					// keeps only the newest temporary profile stored through this method.
					if(tpfs.existID(tprofile.getIdentifier())) tpfs.deleteID(tprofile.getIdentifier());
					tpfs.insert(tprofile);
				}
			}

			// The delete runs even when no profile was found.
			@Override
			public EmergencyProfile popEmergencyProfile(byte[] id) throws Exception{
				synchronized(epfs){
					EmergencyProfile ret = epfs.query(id);
					epfs.delete(id);
					return ret;
				}
			}

			@Override
			public void putEmergencyProfile(EmergencyProfile eprofile) throws Exception{
				// Inserts without first checking for an existing entry, unlike
				// putTemporaryProfile.
				synchronized(epfs){ epfs.insert(eprofile); }
			}

		};
	}

	public void launch() throws InterruptedException{
		// Serial id 6 and both SERVER2ACS builder sets are used here. The four factories each
		// return a new handler on every call: the first two use profile_getter and the last two
		// use enhanced_profile_getter. The port is ACS.auth_port, the same one AuthenticationACS
		// binds.
		channel = new EZBootstrap()
		.message(ErrorMessage.builder,-1)
		.messages(KeySharingMessageBuilders.SERVER2ACS)
		.messages(EnhancedKeySharingMessageBuilders.SERVER2ACS)
		.messageSerialID((short)6)
		.session(new ChannelHandlerFactory<SessionHandler>(){
			public SessionHandler newHandler(){
				return new PostKeyAgreementACSHandler(profile_getter);
			}
		})
		.session(new ChannelHandlerFactory<SessionHandler>(){
			public SessionHandler newHandler(){
				return new PostKeyDistributionACSHandler(profile_getter);
			}
		})
		.session(new ChannelHandlerFactory<SessionHandler>(){
			public SessionHandler newHandler(){
				return new PostEnhancedKeyDistributionACSHandler(enhanced_profile_getter);
			}
		})
		.session(new ChannelHandlerFactory<SessionHandler>(){
			public SessionHandler newHandler(){
				return new PostSynchronizedEnhancedKeyDistributionACSHandler(enhanced_profile_getter);
			}
		})
		.bind(ACS.auth_port);
	}

	public Channel getChannel(){ return channel; }

	/**
	 * Requires launch to have stored the channel first.
	 */
	public void waitUntilClose() throws InterruptedException{
		channel.closeFuture().sync();
	}

	public void close() throws InterruptedException{
		channel.close().sync();
	}

}
