/*
 * Round-trip check that registers an enhanced profile over the network and prints it. It encodes
 * the profile to bytes shown as hex, rebuilds a manager from those bytes and prints it again so
 * the two printouts can be compared by eye.
 */
package garvotec.test;

import garvotec.secret.EnhancedProfileManager;
import garvotec.service.register.EnhancedProfileRegistrationClient;
import garvotec.toolkit.Converter;

public class ArbitaryTest {

    public static void main(String[] args)  throws Exception {

        EnhancedProfileManager profile = EnhancedProfileRegistrationClient.register();
        System.out.println(profile);
        byte[] encoded = profile.getBytes();
        System.out.println(Converter.BytesToHexString(encoded));
        EnhancedProfileManager decoded = new EnhancedProfileManager(encoded);
        System.out.println(decoded);

    }
}
