package garvotec.toolkit;

import garvotec.secret.Signature;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * Loader to load signatures from local files.
 */
public class SignatureLoader {

	/**
	 * Load a signature from a local file. The format of the signature is like this:
	 * <pre>
	 *		signatureValueInHex
	 *		messageInHex
	 *		signerID
	 *      recipientID
	 *      timestampInHex
	 * </pre>
	 * 
	 * @param file The input file
	 * @return The signature loaded from the file
	 */
	public static Signature load(File file) {
		// Fields are read in the fixed order save writes them, one hex line each, the signer and
		// recipient IDs included. Any exception while reading or parsing is rethrown unchecked
		// with its cause kept.
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			byte[] signatureValue = CipherUtil.parseHexBinary(br.readLine());
			byte[] message = CipherUtil.parseHexBinary(br.readLine());
			byte[] signerID = CipherUtil.parseHexBinary(br.readLine());
			byte[] recipientID = CipherUtil.parseHexBinary(br.readLine());
			byte[] timestampAsBytes = CipherUtil.parseHexBinary(br.readLine());
			
			return new Signature(signatureValue, message, signerID, recipientID, timestampAsBytes);
		} catch (Exception e) {
			throw new RuntimeException("unexpected exception", e);
		}
	}

	/**
	 * Save a signature to a local file. The format of the signature is like this:
	 * <pre>
	 *		signatureValueInHex
	 *		messageInHex
	 *		signerID
	 *      recipientID
	 *      timestampInHex
	 * </pre>
	 * 
	 * @param signature The given signature
	 * @param file The output file
	 */
	public static void save(Signature signature, File file) {
		// FileWriter empties any existing file on open, so a failure partway through loses the old
		// content.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
			byte[] signatureValue = signature.getSignatureValue();
			byte[] message = signature.getMessage();
			byte[] signerID = signature.getSignerID();
			byte[] recipientID = signature.getRecipientID();
			byte[] timestampAsBytes = signature.getTimestampAsBytes();
			// This order must match load; changing it breaks files already written.
			bw.write(CipherUtil.hexDump(signatureValue));
			bw.newLine();
			bw.write(CipherUtil.hexDump(message));
			bw.newLine();
			bw.write(CipherUtil.hexDump(signerID));
			bw.newLine();
			bw.write(CipherUtil.hexDump(recipientID));
			bw.newLine();
			bw.write(CipherUtil.hexDump(timestampAsBytes));
			bw.newLine();
			bw.flush();
		} catch (Exception e) {
			throw new RuntimeException("unexpected exception", e);
		}
	}
}
