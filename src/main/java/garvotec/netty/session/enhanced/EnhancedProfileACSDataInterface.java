package garvotec.netty.session.enhanced;

import garvotec.secret.EmergencyProfile;
import garvotec.secret.TemporaryProfile;

/**
 * Profile store used on the ACS side. The pop methods take a profile out of the store; a profile
 * that must stay available has to be put back with the matching put method.
 */
public interface EnhancedProfileACSDataInterface {

    /**
     * check if the profile with given identity AIDc exists.
     * @param AIDc
     * @return true if such a profile exists.
     */
    boolean existProfile(byte[] AIDc) throws Exception;

    /**
     * Looks up the temporary profile by its TSc value and takes it out of the store.
     */
    TemporaryProfile popTemporaryProfileByTS(byte[] TSc) throws Exception;


    TemporaryProfile popTemporaryProfileByID(byte[] AIDc) throws Exception;

    void putTemporaryProfile(TemporaryProfile tp) throws Exception;


    /**
     * Takes the emergency profile for AIDc out of the store.
     */
    EmergencyProfile popEmergencyProfile(byte[] AIDc) throws Exception;

    void putEmergencyProfile(EmergencyProfile ep) throws Exception;
}
