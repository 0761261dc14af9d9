/*
 * Carries up the pipeline the Profile that RegistrationClientHandler rebuilds from the A2C reply;
 * the no-argument constructor leaves it null.
 */
package garvotec.netty.session.register;

import garvotec.netty.session.SessionResponse;
import garvotec.secret.Profile;

/**
 * a container for all responding data RegistrationHandler may need
 *
 */
public class RegistrationResponse implements SessionResponse
{
	public RegistrationResponse(){}
	public RegistrationResponse(Profile pf)
	{
		super();
		setProfile(pf);
	}
	protected Profile pf;
	public void setProfile(Profile pf)
	{
		this.pf = pf;
	}
	public Profile getProfile()
	{
		return pf;
	}
}
