/*
 * Holds one fixed-size record of an identifier, an emergency identifier and an emergency key, plus
 * a provider string that defaults to ACS.auth_IP. The constructors check each array length.
 * getBytes writes the three arrays back to back, and the byte-array constructor splits them again.
 * The provider is not part of those bytes, so a round trip always yields the default provider.
 */
package garvotec.secret;

import garvotec.service.acs.ACS;
import garvotec.toolkit.CipherUtil;

import java.util.Arrays;

public class EmergencyProfile {
	public static final int ID_LENGTH = Identity.ID_LENGTH;
	public static final int EID_LENGTH = CipherUtil.HASH_LENGTH;
	public static final int EK_LENGTH = CipherUtil.HASH_LENGTH;
	public final static int TOTAL_LENGTH = ID_LENGTH + EID_LENGTH + EK_LENGTH;

	protected final String provider;
	protected final byte[] identifier;
	protected final byte[] emergencyIdentifier;
	protected final byte[] emergencyKey;

	public EmergencyProfile(byte[] identifier, byte[] emergencyIdentifier, byte[] emergencyKey) {
		this(identifier, emergencyIdentifier, emergencyKey, null);
	}

	public EmergencyProfile(byte[] identifier, byte[] emergencyIdentifier, byte[] emergencyKey, String provider) {
		if (identifier.length != ID_LENGTH) {
			throw new IllegalArgumentException("illegal id size: " + identifier.length);
		}
		if (emergencyIdentifier.length != EID_LENGTH) {
			throw new IllegalArgumentException("illegal ts size: " + emergencyIdentifier.length);
		}
		if (emergencyKey.length != EK_LENGTH) {
			throw new IllegalArgumentException("illegal tk size: " + emergencyKey.length);
		}
		if (provider == null) {
			provider = ACS.auth_IP;
		}
		// The arrays are stored as given, not copied, and the getters return them, so a change
		// made on either side alters equals and hashCode.
		this.identifier = identifier;
		this.emergencyIdentifier = emergencyIdentifier;
		this.emergencyKey = emergencyKey;
		this.provider = provider;
	}

	public EmergencyProfile(byte[] bytes) {
		// The last slice runs to the end of the input, so any length other than TOTAL_LENGTH ends
		// in an exception: input that is too long fails the key-length check, and input that is
		// too short fails a check or the copy.
		this(Arrays.copyOfRange(bytes, 0, ID_LENGTH), Arrays.copyOfRange(bytes, ID_LENGTH, ID_LENGTH + EID_LENGTH), Arrays.copyOfRange(bytes, ID_LENGTH + EID_LENGTH, bytes.length));
	}

	public byte[] getIdentifier() {
		return identifier;
	}

	public byte[] getEmergencyIdentifier() {
		return emergencyIdentifier;
	}

	public byte[] getEmergencyKey() {
		return emergencyKey;
	}

	public String getProvider() {
		return provider;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof EmergencyProfile)) {
			return false;
		}

		final EmergencyProfile target = (EmergencyProfile) obj;
		// provider is never null after construction, so this call cannot fail on it.
		return Arrays.equals(this.identifier, target.identifier) && this.provider.equals(target.provider) && Arrays.equals(this.emergencyIdentifier, target.emergencyIdentifier)
				&& Arrays.equals(this.emergencyKey, target.emergencyKey);
	}

	@Override
	public int hashCode() {
		int ret = 1;
		ret = ret * 31 + provider.hashCode();
		ret = ret * 31 + Arrays.hashCode(identifier);
		ret = ret * 31 + Arrays.hashCode(emergencyIdentifier);
		ret = ret * 31 + Arrays.hashCode(emergencyKey);
		return ret;
	}

	@Override
	public String toString() {
		String ret = "{ ";
		// readable manner
		ret += CipherUtil.hexDump(identifier, 0, 4) + " !{ ";
		ret += CipherUtil.hexDump(emergencyIdentifier, 0, 4) + ", ";
		ret += CipherUtil.hexDump(emergencyKey, 0, 4) + " } }";
		ret += "@" + provider;
		return ret;
	}

	public byte[] getBytes() {
		return CipherUtil.concat(this.identifier, this.emergencyIdentifier, this.emergencyKey);
	}
}
