/*
 * Holds one status byte and the server ID, filled by the client handler after the postcalculation
 * and sent up the pipeline.
 */
package garvotec.netty.session.signature.chk;

import garvotec.netty.session.SessionResponse;

public class SignatureStatusCheckingResponse implements SessionResponse {
	protected byte status;
	protected byte[] IDs;
	
	public SignatureStatusCheckingResponse(){}
	public SignatureStatusCheckingResponse(byte status, byte[] serverID){
		setSignatureStatus(status);
		setServerID(serverID);
	}
	
	public void setSignatureStatus(byte s){status = s;}
	/**
	 * Keeps the given array reference as it is.
	 */
	public void setServerID(byte[] s){IDs = s;}
	
	public byte getSignatureStatus(){return status;}
	public byte[] getServerID(){return IDs;}
}
