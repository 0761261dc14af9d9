/*
 * Local request that starts the client side of the temporary exchange, carrying the client's
 * profile manager.
 */
package garvotec.netty.session.enhanced.pa;

import garvotec.netty.session.SessionRequest;
import garvotec.secret.EnhancedProfileManager;

public class ProfileAnonymizationTemporaryRequest implements SessionRequest {
    protected EnhancedProfileManager clientProfile;

    /**
     * Leaves the manager null; setClientProfile must be called before the client handler receives
     * the request, since the handler dereferences the manager at once.
     */
    public ProfileAnonymizationTemporaryRequest() {
    }

    public ProfileAnonymizationTemporaryRequest(EnhancedProfileManager clientProfile) {
        setClientProfile(clientProfile);
    }

    public void setClientProfile(EnhancedProfileManager clientProfile) {
        this.clientProfile = clientProfile;
    }

    public EnhancedProfileManager getClientProfile() {
        return clientProfile;
    }
}
