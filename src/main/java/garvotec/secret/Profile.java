/*
 * Holds an identifier, a private key and a signature key of fixed lengths, plus a provider string
 * that defaults to ACS.auth_IP. getBytes concatenates the three arrays, and the byte-array
 * constructor splits them at the same offsets. The provider is left out of the bytes, so a rebuilt
 * profile always carries the default.
 */
package garvotec.secret;

import garvotec.service.acs.ACS;
import garvotec.toolkit.CipherUtil;

import java.util.Arrays;

public class Profile {
	public static final int ID_LENGTH = Identity.ID_LENGTH;
	public static final int PK_LENGTH = CipherUtil.KEY_LENGTH;
	public static final int SK_LENGTH = CipherUtil.KEY_LENGTH;
	/**
	 * EnhancedProfileManager slices its own byte layout by this total, so changing any part length
	 * moves every later field there.
	 */
	public static final int TOTAL_LENGTH = ID_LENGTH + PK_LENGTH + SK_LENGTH;

	protected final String provider;
	protected final byte[] identifier;
	protected final byte[] privateKey;
	protected final byte[] signatureKey;

	public Profile(byte[] identifier, byte[] privateKey, byte[] signatureKey) {
		this(identifier, privateKey, signatureKey, null);
	}

	public Profile(byte[] identifier, byte[] privateKey, byte[] signatureKey, String provider) {
		if (identifier.length != ID_LENGTH) {
			throw new IllegalArgumentException("illegal id size: " + identifier.length);
		}
		if (privateKey.length != PK_LENGTH) {
			throw new IllegalArgumentException("illegal pk size: " + privateKey.length);
		}
		if (signatureKey.length != SK_LENGTH) {
			throw new IllegalArgumentException("illegal sigk size: " + signatureKey.length);
		}
		if (provider == null) {
			provider = ACS.auth_IP;
		}
		// The arrays are kept as passed and returned as they are by the getters, so callers share
		// them with this object.
		this.identifier = identifier;
		this.privateKey = privateKey;
		this.signatureKey = signatureKey;
		this.provider = provider;
	}

	public Profile(byte[] bytes) {
		// The signature-key slice runs to the end of the input, so an input longer or shorter than
		// TOTAL_LENGTH fails a length check or the copy.
		this(Arrays.copyOfRange(bytes, 0, ID_LENGTH), Arrays.copyOfRange(bytes, ID_LENGTH, ID_LENGTH + PK_LENGTH), Arrays.copyOfRange(bytes, ID_LENGTH + PK_LENGTH, bytes.length));
	}

	public byte[] getIdentifier() {
		return identifier;
	}

	public byte[] getPrivateKey() {
		return privateKey;
	}

	public byte[] getSignatureKey() {
		return signatureKey;
	}

	public String getProvider() {
		return provider;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof Profile)) {
			return false;
		}
		final Profile target = (Profile) obj;
		// Identifier and key arrays are compared with CipherUtil.equals, while hashCode hashes
		// them with Arrays.hashCode.
		return CipherUtil.equals(this.identifier, target.identifier) && this.provider.equals(target.provider) && CipherUtil.equals(this.privateKey, target.privateKey)
				&& CipherUtil.equals(this.signatureKey, target.signatureKey);
	}

	@Override
	public int hashCode() {
		int ret = 1;
		ret = ret * 31 + provider.hashCode();
		ret = ret * 31 + Arrays.hashCode(identifier);
		ret = ret * 31 + Arrays.hashCode(privateKey);
		ret = ret * 31 + Arrays.hashCode(signatureKey);
		return ret;
	}

	@Override
	public String toString() {
		String ret = "{ ";
		// readable manner
		ret += CipherUtil.hexDump(identifier, 0, 4) + ", ";
		ret += CipherUtil.hexDump(privateKey, 0, 4) + ", ";
		ret += CipherUtil.hexDump(signatureKey, 0, 4) + " }";
		ret += "@" + provider;
		return ret;
	}

	public byte[] getBytes() {
		return CipherUtil.concat(this.identifier, this.privateKey, this.signatureKey);
	}
}
