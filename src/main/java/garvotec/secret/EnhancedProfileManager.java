/*
 * Bundles one Profile, an optional TemporaryProfile and a set of EmergencyProfiles, and converts
 * them to and from one byte array. The layout is the Profile bytes, then a TemporaryProfile-sized
 * block that is all zeros when there is none, then each emergency profile in set iteration order.
 * The pop and put methods let callers take out or replace the temporary profile and take emergency
 * profiles out one at a time.
 */
package garvotec.secret;

import garvotec.toolkit.CipherUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

public class EnhancedProfileManager implements Comparable<EnhancedProfileManager> {
	protected Profile primitiveProfile;
	protected TemporaryProfile temporaryProfile;
	protected Set<EmergencyProfile> emergencyProfiles;

	public EnhancedProfileManager(Profile primitive, EmergencyProfile... emergency) {
		this(primitive, null, Arrays.asList(emergency));
	}

	public EnhancedProfileManager(Profile primitive, Collection<? extends EmergencyProfile> emergency) {
		this(primitive, null, emergency);
	}

	public EnhancedProfileManager(Profile primitive, TemporaryProfile temporary, EmergencyProfile... emergency) {
		this(primitive, temporary, Arrays.asList(emergency));
	}

	public EnhancedProfileManager(Profile primitive, TemporaryProfile temporary, Collection<? extends EmergencyProfile> emergency) {
		this.primitiveProfile = primitive;
		this.temporaryProfile = temporary;
		// Copying into a HashSet drops emergency profiles that are equal by
		// EmergencyProfile.equals, and later changes to the passed collection do not show here.
		this.emergencyProfiles = new HashSet<>(emergency);
	}

	public EnhancedProfileManager(byte[] bytes) {
		// Sub-profiles built from bytes get the default provider, since provider strings are not
		// serialized.
		this.primitiveProfile = new Profile(Arrays.copyOfRange(bytes, 0, Profile.TOTAL_LENGTH));
		byte[] temporary = Arrays.copyOfRange(bytes, Profile.TOTAL_LENGTH, Profile.TOTAL_LENGTH + TemporaryProfile.TOTAL_LENGTH);
		// an all-zero block stands for no temporary profile (see getBytes)
		this.temporaryProfile = Arrays.equals(temporary, new byte[temporary.length]) ? null : new TemporaryProfile(temporary);
		this.emergencyProfiles = new HashSet<>();
		// Integer division ignores trailing bytes. With P, T and E as the three total lengths, an
		// input of P + T + 2E + 5 bytes gives 2 emergency profiles, and the last 5 bytes are
		// skipped.
		int emergencyProfileNum = (bytes.length - Profile.TOTAL_LENGTH - TemporaryProfile.TOTAL_LENGTH) / EmergencyProfile.TOTAL_LENGTH;
		for (int i = 0; i < emergencyProfileNum; i++) {
			this.emergencyProfiles.add(new EmergencyProfile(
					Arrays.copyOfRange(bytes, Profile.TOTAL_LENGTH + TemporaryProfile.TOTAL_LENGTH + i * EmergencyProfile.TOTAL_LENGTH, Profile.TOTAL_LENGTH + TemporaryProfile.TOTAL_LENGTH + (i + 1)
							* EmergencyProfile.TOTAL_LENGTH)));
		}
	}

	public Profile getPrimitiveProfile() {
		return primitiveProfile;
	}

	public TemporaryProfile getTemporaryProfile() {
		return temporaryProfile;
	}

	public Set<EmergencyProfile> getEmergencyProfiles() {
		// This returns the live set, so changes made to it change this manager.
		return emergencyProfiles;
	}

	/**
	 * This leaves temporaryProfile null until a new one is put.
	 */
	public TemporaryProfile popTemporaryProfile() {
		TemporaryProfile ret = this.temporaryProfile;
		this.temporaryProfile = null;
		return ret;
	}

	public void putTemporaryProfile(TemporaryProfile tp) {
		this.temporaryProfile = tp;
	}

	public EmergencyProfile popEmergencyProfile() {
		// Take the first one as the emergency comm channel
		Iterator<EmergencyProfile> it = this.emergencyProfiles.iterator();
		// HashSet order decides which profile is taken, so the choice is not tied to insertion
		// order. An empty set makes next() throw NoSuchElementException.
		EmergencyProfile ret = it.next();
		it.remove();
		return ret;
	}

	public void putEmergencyProfile(EmergencyProfile ep) {
		this.emergencyProfiles.add(ep);
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof EnhancedProfileManager)) {
			return false;
		}
		final EnhancedProfileManager target = (EnhancedProfileManager) obj;
		// The temporary profile may be null, which is why Objects.equals is used here and
		// Objects.hashCode below.
		return this.primitiveProfile.equals(target.primitiveProfile) && Objects.equals(this.temporaryProfile, target.temporaryProfile) && this.emergencyProfiles.equals(target.emergencyProfiles);
	}

	@Override
	public int hashCode() {
		int ret = 1;
		ret = ret * 31 + primitiveProfile.hashCode();
		ret = ret * 31 + Objects.hashCode(temporaryProfile);
		ret = ret * 31 + emergencyProfiles.hashCode();
		return ret;
	}

	@Override
	public String toString() {
		String ret = "{ ";
		// readable manner
		ret += CipherUtil.hexDump(this.primitiveProfile.identifier, 0, 4) + ", ";
		ret += CipherUtil.hexDump(this.primitiveProfile.privateKey, 0, 4) + ", ";
		ret += CipherUtil.hexDump(this.primitiveProfile.signatureKey, 0, 4);
		if (this.temporaryProfile != null) {
			ret += "; " + CipherUtil.hexDump(this.temporaryProfile.temporarySequence, 0, 4) + ", ";
			ret += CipherUtil.hexDump(this.temporaryProfile.temporaryKey, 0, 4);
		}
		ret += " !{";
		for (final EmergencyProfile epf : this.emergencyProfiles)
			ret += CipherUtil.hexDump(epf.emergencyIdentifier, 0, 4) + "," + CipherUtil.hexDump(epf.emergencyKey, 0, 4) + ";";
		ret += "}}";
		ret += "@" + primitiveProfile.provider;
		return ret;
	}

	/**
	 * The arguments are swapped, so the manager with the higher toString hash code sorts first in
	 * ascending order.
	 */
	@Override
	public int compareTo(final EnhancedProfileManager target) {
		// Ordering uses toString hash codes, so distinct managers can compare as 0.
		return Integer.compare(target.toString().hashCode(), this.toString().hashCode());
	}

	public byte[] getBytes() {
		int emergencyProfileNum = this.emergencyProfiles.size();
		// The array is sized exactly for the three parts, so the puts below fill it with no space
		// left over.
		byte[] bytes = new byte[Profile.TOTAL_LENGTH + TemporaryProfile.TOTAL_LENGTH + emergencyProfileNum * EmergencyProfile.TOTAL_LENGTH];
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		byteBuffer.put(this.primitiveProfile.getBytes());
		if (this.temporaryProfile != null)
			byteBuffer.put(this.temporaryProfile.getBytes());
		else	// left as zeros
			byteBuffer.position(byteBuffer.position() + TemporaryProfile.TOTAL_LENGTH);
		for (final EmergencyProfile epf : this.emergencyProfiles)
			byteBuffer.put(epf.getBytes());
		return bytes;
	}
}
