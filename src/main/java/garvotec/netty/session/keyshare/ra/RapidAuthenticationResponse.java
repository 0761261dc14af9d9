/*
 * Empty marker that the client fires once S2C2 arrives.
 */
package garvotec.netty.session.keyshare.ra;

import garvotec.netty.session.SessionResponse;

public class RapidAuthenticationResponse
implements SessionResponse {
	public RapidAuthenticationResponse() {
		super();
	}
}
