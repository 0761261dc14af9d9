/*
 * Empty marker fired by the client handler once the temporary profile is stored.
 */
package garvotec.netty.session.enhanced.pa;

import garvotec.netty.session.SessionResponse;

public class ProfileAnonymizationTemporaryResponse implements SessionResponse {
}
