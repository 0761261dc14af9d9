/*
 * Holds the three inputs the confirmation client handler loads into its protocol: the signer's
 * Profile, the server identifier and the Signature to confirm. Setters store the given references
 * as they are, with no length or null checks.
 */
package garvotec.netty.session.signature.cfrm;

import garvotec.netty.session.SessionRequest;
import garvotec.secret.Profile;
import garvotec.secret.Signature;

public class SignatureConfirmationRequest implements SessionRequest
{
	public SignatureConfirmationRequest(){super();}
	public SignatureConfirmationRequest(Profile pf, byte[] sID, Signature s)
	{
		super();
		setProfile(pf);
		setServerID(sID);
		setSignature(s);
	}
	protected Profile profile;
	protected byte[] serverID;
	protected Signature signature;

	public void setProfile(Profile profile)
	{
		this.profile = profile;
	}
	public void setServerID(byte[] serverID)
	{
		this.serverID = serverID;
	}
	public void setSignature(Signature s)
	{
		this.signature = s;
	}
	public Profile getProfile()
	{
		return profile;
	}
	public byte[] getServerID()
	{
		return serverID;
	}
	public Signature getSignature()
	{
		return signature;
	}

}
