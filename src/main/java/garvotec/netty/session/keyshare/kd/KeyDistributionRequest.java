/*
 * Carries the client Profile for a key distribution session request; the no-argument constructor
 * leaves it null until setClientProfile is called.
 */
package garvotec.netty.session.keyshare.kd;

import garvotec.netty.session.SessionRequest;
import garvotec.secret.Profile;

public class KeyDistributionRequest implements SessionRequest {

    protected Profile clientProfile;

    public KeyDistributionRequest() {
    }

    public KeyDistributionRequest(Profile clientProfile) {
        setClientProfile(clientProfile);
    }

    public void setClientProfile(Profile clientProfile) {
        this.clientProfile = clientProfile;
    }

    public Profile getClientProfile() {
        return clientProfile;
    }

}
