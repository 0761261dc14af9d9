/*
 * Storage hook through which the server saves each newly created Profile.
 */
package garvotec.netty.session.register;

import garvotec.secret.Profile;

public interface RegistrationACSDataInterface
{
	public void put(Profile pf) throws Exception;
}
