/*
 * One table maps integer keys 38 to 41 to the builders of the C2A and A2C messages of the
 * emergency and temporary profile anonymization families. It is built once during class
 * initialization, and its keys sit just above the 28 to 37 range of
 * EnhancedKeySharingMessageBuilders.
 */
package garvotec.netty.session.enhanced;

import garvotec.netty.codec.Message;
import garvotec.netty.session.enhanced.pa.ProfileAnonymizationEmergencyMessage;
import garvotec.netty.session.enhanced.pa.ProfileAnonymizationTemporaryMessage;

import java.util.HashMap;
import java.util.Map;

public class EnhancedRegistrationMessageBuilders {
    public static Map<Integer, Message.Builder> ALL = initAllEnhancedRegistrationMessages();


    private static Map<Integer, Message.Builder> initAllEnhancedRegistrationMessages() {
        Map<Integer, Message.Builder> builderMap = new HashMap<>();
        builderMap.put(38, ProfileAnonymizationEmergencyMessage.C2A.builder);
        builderMap.put(39, ProfileAnonymizationEmergencyMessage.A2C.builder);
        builderMap.put(40, ProfileAnonymizationTemporaryMessage.C2A.builder);
        builderMap.put(41, ProfileAnonymizationTemporaryMessage.A2C.builder);
        return builderMap;
    }
}
