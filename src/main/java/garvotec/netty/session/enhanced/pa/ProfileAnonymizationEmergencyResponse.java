/*
 * Empty marker fired by the client handler once the emergency profile is stored.
 */
package garvotec.netty.session.enhanced.pa;

import garvotec.netty.session.SessionResponse;

public class ProfileAnonymizationEmergencyResponse implements SessionResponse {
}
