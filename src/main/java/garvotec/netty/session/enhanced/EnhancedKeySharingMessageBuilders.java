/*
 * Three lookup tables map integer message type keys to the shared builders of the enhanced key
 * distribution messages and their synchronized variants. ALL holds keys 28 to 37. SERVER2ACS and
 * CLIENT2SERVER split that same set between them, with no key in both. Each table is filled once,
 * during class initialization, by its own init method, and a builder appears under the same key in
 * ALL and in exactly one subset.
 */
package garvotec.netty.session.enhanced;

import garvotec.netty.codec.Message;
import garvotec.netty.session.enhanced.ekd.EnhancedKeyDistributionMessage;
import garvotec.netty.session.enhanced.sekd.SynchronizedEnhancedKeyDistributionMessage;

import java.util.HashMap;
import java.util.Map;

public class EnhancedKeySharingMessageBuilders {
    public static Map<Integer, Message.Builder> ALL = initAllEnhancedKeySharingMessages();
    /**
     * Keys 29, 30, 34 and 35 hold only the S2A and A2S builders of both families.
     */
    public static Map<Integer, Message.Builder> SERVER2ACS = initPostEnhancedKeySharingMessages();
    /**
     * Keys 28, 31, 32, 33, 36 and 37, which are the C2S, S2C and S2CWithToken builders, are the
     * six keys of ALL that SERVER2ACS lacks.
     */
    public static Map<Integer, Message.Builder> CLIENT2SERVER = initEnhancedKeySharingMessages();

    private static Map<Integer, Message.Builder> initAllEnhancedKeySharingMessages() {
        // Reading a nested builder field here first initializes that message class, so a builder
        // that fails to construct also fails initialization of this class.
        Map<Integer, Message.Builder> builderMap = new HashMap<>();
        builderMap.put(28, EnhancedKeyDistributionMessage.C2S.builder);
        builderMap.put(29, EnhancedKeyDistributionMessage.S2A.builder);
        builderMap.put(30, EnhancedKeyDistributionMessage.A2S.builder);
        builderMap.put(31, EnhancedKeyDistributionMessage.S2C.builder);
        builderMap.put(32, EnhancedKeyDistributionMessage.S2CWithToken.builder);
        builderMap.put(33, SynchronizedEnhancedKeyDistributionMessage.C2S.builder);
        builderMap.put(34, SynchronizedEnhancedKeyDistributionMessage.S2A.builder);
        builderMap.put(35, SynchronizedEnhancedKeyDistributionMessage.A2S.builder);
        builderMap.put(36, SynchronizedEnhancedKeyDistributionMessage.S2C.builder);
        builderMap.put(37, SynchronizedEnhancedKeyDistributionMessage.S2CWithToken.builder);

        return builderMap;
    }

    private static Map<Integer, Message.Builder> initPostEnhancedKeySharingMessages() {
        Map<Integer, Message.Builder> builderMap = new HashMap<>();
        builderMap.put(29, EnhancedKeyDistributionMessage.S2A.builder);
        builderMap.put(30, EnhancedKeyDistributionMessage.A2S.builder);
        builderMap.put(34, SynchronizedEnhancedKeyDistributionMessage.S2A.builder);
        builderMap.put(35, SynchronizedEnhancedKeyDistributionMessage.A2S.builder);

        return builderMap;
    }

    private static Map<Integer, Message.Builder> initEnhancedKeySharingMessages() {
        Map<Integer, Message.Builder> builderMap = new HashMap<>();
        builderMap.put(28, EnhancedKeyDistributionMessage.C2S.builder);
        builderMap.put(31, EnhancedKeyDistributionMessage.S2C.builder);
        builderMap.put(32, EnhancedKeyDistributionMessage.S2CWithToken.builder);
        builderMap.put(33, SynchronizedEnhancedKeyDistributionMessage.C2S.builder);
        builderMap.put(36, SynchronizedEnhancedKeyDistributionMessage.S2C.builder);
        builderMap.put(37, SynchronizedEnhancedKeyDistributionMessage.S2CWithToken.builder);

        return builderMap;
    }
}
