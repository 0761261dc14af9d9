/*
 * Defines the wire messages for signature verification as SessionMessage subclasses with
 * byte-array fields. Every setter passes its value through chkLen with the length constant for
 * that field. Each class owns one static Builder, created when the class loads. The builders
 * collection registers only the V2A and A2V builders; SignatureMessage's builder is not added.
 */
package garvotec.netty.session.signature.vrfy;

import garvotec.netty.codec.Message;
import garvotec.netty.codec.SessionMessage;
import garvotec.secret.Signature;
import garvotec.toolkit.CipherUtil;

import java.util.Collection;
import java.util.HashSet;

public class SignatureVerificationMessage {
	public static class V2A extends SessionMessage {

		/*
		 * SignatureVerification from the verifier to the ACS, containing:
		 * Signature	: signature value
		 * IDsigner		: identifier of the signer
		 * IDverifier	: identifier of the verifier
		 */
		
		private byte[] signature;
		/**
		 * The setters below enforce these lengths through chkLen.
		 */
		private byte[] IDsigner;
		private byte[] IDverifier;
		
		/**
		 * The lengths follow the Signature constants, so the signature and identifiers in a V2A
		 * match those of a Signature.
		 */
		public static final int Signature_length = Signature.VALUE_LENGTH;
		public static final int IDsigner_length = Signature.ID_LENGTH;
		public static final int IDverifier_length = Signature.ID_LENGTH;
		
		public byte[] getSignature() {
			return signature;
		}
		
		public byte[] getIDsigner() {
			return IDsigner;
		}
		
		public byte[] getIDverifier() {
			return IDverifier;
		}
		
		public void setSignature(byte[] sig) {
			signature = chkLen(sig, Signature_length);
		}
		
		public void setIDsigner(byte[] id) {
			IDsigner = chkLen(id, IDsigner_length);
		}
		
		public void setIDverifier(byte[] id) {
			IDverifier = chkLen(id, IDverifier_length);
		}
		
		@Override
		protected void deallocate() { ; }

		/**
		 * If Builder construction throws, the RuntimeException leaves the static initializer and
		 * class loading fails with an ExceptionInInitializerError.
		 */
		public static final Builder builder;
		// Create builder.
		static {
			try {
				builder = new Builder(V2A.class);
			} catch (Exception e) {
				throw new RuntimeException("fail to create builder", e);
			}
		}
		
		@Override
		public Builder getBuilder() {
			return builder;
		}
	}
		
	public static class A2V extends SessionMessage {

		/*
		 * SignatureVerification from the ACS to the verifier, containing:
		 * R 		: result value
		 * HMAC		: message authentication code
		 */
		
		private byte[] R;
		private byte[] HMAC;

		/**
		 * R is sized as a cipher key and HMAC as one cipher block.
		 */
		public static final int R_length = CipherUtil.KEY_LENGTH;
		public static final int HMAC_length = CipherUtil.BLOCK_LENGTH;
	
		public byte[] getR() {
			return R;
		}
		
		public byte[] getHMAC() {
			return HMAC;
		}
		
		public void setR(byte[] r) {
			R = chkLen(r, R_length);
		}
		
		public void setHMAC(byte[] hmc) {
			HMAC = chkLen(hmc, HMAC_length);
		}
		
		@Override
		protected void deallocate() { ; }
		
		public static final Builder builder;
		// Create builder.
		static {
			try {
				builder = new Builder(A2V.class);
			} catch (Exception e) {
				throw new RuntimeException("fail to create builder", e);
			}
		}
		
		@Override
		public Builder getBuilder() {
			return builder;
		}
	}

	public static class SignatureMessage extends SessionMessage {
		
		/*
		 * SignatureMessage which is to be built up
		 * Sa: Signature of the signer
		 * IDa: identifier of the signer
		 * IDb: identifier of the recipient
		 * T: Timestamps
		 * M: The message to be signed
		 */
		
		private byte[] Sa;
		private byte[] IDa;
		private byte[] IDb;
		private byte[] T;
		private byte[] M;
		
		public static final int Sa_length = Signature.VALUE_LENGTH;
		public static final int IDa_length = Signature.ID_LENGTH;
		public static final int IDb_length = Signature.ID_LENGTH;
		/**
		 * Long.SIZE / Byte.SIZE is 64 / 8, which is 8 bytes, enough for a long timestamp.
		 */
		public static final int T_length = Long.SIZE / Byte.SIZE;
		public static final int M_length = -1024;
		
		public byte[] getSa() {
			return Sa;
		}
		
		public byte[] getIDa() {
			return IDa;
		}
		
		public byte[] getIDb() {
			return IDb;
		}
		
		public byte[] getT() {
			return T;
		}
		
		public byte[] getM() {
			return M;
		}
		
		public void setSa(byte[] sig) {
			Sa = chkLen(sig, Sa_length);
		}
		
		public void setIDa(byte[] id) {
			IDa = chkLen(id, IDa_length);
		}
		
		public void setIDb(byte[] id) {
			IDb = chkLen(id, IDb_length);
		}

		public void setT(byte[] t) {
			T = chkLen(t, T_length);
		}
		
		public void setM(byte[] msg) {
			M = chkLen(msg, M_length);
		}
		
		/**
		 * Splits a Signature into the five fields, so each part goes through its own length check.
		 */
		public void setSignature(Signature sig) {
			setSa(sig.getSignatureValue());
			setIDa(sig.getSignerID());
			setIDb(sig.getRecipientID());
			setT(sig.getTimestampAsBytes());
			setM(sig.getMessage());
		}
		
		/**
		 * The constructor takes its arguments in the order Sa, M, IDa, IDb, T, which differs from
		 * the field order above.
		 */
		public Signature getSignature() {
			return new Signature(getSa(), getM(), getIDa(), getIDb(), getT());
		}
		
		@Override
		protected void deallocate() { ; }
		
		public static final Builder builder;
		// Create builder.
		static {
			try {
				builder = new Builder(SignatureMessage.class);
			} catch (Exception e) {
				throw new RuntimeException("fail to create builder", e);
			}
		}
		
		@Override
		public Builder getBuilder() {
			return builder;
		}
	}
	
	/**
	 * Initialized by a method that assigns the field itself and returns it; referencing each
	 * builder loads V2A and A2V and runs their static initializers.
	 */
	public static Collection<Message.Builder> builders = initSignatureMessages();

	private static Collection<Message.Builder> initSignatureMessages() {

		// A HashSet, so adding the same builder again has no effect.
		builders = new HashSet<Message.Builder>();

		builders.add(SignatureVerificationMessage.V2A.builder);
		builders.add(SignatureVerificationMessage.A2V.builder);

		return builders;
	}
}
