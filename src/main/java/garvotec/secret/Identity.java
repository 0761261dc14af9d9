/*
 * Pairs a fixed-length identifier with a provider string that defaults to ACS.auth_IP, and rejects
 * identifiers of any other length.
 */
package garvotec.secret;

import garvotec.service.acs.ACS;
import garvotec.toolkit.CipherUtil;

import java.util.Arrays;

public class Identity {
	public static final int ID_LENGTH = CipherUtil.PARA_LENGTH;

	protected final String provider;
	protected final byte[] identifier;

	public Identity(byte[] identifier) {
		this(identifier, null);
	}

	public Identity(byte[] identifier, String provider) {
		// The provider default is set before the length check, and the identifier array is kept
		// without copying.
		if (provider == null) {
			provider = ACS.auth_IP;
		}
		if (identifier.length != ID_LENGTH) {
			throw new IllegalArgumentException("illegal id size: " + identifier.length);
		}
		this.identifier = identifier;
		this.provider = provider;
	}

	public byte[] getIdentifier() {
		return identifier;
	}

	public String getProvider() {
		return provider;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof Identity)) {
			return false;
		}
		final Identity target = (Identity) obj;
		return CipherUtil.equals(this.identifier, target.identifier) && this.provider.equals(target.provider);
	}

	@Override
	public int hashCode() {
		int ret = 1;
		ret = ret * 31 + provider.hashCode();
		ret = ret * 31 + Arrays.hashCode(identifier);
		return ret;
	}

	@Override
	public String toString() {
		// Prints CipherUtil.hexDump of the identifier with arguments 0 and 4, then "@" and the
		// provider.
		return CipherUtil.hexDump(identifier, 0, 4) + "@" + provider;
	}
}
