/*
 * Defines the two confirmation messages. C2S, sent from client to server, carries seven byte
 * arrays: a one-byte CONFIRMATION, an Sb sized as a signature value, and the five parts of a
 * Signature. Those five parts are the value Sa, the signer and recipient identifiers, an 8-byte
 * timestamp and the message M. S2C carries nothing. Each class builds its Builder from its class
 * object during initialization, and builders gathers both.
 */
package garvotec.netty.session.signature.cfrm;

import garvotec.netty.codec.Message;
import garvotec.netty.codec.SessionMessage;
import garvotec.secret.Signature;

import java.util.Collection;
import java.util.HashSet;

/**
 * a bunch of messages for SignatureConfirmation
 *
 */
public class SignatureConfirmationMessage
{
	public static class C2S extends SessionMessage
	{
		public C2S(){super();}

		private byte[] CONFIRMATION;

		private byte[] Sb;

		private byte[] Sa;
		private byte[] IDa;
		private byte[] IDb;
		private byte[] T;//Timestamp
		private byte[] M;

		public static final int CONFIRMATION_length = 1;

		public static final int Sb_length = Signature.VALUE_LENGTH;

		public static final int Sa_length = Signature.VALUE_LENGTH;
		public static final int IDa_length = Signature.ID_LENGTH;
		public static final int IDb_length = Signature.ID_LENGTH;
		public static final int T_length = 8;
		public static final int M_length = -1024;

		public byte[] getCONFIRMATION(){return CONFIRMATION;}

		public byte[] getSb(){return Sb;}

		public byte[] getSa(){return Sa;}
		public byte[] getIDa(){return IDa;}
		public byte[] getIDb(){return IDb;}
		public byte[] getT(){return T;}
		public byte[] getM(){return M;}
		public void setCONFIRMATION(byte[] CONFIRMATION)
		{this.CONFIRMATION = chkLen(CONFIRMATION, CONFIRMATION_length);}

		public void setSb(byte[] Sb)
		{this.Sb = chkLen(Sb, Sb_length);}

		public void setSa(byte[] Sa)
		{this.Sa = chkLen(Sa, Sa_length);}
		public void setIDa(byte[] IDa)
		{this.IDa = chkLen(IDa, IDa_length);}
		public void setIDb(byte[] IDb)
		{this.IDb = chkLen(IDb, IDb_length);}
		public void setT(byte[] T)
		{this.T = chkLen(T, T_length);}
		public void setM(byte[] M)
		{this.M = chkLen(M, M_length);}


		/**
		 * Copies five fields from s through the checking setters; CONFIRMATION and Sb are left as
		 * they were.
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
		 * Rebuilds a Signature from those five fields only. The constructor takes them in the
		 * order value, message, signer, recipient, timestamp, which differs from the field order.
		 * An unset field reaches the constructor as null.
		 */
		public Signature getSignature()
		{
			return new Signature(getSa(), getM(),
					getIDa(), getIDb(), getT());
		}


		public static final Builder builder;
		static
		{
			try
			{
				builder = new Builder(C2S.class);
			}
			catch (Exception e)
			{
				throw new RuntimeException("fail to create builder", e);
			}
		}

		@Override
		protected void deallocate()
		{
		}//do nothing

		@Override
		public Builder getBuilder()
		{
			return builder;
		}
	}
	public static class S2C extends SessionMessage
	{
		public S2C(){super();}

		// in this Message, no data is sent

		public static final Builder builder;
		static
		{
			try
			{
				builder = new Builder(S2C.class);
			}
			catch (Exception e)
			{
				throw new RuntimeException("fail to create builder", e);
			}
		}

		@Override
		protected void deallocate()
		{
		}//do nothing

		@Override
		public Builder getBuilder()
		{
			return builder;
		}
	}

	public static Collection<Message.Builder> builders =
			initSignatureMessages();
	private static Collection<Message.Builder>
				initSignatureMessages()
	{
		// As in the registration messages, the initializer assigns builders itself and also
		// returns it.
		builders = new HashSet<Message.Builder>();
		builders.add(C2S.builder);
		builders.add(S2C.builder);
		return builders;
	}
}
