/*
 * Reads and writes key profiles as text files holding one hex string per line. A plain profile
 * takes three lines: identifier, private key and signature key. The enhanced layout adds an
 * optional temporary pair, then a blank separator line, then any number of emergency pairs. The
 * password variants build one mask from CipherUtil.hash of the identifier and the password bytes
 * and pass every key line through CipherUtil.xor with it. The identifier stays in plain hex
 * because loading needs it to rebuild the mask. Any failure surfaces as a RuntimeException
 * wrapping the cause.
 */
package garvotec.toolkit;

import garvotec.secret.EmergencyProfile;
import garvotec.secret.EnhancedProfileManager;
import garvotec.secret.Profile;
import garvotec.secret.TemporaryProfile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;

/**
 * Load profile from a file formatted as below, one hex line each
 * <pre>
 *    {@code  id         }
 *    {@code  pk         }
 *    {@code  sk         }
 * </pre>
 * The keys are masked with a hash of the identifier and the password,
 * except in the unencrypted variants.
 */
public class EZCardLoader {

	/**
	 * Mirrors save: it parses the identifier first, rebuilds the mask from it and the password,
	 * then unmasks both keys. No check of the password is made here; the password affects the
	 * result only through the mask.
	 */
	public static Profile load(File file, String password) {
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			byte[] id = CipherUtil.parseHexBinary(br.readLine());
			byte[] encryptedPk = CipherUtil.parseHexBinary(br.readLine());
			byte[] encryptedSk = CipherUtil.parseHexBinary(br.readLine());
			// getBytes() uses the platform default charset, so the password must encode to the
			// same bytes at save and load time for the masks to match.
			byte[] pass = password.getBytes();
			byte[] mask = CipherUtil.hash(id, pass);

			// Relies on the same xor call with the same mask that save used to undo the masking;
			// the length constants fix the size of each key.
			byte[] pk = CipherUtil.xor(Profile.PK_LENGTH, encryptedPk, mask);
			byte[] sk = CipherUtil.xor(Profile.SK_LENGTH, encryptedSk, mask);

			return new Profile(id, pk, sk);
		} catch (Exception e) {
			// Any exception raised above, whether an I/O error or one thrown while parsing a line,
			// is rethrown unchecked with the original as cause.
			throw new RuntimeException("unexpected exception", e);
		}
	}

	/**
	 * Writes the lines in the order load reads them; only the keys are masked, so the identifier
	 * stays readable for rebuilding the mask. FileWriter replaces any existing content of the
	 * file.
	 */
	public static void save(Profile profile, File file, String password) {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
			byte[] id = profile.getIdentifier();
			byte[] pk = profile.getPrivateKey();
			byte[] sk = profile.getSignatureKey();
			byte[] pass = password.getBytes();
			byte[] mask = CipherUtil.hash(id, pass);

			byte[] encryptedPk = CipherUtil.xor(Profile.PK_LENGTH, pk, mask);
			byte[] encryptedSk = CipherUtil.xor(Profile.SK_LENGTH, sk, mask);
			bw.write(CipherUtil.hexDump(id));
			bw.newLine();
			bw.write(CipherUtil.hexDump(encryptedPk));
			bw.newLine();
			bw.write(CipherUtil.hexDump(encryptedSk));
			bw.newLine();
			bw.flush();
		} catch (Exception e) {
			throw new RuntimeException("unexpected exception", e);
		}
	}
	
	/**
	 * Same three-line layout as load, but the key lines are used as stored, so a file written by
	 * save would come back with its masked bytes as keys.
	 */
	public static Profile loadUnencryptedly(File file) {
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			byte[] id = CipherUtil.parseHexBinary(br.readLine());
			byte[] pk = CipherUtil.parseHexBinary(br.readLine());
			byte[] sk = CipherUtil.parseHexBinary(br.readLine());

			return new Profile(id, pk, sk);
		} catch (Exception e) {
			throw new RuntimeException("unexpected exception", e);
		}
	}
	
	public static void saveUnencryptedly(Profile profile, File file) {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
			byte[] id = profile.getIdentifier();
			byte[] pk = profile.getPrivateKey();
			byte[] sk = profile.getSignatureKey();

			bw.write(CipherUtil.hexDump(id));
			bw.newLine();
			bw.write(CipherUtil.hexDump(pk));
			bw.newLine();
			bw.write(CipherUtil.hexDump(sk));
			bw.newLine();
			bw.flush();
		} catch (Exception e) {
			throw new RuntimeException("unexpected exception", e);
		}
	}

	/**
	 * Reads the three primitive lines as load does, then the optional temporary pair and the
	 * emergency pairs, unmasking all of them with the single mask built from identifier and
	 * password.
	 */
	public static EnhancedProfileManager loadEnhancedProfile(File file, String password) {
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;
			byte[] id = CipherUtil.parseHexBinary(br.readLine());
			byte[] encryptedPk = CipherUtil.parseHexBinary(br.readLine());
			byte[] encryptedSk = CipherUtil.parseHexBinary(br.readLine());
			byte[] pass = password.getBytes();
			byte[] mask = CipherUtil.hash(id, pass);

			byte[] pk = CipherUtil.xor(Profile.PK_LENGTH, encryptedPk, mask);
			byte[] sk = CipherUtil.xor(Profile.SK_LENGTH, encryptedSk, mask);

			Profile profile = new Profile(id, pk, sk);
			
			// load temporary profile
			TemporaryProfile tp = null;
			// This line decides the case: non-empty means a temporary sequence follows, and empty
			// is the separator save writes when there is no temporary profile. Null means the file
			// ended after the signature key, leaving no temporary profile and an empty emergency
			// set.
			line = br.readLine();
			if (line != null && !line.isEmpty()) {
				byte[] encryptedTs = CipherUtil.parseHexBinary(line);
				byte[] encryptedTk = CipherUtil.parseHexBinary(br.readLine());
				// The temporary pair and every emergency pair reuse the primary mask, so all
				// masked sections depend on the same identifier and password.
				byte[] ts = CipherUtil.xor(TemporaryProfile.TS_LENGTH, encryptedTs, mask);
				byte[] tk = CipherUtil.xor(TemporaryProfile.TK_LENGTH, encryptedTk, mask);
				tp = new TemporaryProfile(id, ts, tk);
				// Consuming the separator here lets the emergency loop start at its first pair
				// instead of stopping at once on the blank line.
				br.readLine(); // the blank line before the emergency profiles
			}
			
			// load emergency profiles
			Set<EmergencyProfile> eps = new HashSet<EmergencyProfile>();
			line = br.readLine();
			// Reads pairs until end of file or a blank line; each pair is an identifier line then
			// a key line, and every resulting profile is bound to the primary identifier.
			while (line != null && !line.isEmpty()) {
				byte[] eid = CipherUtil.parseHexBinary(line);
				byte[] ek = CipherUtil.parseHexBinary(br.readLine());
				eid = CipherUtil.xor(EmergencyProfile.EID_LENGTH, eid, mask);
				ek = CipherUtil.xor(EmergencyProfile.EK_LENGTH, ek, mask);
				// Whether two identical pairs collapse into one entry depends on
				// EmergencyProfile's equals and hashCode.
				eps.add(new EmergencyProfile(id, eid, ek));
				line = br.readLine();
			}
			
			return new EnhancedProfileManager(profile, tp, eps);
		} catch (Exception e) {
			throw new RuntimeException("unexpected exception", e);
		}		
	}

	/**
	 * Writes the layout loadEnhancedProfile expects: the three primitive lines, the masked
	 * temporary pair if present, a blank line, then one masked pair per emergency profile.
	 */
	public static void saveEnhancedProfile(EnhancedProfileManager epm, File file, String password) {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
			/**
			 * save primitive profile
			 */
			Profile profile = epm.getPrimitiveProfile();
			byte[] id = profile.getIdentifier();
			byte[] pk = profile.getPrivateKey();
			byte[] sk = profile.getSignatureKey();
			byte[] pass = password.getBytes();
			byte[] mask = CipherUtil.hash(id, pass);
			byte[] encryptedPk = CipherUtil.xor(Profile.PK_LENGTH, pk, mask);
			byte[] encryptedSk = CipherUtil.xor(Profile.SK_LENGTH, sk, mask);
			bw.write(CipherUtil.hexDump(id));
			bw.newLine();
			bw.write(CipherUtil.hexDump(encryptedPk));
			bw.newLine();
			bw.write(CipherUtil.hexDump(encryptedSk));
			bw.newLine();
			
			// save temporary profile
			TemporaryProfile tp = epm.getTemporaryProfile();
			// With a null temporary profile nothing is written here, so the blank line that
			// follows sits right after the signature key and the loader reads it as the separator.
			if (tp != null) {
				byte[] ts = tp.getTemporarySequence();
				byte[] tk = tp.getTemporaryKey();
				byte[] encryptedTs = CipherUtil.xor(TemporaryProfile.TS_LENGTH, ts, mask);
				byte[] encryptedTk = CipherUtil.xor(TemporaryProfile.TK_LENGTH, tk, mask);
				bw.write(CipherUtil.hexDump(encryptedTs));
				bw.newLine();
				bw.write(CipherUtil.hexDump(encryptedTk));
				bw.newLine();
			}
			
			// save emergency profiles
			bw.newLine();
			// Pairs follow the collection's iteration order, and the loader puts them back into a
			// set, so their order in the file carries no meaning.
			for (EmergencyProfile ep : epm.getEmergencyProfiles()) {
				byte[] eid = ep.getEmergencyIdentifier();
				byte[] ek = ep.getEmergencyKey();
				byte[] encryptedEid = CipherUtil.xor(EmergencyProfile.EID_LENGTH, eid, mask);
				byte[] encryptedEk = CipherUtil.xor(EmergencyProfile.EK_LENGTH, ek, mask);
				bw.write(CipherUtil.hexDump(encryptedEid));
				bw.newLine();
				bw.write(CipherUtil.hexDump(encryptedEk));
				bw.newLine();
			}
			bw.flush();
		} catch (Exception e) {
			throw new RuntimeException("unexpected exception", e);
		}
	}

	/**
	 * Unmasked counterpart of loadEnhancedProfile, with the same line layout and the same handling
	 * of the optional temporary pair and the blank separator.
	 */
	public static EnhancedProfileManager loadEnhancedProfileUnencryptedly(File file) {
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;
			byte[] id = CipherUtil.parseHexBinary(br.readLine());			
			byte[] pk = CipherUtil.parseHexBinary(br.readLine());			
			byte[] sk = CipherUtil.parseHexBinary(br.readLine());			

			Profile profile = new Profile(id, pk, sk);
			
			// load temporary profile
			TemporaryProfile tp = null;
			line = br.readLine();
			if (line != null && !line.isEmpty()) {
				byte[] ts = CipherUtil.parseHexBinary(line);
				byte[] tk = CipherUtil.parseHexBinary(br.readLine());
				tp = new TemporaryProfile(id, ts, tk);
				br.readLine(); // the blank line before the emergency profiles
			}
			
			// load emergency profiles
			Set<EmergencyProfile> eps = new HashSet<EmergencyProfile>();
			line = br.readLine();
			while (line != null && !line.isEmpty()) {
				byte[] eid = CipherUtil.parseHexBinary(line);
				byte[] ek = CipherUtil.parseHexBinary(br.readLine());
				eps.add(new EmergencyProfile(id, eid, ek));
				line = br.readLine();
			}
			
			return new EnhancedProfileManager(profile, tp, eps);
		} catch (Exception e) {
			throw new RuntimeException("unexpected exception", e);
		}		
	}

	/**
	 * Unmasked counterpart of saveEnhancedProfile; loadEnhancedProfileUnencryptedly reads its
	 * output back.
	 */
	public static void saveEnhancedProfileUnencryptedly(EnhancedProfileManager epm, File file) {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
			/**
			 * save primitive profile
			 */
			Profile profile = epm.getPrimitiveProfile();
			byte[] id = profile.getIdentifier();
			byte[] pk = profile.getPrivateKey();
			byte[] sk = profile.getSignatureKey();
			bw.write(CipherUtil.hexDump(id));
			bw.newLine();
			bw.write(CipherUtil.hexDump(pk));
			bw.newLine();
			bw.write(CipherUtil.hexDump(sk));
			bw.newLine();
			
			// save temporary profile
			TemporaryProfile tp = epm.getTemporaryProfile();
			if (tp != null) {
				byte[] ts = tp.getTemporarySequence();
				byte[] tk = tp.getTemporaryKey();
				bw.write(CipherUtil.hexDump(ts));
				bw.newLine();
				bw.write(CipherUtil.hexDump(tk));
				bw.newLine();
			}
			
			// save emergency profiles
			bw.newLine();
			for (EmergencyProfile ep : epm.getEmergencyProfiles()) {
				byte[] eid = ep.getEmergencyIdentifier();
				byte[] ek = ep.getEmergencyKey();
				bw.write(CipherUtil.hexDump(eid));
				bw.newLine();
				bw.write(CipherUtil.hexDump(ek));
				bw.newLine();
			}
			bw.flush();
		} catch (Exception e) {
			throw new RuntimeException("unexpected exception", e);
		}
	}

}
