/*
 * Starts a client key distribution exchange by carrying the EnhancedProfileManager from which the
 * waiting state pops a temporary profile.
 */
package garvotec.netty.session.enhanced.ekd;

import garvotec.netty.session.SessionRequest;
import garvotec.secret.EnhancedProfileManager;

public class EnhancedKeyDistributionRequest implements SessionRequest {
    protected EnhancedProfileManager clientProfile;

    /**
     * Leaves clientProfile null until setClientProfile is called.
     */
    public EnhancedKeyDistributionRequest() {}

    public EnhancedKeyDistributionRequest(EnhancedProfileManager clientProfile) {
        setClientProfile(clientProfile);
    }

    public void setClientProfile(EnhancedProfileManager clientProfile) { this.clientProfile = clientProfile; }
    public EnhancedProfileManager getClientProfile() { return clientProfile; }
}
