/*
 * Serves the key agreement and key distribution exchanges between a server and the ACS over one
 * bound channel. Both session handlers read profiles through the same profile_getter, which the
 * database constructor builds as a lookup locked on the database object. launch must run before
 * getChannel, waitUntilClose or close, because they use the channel it stores.
 */
package garvotec.service.acs;

import garvotec.database.ProfileDatabase;
import garvotec.netty.bootstrap.ChannelHandlerFactory;
import garvotec.netty.bootstrap.EZBootstrap;
import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.keyshare.KeySharingACSDataInterface;
import garvotec.netty.session.keyshare.KeySharingMessageBuilders;
import garvotec.netty.session.keyshare.ka.PostKeyAgreementACSHandler;
import garvotec.netty.session.keyshare.kd.PostKeyDistributionACSHandler;
import garvotec.secret.Profile;

import io.netty.channel.Channel;

public class AuthenticationACS {

	protected KeySharingACSDataInterface profile_getter;
	protected Channel channel;

	public AuthenticationACS(KeySharingACSDataInterface profile_getter){
		this.profile_getter = profile_getter;
	}

	public AuthenticationACS(final ProfileDatabase database){
		this.profile_getter = new KeySharingACSDataInterface(){

			@Override
			public Profile getProfile(byte[] profileID) throws Exception{
				// Locking on the database object stops concurrent handlers from running queries on
				// it at the same time.
				synchronized(database){
					return database.query(profileID);
				}
			}

		};
	}

	public void launch() throws InterruptedException{
		// ErrorMessage is registered with id -1 next to the SERVER2ACS builders. Each factory
		// creates a new handler on every newHandler call, so the handlers share only
		// profile_getter.
		channel = new EZBootstrap()
		.message(ErrorMessage.builder,-1)
		.messages(KeySharingMessageBuilders.SERVER2ACS)
		.messageSerialID((short)1)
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
		.bind(ACS.auth_port);
	}

	public Channel getChannel(){ return channel; }

	public void waitUntilClose() throws InterruptedException{
		channel.closeFuture().sync();
	}

	public void close() throws InterruptedException{
		channel.close().sync();
	}

}
