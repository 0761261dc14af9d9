/*
 * Saves EnhancedProfileManager instances to card files with EZCardLoader and loads them back,
 * comparing them with equals and hashCode. Profiles are built from random bytes of the lengths the
 * profile classes declare. A further test checks that compareTo orders two managers consistently
 * when one has a toString hash of Integer.MIN_VALUE.
 */
package garvotec.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import garvotec.secret.EmergencyProfile;
import garvotec.secret.EnhancedProfileManager;
import garvotec.secret.Profile;
import garvotec.secret.TemporaryProfile;

import java.io.File;
import java.security.SecureRandom;

import org.junit.Test;

public class EZCardLoaderTest {

	private static final SecureRandom random = new SecureRandom();

	private static byte[] bytes(int length) {
		byte[] b = new byte[length];
		random.nextBytes(b);
		return b;
	}

	/**
	 * Each call writes a fresh temporary card, removed when the JVM exits, and reads it back with
	 * the same password.
	 */
	private static EnhancedProfileManager reload(EnhancedProfileManager manager) throws Exception {
		File card = File.createTempFile("test", ".card");
		card.deleteOnExit();
		EZCardLoader.saveEnhancedProfile(manager, card, "0000");
		return EZCardLoader.loadEnhancedProfile(card, "0000");
	}

	@Test
	public void cardsOfEveryShapeLoadBack() throws Exception {
		// One ID is shared by the profile and every emergency and temporary profile built from it.
		byte[] id = bytes(Profile.ID_LENGTH);
		Profile profile = new Profile(id, bytes(Profile.PK_LENGTH), bytes(Profile.SK_LENGTH));
		EmergencyProfile first = new EmergencyProfile(id, bytes(EmergencyProfile.EID_LENGTH), bytes(EmergencyProfile.EK_LENGTH));
		EmergencyProfile second = new EmergencyProfile(id, bytes(EmergencyProfile.EID_LENGTH), bytes(EmergencyProfile.EK_LENGTH));

		EnhancedProfileManager noTemporary = new EnhancedProfileManager(profile, first, second);
		EnhancedProfileManager loaded = reload(noTemporary);
		assertEquals(profile, loaded.getPrimitiveProfile());
		// A manager saved without a temporary profile must load with none.
		assertNull(loaded.getTemporaryProfile());
		assertEquals(noTemporary.getEmergencyProfiles(), loaded.getEmergencyProfiles());
		assertEquals(noTemporary, loaded);
		assertEquals(noTemporary.hashCode(), loaded.hashCode());
		// getBytes and the byte constructor must round-trip as well, without any file.
		assertEquals(noTemporary, new EnhancedProfileManager(noTemporary.getBytes()));

		TemporaryProfile temporary = new TemporaryProfile(id, bytes(TemporaryProfile.TS_LENGTH), bytes(TemporaryProfile.TK_LENGTH));
		// These cover a temporary profile with zero, one and two emergency profiles.
		for (EnhancedProfileManager manager : new EnhancedProfileManager[] {
				new EnhancedProfileManager(profile, temporary),
				new EnhancedProfileManager(profile, temporary, first),
				new EnhancedProfileManager(profile, temporary, first, second) })
			assertEquals(manager, reload(manager));
	}

	@Test
	public void managersCompareWithoutOverflow() {
		Profile profile = new Profile(bytes(Profile.ID_LENGTH), bytes(Profile.PK_LENGTH), bytes(Profile.SK_LENGTH));
		// The two managers share one profile and differ only in toString and their anonymous
		// class.
		EnhancedProfileManager lowest = new EnhancedProfileManager(profile) {
			@Override
			public String toString() {
				return "polygenelubricants";	// hash code Integer.MIN_VALUE
			}
		};
		EnhancedProfileManager other = new EnhancedProfileManager(profile) {
			@Override
			public String toString() {
				return "a";
			}
		};
		// The two comparisons must have opposite signs, with the manager whose hash is
		// Integer.MIN_VALUE ordered after the other.
		assertTrue(lowest.compareTo(other) > 0 && other.compareTo(lowest) < 0);
	}
}
