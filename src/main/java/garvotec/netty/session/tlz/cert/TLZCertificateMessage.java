package garvotec.netty.session.tlz.cert;

import garvotec.netty.codec.Message;
import garvotec.netty.codec.SessionMessage;
import garvotec.secret.Signature;

import java.util.Collection;
import java.util.HashSet;

/**TLZ证书交互协议消息
 */
public class TLZCertificateMessage {//用作命名空间

	public static class C2S extends SessionMessage {
		public static final Builder builder;
		static {
			// A final static field can be assigned only once, so the value goes through a
			// temporary. Any failure here aborts class loading.
			Builder builder0 = null;
			try {
				builder0 = new Builder(C2S.class);
			} catch (Exception e) {
				throw new RuntimeException("fail to create builder", e);
			}
			builder = builder0;
		}
		public C2S() {super();}

		@Override
		public Builder getBuilder() {return builder;}
		@Override
		protected void deallocate() { }
	}

	public static class S2C extends SessionMessage {
		private byte[] Sa;
		private byte[] IDa;
		private byte[] IDb;
		private byte[] T;
		private byte[] M;

		/**
		 * Sa and both IDs take their sizes from Signature. T is an 8 byte timestamp.
		 */
		public static final int Sa_length = Signature.VALUE_LENGTH;
		public static final int IDa_length = Signature.ID_LENGTH;
		public static final int IDb_length = Signature.ID_LENGTH;
		public static final int T_length = 8;
		/**
		 * M is the only negative length. chkLen presumably reads it differently from the fixed
		 * sizes.
		 */
		public static final int M_length = -1024;

		public static final Builder builder;
		static {
			Builder builder0 = null;
			try {
				builder0 = new Builder(S2C.class);
			} catch (Exception e) {
				throw new RuntimeException("fail to create builder", e);
			}
			builder = builder0;
		}

		public S2C() {
			super();
		}

		public byte[] getSa() {return this.Sa;}
		public byte[] getIDa() {return this.IDa;}
		public byte[] getIDb() {return this.IDb;}
		public byte[] getT() {return this.T;}
		public byte[] getM() {return this.M;}
		
		public void setSa(byte[] rsg0) {
			this.Sa = this.chkLen(rsg0, Sa_length);
		}
		public void setIDa(byte[] rsg1) {
			this.IDa = this.chkLen(rsg1, IDa_length);
		}
		public void setIDb(byte[] rsg2) {
			this.IDb = this.chkLen(rsg2, IDb_length);
		}
		public void setT(byte[] rsg3) {
			this.T = this.chkLen(rsg3, T_length);
		}
		/**
		 * Every setter goes through chkLen with that field's length, so a wrong-sized array is
		 * handled there.
		 */
		public void setM(byte[] rsg4) {
			this.M = this.chkLen(rsg4, M_length);
		}
		
		/**
		 * Copies each certificate part into its wire field. Each one is length-checked in turn.
		 */
		public void setSignature(Signature certificate) {
			this.setSa(certificate.getSignatureValue());
			this.setIDa(certificate.getSignerID());
			this.setIDb(certificate.getRecipientID());
			this.setT(certificate.getTimestampAsBytes());
			this.setM(certificate.getMessage());
		}
		
		/**
		 * Builds a new Signature from the fields. The argument order (Sa, M, IDa, IDb, T) is not
		 * the field order.
		 */
		public Signature getSignature() {
			return new Signature(this.getSa(), this.getM(), 
					this.getIDa(), this.getIDb(), this.getT());
		}

		@Override
		public Builder getBuilder() {return builder;}
		@Override
		protected void deallocate() { }
	}
	
	/*
	 * 本协议所有消息的工厂集合
	 */
	public static Collection<Message.Builder> builders = 
			initTLZCertificateMessages();
	
	private static Collection<Message.Builder> initTLZCertificateMessages() {
		// Assigns the static field as well as returning it. C2S and S2C must already be
		// initialised at this point.
		builders = new HashSet<Message.Builder>();
		builders.add(C2S.builder);
		builders.add(S2C.builder);
		return builders;
	}
}
