/*
 * Groups the two messages of the certificate exchange: C2S, an empty request, and S2C, which
 * carries the five byte fields of a Signature. Each message class builds one shared Builder from
 * its own class when it loads and returns it from getBuilder. The builders set collects both. S2C
 * converts to and from a Signature through setSignature and getSignature.
 */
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
			// Any failure here aborts class loading.
			try {
				builder = new Builder(C2S.class);
			} catch (Exception e) {
				throw new RuntimeException("fail to create builder", e);
			}
		}
		public C2S() {super();}

		@Override
		public Builder getBuilder() {return builder;}
		@Override
		protected void deallocate() { }
	}

	public static class S2C extends SessionMessage {
		/**
		 * As setSignature fills them: Sa holds the signature value, IDa the signer ID, IDb the
		 * recipient ID, T the timestamp bytes and M the message.
		 */
		private byte[] Sa;
		private byte[] IDa;
		private byte[] IDb;
		private byte[] T;
		private byte[] M;

		public static final int Sa_length = Signature.VALUE_LENGTH;
		public static final int IDa_length = Signature.ID_LENGTH;
		public static final int IDb_length = Signature.ID_LENGTH;
		public static final int T_length = 8;
		/**
		 * M is the only negative length: chkLen lets it hold 0 to 1024 bytes, and the builder sends
		 * it with a 2-byte length prefix.
		 */
		public static final int M_length = -1024;

		public static final Builder builder;
		static {
			try {
				builder = new Builder(S2C.class);
			} catch (Exception e) {
				throw new RuntimeException("fail to create builder", e);
			}
		}

		public S2C() {
			super();
		}

		public byte[] getSa() {return this.Sa;}
		public byte[] getIDa() {return this.IDa;}
		public byte[] getIDb() {return this.IDb;}
		public byte[] getT() {return this.T;}
		public byte[] getM() {return this.M;}
		
		/**
		 * Each setter passes its array through chkLen with the matching length constant and stores
		 * whatever chkLen returns.
		 */
		public void setSa(byte[] sa) {
			this.Sa = this.chkLen(sa, Sa_length);
		}
		public void setIDa(byte[] ida) {
			this.IDa = this.chkLen(ida, IDa_length);
		}
		public void setIDb(byte[] idb) {
			this.IDb = this.chkLen(idb, IDb_length);
		}
		public void setT(byte[] t) {
			this.T = this.chkLen(t, T_length);
		}
		public void setM(byte[] m) {
			this.M = this.chkLen(m, M_length);
		}
		
		/**
		 * Copies the certificate's five parts one at a time, each through its own setter and so
		 * through chkLen.
		 */
		public void setSignature(Signature certificate) {
			this.setSa(certificate.getSignatureValue());
			this.setIDa(certificate.getSignerID());
			this.setIDb(certificate.getRecipientID());
			this.setT(certificate.getTimestampAsBytes());
			this.setM(certificate.getMessage());
		}
		
		public Signature getSignature() {
			// Signature's constructor takes the parts in the order value, message, signer ID,
			// recipient ID, timestamp, which differs from the field order of this class.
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
		// Assigns the static field as well as returning the set, so builders ends up referring to
		// this one set.
		builders = new HashSet<Message.Builder>();
		builders.add(C2S.builder);
		builders.add(S2C.builder);
		return builders;
	}
}
