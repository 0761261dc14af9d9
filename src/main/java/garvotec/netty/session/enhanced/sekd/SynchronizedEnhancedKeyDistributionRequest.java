/*
 * Carries the client's EnhancedProfileManager into a session as a SessionRequest; the client
 * handler accepts it in its first state and takes the profile manager from it to start the
 * exchange.
 */
package garvotec.netty.session.enhanced.sekd;

import garvotec.netty.session.SessionRequest;
import garvotec.secret.EnhancedProfileManager;

/*
 * 该请求携带客户端档案，可通过 getClientProfile / setClientProfile 读取或设置。
 */
public class SynchronizedEnhancedKeyDistributionRequest implements SessionRequest {
    protected
    EnhancedProfileManager clientProfile;																	// 客户端档案

    /**************************************************************************/
    public SynchronizedEnhancedKeyDistributionRequest() { super(); }


    /**
     * Same as the no-argument form followed by setClientProfile.
     */
    public SynchronizedEnhancedKeyDistributionRequest(EnhancedProfileManager clientProfile)
    { super(); setClientProfile(clientProfile); }

    /**************************************************************************/
    public void setClientProfile(EnhancedProfileManager clientProfile) { this.clientProfile = clientProfile; }
    public EnhancedProfileManager getClientProfile() { return clientProfile; }
}
