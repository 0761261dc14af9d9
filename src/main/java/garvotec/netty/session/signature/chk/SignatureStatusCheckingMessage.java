/*
 * Defines the two messages of the signature status check and gathers their builders. C2S carries
 * an identity plus the five parts of a Signature. S2C carries a server ID, a one-byte status, a
 * signature value, R and Hsmac. Each setter passes its value through chkLen with the declared
 * length for that field. Each class creates its builder once, in a static block.
 */
package garvotec.netty.session.signature.chk;

import garvotec.netty.codec.Message;
import garvotec.netty.codec.SessionMessage;
import garvotec.secret.Identity;
import garvotec.secret.Signature;
import garvotec.toolkit.CipherUtil;

import java.util.Collection;
import java.util.HashSet;

/**
 * in this file, we define two kinds of {@link SessionMessage} for {@link Signature} status checking, also their builders.
 */
public class SignatureStatusCheckingMessage {
	// messages
	public static class C2S extends SessionMessage
	{
		// fields
		private byte[] IDc;
		private byte[] Sa;
		private byte[] IDa;
		private byte[] IDb;
		private byte[] T;
		private byte[] M;
		// length specifications
		public static final int IDc_length = Identity.ID_LENGTH;
		public static final int Sa_length = Signature.VALUE_LENGTH;
		public static final int IDa_length = Signature.ID_LENGTH;
		public static final int IDb_length = Signature.ID_LENGTH;
		public static final int T_length = 8;
		public static final int M_length = -1024;
		// for reflection
		public static final SessionMessage.Builder builder;
		static {
			try {
				// A failure here is rethrown unchecked, so it surfaces as a failure to initialize
				// the C2S class itself.
				builder = new SessionMessage.Builder(C2S.class);
			} catch (Exception e) {
				throw new RuntimeException("fail to create builder", e);
			}
		}
		// getters
		public byte[] getIDc(){return IDc;}
		public byte[] getSa(){return Sa;}
		public byte[] getIDa(){return IDa;}
		public byte[] getIDb(){return IDb;}
		public byte[] getT(){return T;}
		public byte[] getM(){return M;}
		// setters
		public void setIDc(byte[] value){IDc = chkLen(value, IDc_length);}
		public void setSa(byte[] value){Sa = chkLen(value, Sa_length);}
		public void setIDa(byte[] value){IDa = chkLen(value, IDa_length);}
		public void setIDb(byte[] value){IDb = chkLen(value, IDb_length);}
		public void setT(byte[] value){T = chkLen(value, T_length);}
		public void setM(byte[] value){M = chkLen(value, M_length);}
		/**
		 * Splits a Signature into five fields, each checked by its own setter; IDc is not set here
		 * and must be set separately.
		 */
		public void setSignature(Signature s)
		{
			setSa(s.getSignatureValue());
			setIDa(s.getSignerID());
			setIDb(s.getRecipientID());
			setT(s.getTimestampAsBytes());
			setM(s.getMessage());
		}
		/**
		 * A new Signature is built on every call, with the fields passed in the order value,
		 * message, signer ID, recipient ID, timestamp.
		 */
		public Signature getSignature(){return new Signature(getSa(), getM(), getIDa(), getIDb(), getT());}
		// life-cycle
		@Override
		protected void deallocate(){}
		// builder
		@Override
		public SessionMessage.Builder getBuilder(){return builder;}		
	}
	public static class S2C extends SessionMessage
	{
		// fields
		private byte[] IDs;
		private byte[] STATUS;
		private byte[] Ss;
		private byte[] R;
		private byte[] Hsmac;
		// length specifications
		public static final int IDs_length = Identity.ID_LENGTH;
		/**
		 * The client reads the status back as a single byte.
		 */
		public static final int STATUS_length = 1;
		public static final int Ss_length = Signature.VALUE_LENGTH;
		public static final int R_length = CipherUtil.KEY_LENGTH;
		public static final int Hsmac_length = CipherUtil.BLOCK_LENGTH;
		// for reflection
		public static final SessionMessage.Builder builder;
		static {
			try {
				builder = new SessionMessage.Builder(S2C.class);
			} catch (Exception e) {
				throw new RuntimeException("fail to create builder", e);
			}
		}
		// getters
		public byte[] getIDs(){return IDs;}
		public byte[] getSTATUS(){return STATUS;}
		public byte[] getSs(){return Ss;}
		public byte[] getR(){return R;}
		public byte[] getHsmac(){return Hsmac;}
		// setters
		public void setIDs(byte[] value){IDs = chkLen(value, IDs_length);}
		public void setSTATUS(byte[] value){STATUS = chkLen(value, STATUS_length);}
		public void setSs(byte[] value){Ss = chkLen(value, Ss_length);}
		public void setR(byte[] value){R = chkLen(value, R_length);}
		public void setHsmac(byte[] value){Hsmac = chkLen(value, Hsmac_length);}
		// life-cycle
		@Override
		protected void deallocate(){}
		// builder
		@Override
		public SessionMessage.Builder getBuilder(){return builder;}		
	}
	// set builders
	public static Collection<Message.Builder> builders = initSignatureMessages();
	private static Collection<Message.Builder> initSignatureMessages()
	{
		builders = new HashSet<>();
		builders.add(C2S.builder);
		builders.add(S2C.builder);
		return builders;
	}
}
