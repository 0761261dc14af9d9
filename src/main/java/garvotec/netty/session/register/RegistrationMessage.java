/*
 * Defines the two registration messages: C2A, an empty client request, and A2C, the reply carrying
 * identifier, PK and SK arrays whose sizes come from Profile. Each class builds its own Builder
 * from its class object during class initialization. builders collects both for callers that
 * register them.
 */
package garvotec.netty.session.register;

import garvotec.netty.codec.Message;
import garvotec.netty.codec.SessionMessage;
import garvotec.secret.Profile;

import java.util.Collection;
import java.util.HashSet;

/**
 * a bunch of messages for Registration
 *
 */
public class RegistrationMessage
{
	public static class C2A extends SessionMessage
	{
		public C2A(){super();}

		// in this Message, no data is sent

		public static final Builder builder;
		static
		{
			try
			{
				builder = new Builder(C2A.class);
			}
			catch (Exception e)
			{
				// Wrapping the failure in RuntimeException makes a failed builder abort class
				// initialization, so C2A cannot be used without a builder.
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
	public static class A2C extends SessionMessage
	{
		public A2C(){super();}

		private byte[] ID;
		private byte[] PK;
		private byte[] SK;
		public static final int ID_length = Profile.ID_LENGTH;
		public static final int PK_length = Profile.PK_LENGTH;
		public static final int SK_length = Profile.SK_LENGTH;

		public byte[] getID() { return ID;}
		public byte[] getPK() { return PK;}
		public byte[] getSK() { return SK;}
		/**
		 * Each setter stores what chkLen returns for the matching Profile length, so changing a
		 * Profile length changes what A2C accepts.
		 */
		public void setID(byte[] ID) {this.ID = chkLen(ID, ID_length);}
		public void setPK(byte[] PK) {this.PK = chkLen(PK, PK_length);}
		public void setSK(byte[] SK) {this.SK = chkLen(SK, SK_length);}

		public static final Builder builder;
		static
		{
			try
			{
				builder = new Builder(A2C.class);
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
			initRegistrationMessages();
	private static Collection<Message.Builder>
				initRegistrationMessages()
	{
		// The initializer assigns builders itself and also returns it, so the field holds this set
		// either way; reading C2A.builder and A2C.builder first triggers their class
		// initialization.
		builders = new HashSet<Message.Builder>();
		builders.add(C2A.builder);
		builders.add(A2C.builder);
		return builders;
	}
}
