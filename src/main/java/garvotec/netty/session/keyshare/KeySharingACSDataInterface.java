/*
 * Declares one lookup from raw certificate-number bytes to a Profile.
 */
package garvotec.netty.session.keyshare;

import garvotec.secret.Profile;

public interface KeySharingACSDataInterface 
{
	/**
	 * 根据用户证书号 return Profile
	 */
	Profile getProfile(byte[] certno) throws Exception;
}
