/*
 * Defines the five wire messages of the key agreement as SessionMessage subclasses. The client
 * sends C2S and receives S2C or S2CWithToken, as KeyAgreementClientHandler shows; S2A and A2S are
 * the pair listed in the SERVER2ACS table. Each class fixes its field lengths from
 * Identity.ID_LENGTH, CipherUtil.PARA_LENGTH or TokenEngine.TOKEN_LENGTH. Every setter passes its
 * array to chkLen with that length. Each class also creates one static Builder from its own Class
 * object, and the builders set at the end collects all five.
 */
package garvotec.netty.session.keyshare.ka;

import garvotec.netty.codec.Message;
import garvotec.netty.codec.SessionMessage;
import garvotec.protocol.TokenEngine;
import garvotec.secret.Identity;
import garvotec.toolkit.CipherUtil;

import java.util.Collection;
import java.util.HashSet;

public class KeyAgreementMessage
{
	public static class C2S extends SessionMessage
	{
		/**
		 * These constants give the byte length that each setter hands to chkLen along with the
		 * value.
		 */
		public static final int IDc_length = Identity.ID_LENGTH;
		public static final int Nx_length = CipherUtil.PARA_LENGTH;
		public static final int V1_length = CipherUtil.PARA_LENGTH;
		
		public static final Builder builder;
		/**
		 * A static final field may be assigned inside try because the catch always throws; any
		 * builder failure makes loading C2S fail with an ExceptionInInitializerError, which takes
		 * down every table that refers to it.
		 */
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
		
		private byte[] IDc;
		private byte[] Nx;
		private byte[] V1;
		
		public byte[] getIDc() { return IDc; }
		public byte[] getNx() { return Nx; }
		public byte[] getV1() { return V1; }
		
		public void setIDc(byte[] IDc) { this.IDc = chkLen(IDc, IDc_length); }
		public void setNx(byte[] Nx) { this.Nx = chkLen(Nx, Nx_length); }
		public void setV1(byte[] V1) { this.V1 = chkLen(V1, V1_length); }
		
		/**
		 * Fields are plain heap byte arrays, so there is nothing to release.
		 */
		@Override
		protected void deallocate() {}

		@Override
		public Builder getBuilder() { return builder; }
	}
	
	/**
	 * Carries the same IDc, Nx and V1 fields as C2S plus the server's IDs, Ny and V2.
	 */
	public static class S2A extends SessionMessage
	{
		public static final int IDc_length = Identity.ID_LENGTH;
		public static final int Nx_length = CipherUtil.PARA_LENGTH;
		public static final int V1_length = CipherUtil.PARA_LENGTH;
		public static final int IDs_length = Identity.ID_LENGTH;
		/**
		 * Twice the parameter length, unlike the single-length _Ny that A2S carries.
		 */
		public static final int Ny_length = 2*CipherUtil.PARA_LENGTH;
		public static final int V2_length = CipherUtil.PARA_LENGTH;
		
		public static final Builder builder;
		static
		{
			try
			{
				builder = new Builder(S2A.class);
			}
			catch (Exception e)
			{
				throw new RuntimeException("fail to create builder", e);
			}
		}
		
		private byte[] IDc;
		private byte[] Nx;
		private byte[] V1;
		private byte[] IDs;
		private byte[] Ny;
		private byte[] V2;
		
		public byte[] getIDc() { return IDc; }
		public byte[] getNx() { return Nx; }
		public byte[] getV1() { return V1; }
		public byte[] getIDs() { return IDs; }
		public byte[] getNy() { return Ny; }
		public byte[] getV2() { return V2; }
		
		public void setIDc(byte[] IDc) { this.IDc = chkLen(IDc, IDc_length); }
		public void setNx(byte[] Nx) { this.Nx = chkLen(Nx, Nx_length); }
		public void setV1(byte[] V1) { this.V1 = chkLen(V1, V1_length); }
		public void setIDs(byte[] IDs) { this.IDs = chkLen(IDs, IDs_length); }
		public void setNy(byte[] Ny) { this.Ny = chkLen(Ny, Ny_length); }
		public void setV2(byte[] V2) { this.V2 = chkLen(V2, V2_length); }
		
		@Override
		protected void deallocate() {}

		@Override
		public Builder getBuilder() { return builder; }
	}
	
	/**
	 * Every field here has the same length, CipherUtil.PARA_LENGTH.
	 */
	public static class A2S extends SessionMessage
	{
		public static final int _Nx_length = CipherUtil.PARA_LENGTH;
		public static final int V3_length = CipherUtil.PARA_LENGTH;
		public static final int _Ny_length = CipherUtil.PARA_LENGTH;
		public static final int V4_length = CipherUtil.PARA_LENGTH;

		public static final Builder builder;
		static
		{
			try
			{
				builder = new Builder(A2S.class);
			}
			catch (Exception e)
			{
				throw new RuntimeException("fail to create builder", e);
			}
		}
		
		private byte[] _Nx;
		private byte[] V3;
		private byte[] _Ny;
		private byte[] V4;
		
		public byte[] get_Nx() { return _Nx; }
		public byte[] getV3() { return V3; }
		public byte[] get_Ny() { return _Ny; }
		public byte[] getV4() { return V4; }
		
		public void set_Nx(byte[] _Nx) { this._Nx = chkLen(_Nx, _Nx_length); }
		public void setV3(byte[] V3) { this.V3 = chkLen(V3, V3_length); }
		public void set_Ny(byte[] _Ny) { this._Ny = chkLen(_Ny, _Ny_length); }
		public void setV4(byte[] V4) { this.V4 = chkLen(V4, V4_length); }
		
		@Override
		protected void deallocate() {}

		@Override
		public Builder getBuilder() { return builder; }
	}
	
	/**
	 * Carries IDs with the same-named _Nx and V4 fields that A2S holds, but not V3 or _Ny.
	 */
	public static class S2C extends SessionMessage
	{
		public static final int IDs_length = Identity.ID_LENGTH;
		public static final int _Nx_length = CipherUtil.PARA_LENGTH;
		public static final int V4_length = CipherUtil.PARA_LENGTH;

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
		
		private byte[] IDs;
		private byte[] _Nx;
		private byte[] V4;
		
		public byte[] getIDs() { return IDs; }
		public byte[] get_Nx() { return _Nx; }
		public byte[] getV4() { return V4; }
		
		public void setIDs(byte[] IDs) { this.IDs = chkLen(IDs, IDs_length); }
		public void set_Nx(byte[] _Nx) { this._Nx = chkLen(_Nx, _Nx_length); }
		public void setV4(byte[] V4) { this.V4 = chkLen(V4, V4_length); }
		
		@Override
		protected void deallocate() {}

		@Override
		public Builder getBuilder() { return builder; }
	}
	
	/**
	 * Identical to S2C plus TK; the client handler copies getTK() into KeyAgreementResponse only
	 * when it receives this type.
	 */
	public static class S2CWithToken extends SessionMessage
	{
		public static final int IDs_length = Identity.ID_LENGTH;
		public static final int _Nx_length = CipherUtil.PARA_LENGTH;
		public static final int V4_length = CipherUtil.PARA_LENGTH;
		public static final int TK_length = TokenEngine.TOKEN_LENGTH;

		public static final Builder builder;
		static
		{
			try
			{
				builder = new Builder(S2CWithToken.class);
			}
			catch (Exception e)
			{
				throw new RuntimeException("fail to create builder", e);
			}
		}
		
		private byte[] IDs;
		private byte[] _Nx;
		private byte[] V4;
		private byte[] TK;
		
		public byte[] getIDs() { return IDs; }
		public byte[] get_Nx() { return _Nx; }
		public byte[] getV4() { return V4; }
		public byte[] getTK() { return TK; }
		
		public void setIDs(byte[] IDs) { this.IDs = chkLen(IDs, IDs_length); }
		public void set_Nx(byte[] _Nx) { this._Nx = chkLen(_Nx, _Nx_length); }
		public void setV4(byte[] V4) { this.V4 = chkLen(V4, V4_length); }
		public void setTK(byte[] TK) { this.TK = chkLen(TK, TK_length); }
		
		@Override
		protected void deallocate() {}

		@Override
		public Builder getBuilder() { return builder; }
	}
	
	/**
	 * initKeyAgreementMessages assigns this field itself and returns the same set, which the
	 * initializer then stores again, so the field holds one HashSet with all five builders.
	 */
	public static Collection<Message.Builder> builders = initKeyAgreementMessages();
	
	private static Collection<Message.Builder> initKeyAgreementMessages()
	{
		builders = new HashSet<>();
		
		builders.add(C2S.builder);
		builders.add(S2A.builder);
		builders.add(A2S.builder);
		builders.add(S2C.builder);
		builders.add(S2CWithToken.builder);
		return builders;
		
	}
}
