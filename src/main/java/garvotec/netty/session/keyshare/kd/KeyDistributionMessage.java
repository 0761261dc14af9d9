/*
 * Defines the five fixed-layout messages of the key distribution exchange and registers one
 * builder for each. As the handlers use them, the server answers a C2S with an S2A, the ACS
 * handler turns that S2A into an A2S, and the server answers the A2S with S2C, or with
 * S2CWithToken when it has a token engine. Every field is a byte array whose setter passes the
 * value and that field's length constant to chkLen, then stores what chkLen returns. Each message
 * class creates its builder once in a static block and returns that same instance from getBuilder.
 * The outer class gathers the five builders into one set.
 */
package garvotec.netty.session.keyshare.kd;

import garvotec.netty.codec.Message;
import garvotec.netty.codec.SessionMessage;
import garvotec.protocol.TokenEngine;
import garvotec.secret.Identity;
import garvotec.toolkit.CipherUtil;

import java.util.Collection;
import java.util.HashSet;

public class KeyDistributionMessage {


	/**
	 * Message the server accepts in its waiting state; it carries IDc, Nx and V1, sized by
	 * Identity.ID_LENGTH and CipherUtil.PARA_LENGTH.
	 */
	public static class C2S extends SessionMessage {

		private byte[] IDc;
		private byte[] Nx;
		private byte[] V1;

		public static final int IDc_length = Identity.ID_LENGTH;
		public static final int Nx_length = CipherUtil.PARA_LENGTH;
		public static final int V1_length = CipherUtil.PARA_LENGTH;

		/**
		 * Left empty; the fields are plain byte arrays held by reference.
		 */
		@Override
		protected void deallocate() {
			
		}

		/**
		 * Shared by every C2S instance and returned from getBuilder; it is built once when the
		 * class is initialized.
		 */
		public static final Builder builder;
		static {
			// A static initializer cannot throw a checked exception, and the final field must be
			// assigned. Wrapping the exception makes class initialization fail rather than leaving
			// builder unset.
			try {
				builder = new Builder(C2S.class);
			} catch(Exception e) {
				throw new RuntimeException("fail to create builder", e);
			}
		}

		/**
		 * Getters return the stored array itself, so writing into the returned array changes the
		 * message.
		 */
		public byte[] getIDc() {
			return IDc;
		}

		public byte[] getNx() {
			return Nx;
		}

		public byte[] getV1() {
			return V1;
		}

		/**
		 * Each setter stores whatever chkLen returns for the value and this field's length
		 * constant.
		 */
		public void setIDc(byte[] IDc) {
			this.IDc = chkLen(IDc, IDc_length);
		}

		public void setNx(byte[] Nx) {
			this.Nx = chkLen(Nx, Nx_length);
		}

		public void setV1(byte[] V1) {

			this.V1 = chkLen(V1, V1_length);
		}

		@Override
		public Builder getBuilder() {
			return builder;
		}

	}

	/**
	 * The server sends this after Precalculate, and the ACS handler accepts it, looking up
	 * profiles by IDc and IDs. It repeats the three C2S fields and adds IDs, Ny and V2.
	 */
	public static class S2A extends SessionMessage {

		private byte[] IDc;
		private byte[] Nx;
		private byte[] V1;
		private byte[] IDs;
		private byte[] Ny;
		private byte[] V2;

		public static final int IDc_length = Identity.ID_LENGTH;
		public static final int Nx_length = CipherUtil.PARA_LENGTH;
		public static final int V1_length = CipherUtil.PARA_LENGTH;
		public static final int IDs_length = Identity.ID_LENGTH;
		public static final int Ny_length = CipherUtil.PARA_LENGTH;
		public static final int V2_length = CipherUtil.PARA_LENGTH;

		@Override
		protected void deallocate() {
			
		}

		public static final Builder builder;
		static {
			try {
				builder = new Builder(S2A.class);
			} catch(Exception e) {
				throw new RuntimeException("fail to create builder", e);
			}
		}

		public byte[] getIDc() {
			return IDc;
		}

		public byte[] getNx() {
			return Nx;
		}

		public byte[] getV1() {
			return V1;
		}

		public byte[] getIDs() {
			return IDs;
		}

		public byte[] getNy() {
			return Ny;
		}

		public byte[] getV2() {
			return V2;
		}
		public void setIDc(byte[] IDc) {
			this.IDc = chkLen(IDc, IDc_length);
		}

		public void setNx(byte[] Nx) {
			this.Nx = chkLen(Nx, Nx_length);
		}

		public void setV1(byte[] V1) {
			this.V1 = chkLen(V1, V1_length);
		}

		public void setIDs(byte[] IDs) {
			this.IDs = chkLen(IDs, IDs_length);
		}

		public void setNy(byte[] Ny) {
			this.Ny = chkLen(Ny, Ny_length);
		}

		public void setV2(byte[] V2) {
			this.V2 = chkLen(V2, V2_length);
		}

		@Override
		public Builder getBuilder() {
			return builder;
		}

	}

	/**
	 * The ACS handler builds this from its Calculate result, and the server's Postcalculate takes
	 * it as input. All four fields are CipherUtil.PARA_LENGTH long.
	 */
	public static class A2S extends SessionMessage {

		private byte[] _Nx;
		private byte[] V3;
		private byte[] _Ny;
		private byte[] V4;

		public static final int _Nx_length = CipherUtil.PARA_LENGTH;
		public static final int V3_length = CipherUtil.PARA_LENGTH;
		public static final int _Ny_length = CipherUtil.PARA_LENGTH;
		public static final int V4_length = CipherUtil.PARA_LENGTH;

		@Override
		protected void deallocate() {
			
		}

		public static final Builder builder;
		static {
			try {
				builder = new Builder(A2S.class);
			} catch(Exception e) {
				throw new RuntimeException("fail to create builder", e);
			}
		}

		public byte[] get_Nx() {
			return _Nx;
		}

		public byte[] getV3() {
			return V3;
		}

		public byte[] get_Ny() {
			return _Ny;
		}

		public byte[] getV4() {
			return V4;
		}
		public void set_Nx(byte[] _Nx) {
			this._Nx = chkLen(_Nx, _Nx_length);
		}

		public void setV3(byte[] V3) {
			this.V3 = chkLen(V3, V3_length);
		}

		public void set_Ny(byte[] _Ny) {
			this._Ny = chkLen(_Ny, _Ny_length);
		}

		public void setV4(byte[] V4) {
			this.V4 = chkLen(V4, V4_length);
		}

		@Override
		public Builder getBuilder() {
			return builder;
		}

	}

	/**
	 * The server's final reply when no token engine is configured.
	 */
	public static class S2C extends SessionMessage {

		private byte[] IDs;
		private byte[] _Nx;
		private byte[] V4;

		public static final int IDs_length = Identity.ID_LENGTH;
		public static final int _Nx_length = CipherUtil.PARA_LENGTH;
		public static final int V4_length = CipherUtil.PARA_LENGTH;

		@Override
		protected void deallocate() {
			
		}

		public static final Builder builder;
		static {
			try {
				builder = new Builder(S2C.class);
			} catch(Exception e) {
				throw new RuntimeException("fail to create builder", e);
			}
		}

		public byte[] getIDs() {
			return IDs;
		}

		public byte[] get_Nx() {
			return _Nx;
		}

		public byte[] getV4() {
			return V4;
		}

		public void setIDs(byte[] IDs) {
			this.IDs = chkLen(IDs, IDs_length);
		}

		public void set_Nx(byte[] _Nx) {
			this._Nx = chkLen(_Nx, _Nx_length);
		}

		public void setV4(byte[] V4) {
			this.V4 = chkLen(V4, V4_length);
		}

		@Override
		public Builder getBuilder() {
			return builder;
		}
	}

	/**
	 * The final reply when a token engine is present: the S2C fields plus TK, which is sized by
	 * TokenEngine.TOKEN_LENGTH.
	 */
	public static class S2CWithToken extends SessionMessage {

		private byte[] IDs;
		private byte[] _Nx;
		private byte[] V4;
		private byte[] TK;

		public static final int IDs_length = Identity.ID_LENGTH;
		public static final int _Nx_length = CipherUtil.PARA_LENGTH;
		public static final int V4_length = CipherUtil.PARA_LENGTH;
		public static final int TK_length = TokenEngine.TOKEN_LENGTH;

		@Override
		protected void deallocate() {
			
		}

		public static final Builder builder;
		static {
			try {
				builder = new Builder(S2CWithToken.class);
			} catch(Exception e) {
				throw new RuntimeException("fail to create builder", e);
			}
		}

		public byte[] getIDs() {
			return IDs;
		}

		public byte[] get_Nx() {
			return _Nx;
		}

		public byte[] getV4() {
			return V4;
		}
		public byte[] getTK() {
			return TK;
		}

		public void setIDs(byte[] IDs) {
			this.IDs = chkLen(IDs, IDs_length);
		}

		public void set_Nx(byte[] _Nx) {
			this._Nx = chkLen(_Nx, _Nx_length);
		}

		public void setV4(byte[] V4) {
			this.V4 = chkLen(V4, V4_length);
		}
		/**
		 * The server handler sets TK itself from TokenEngine.make; the other fields are filled
		 * through getResult.
		 */
		public void setTK(byte[] TK) {
			this.TK = chkLen(TK, TK_length);
		}

		@Override
		public Builder getBuilder() {
			return builder;
		}
	}

	/**
	 * A public, mutable static set of the five builders. The initializer method assigns this field
	 * and returns the same set, so both assignments refer to one HashSet.
	 */
	public static Collection<Message.Builder> builders = initKeyDistributionMessages();
	
	/**
	 * Reading each nested builder here triggers that nested class's static block. A failing
	 * Builder constructor therefore surfaces while this outer class initializes.
	 */
	private static Collection<Message.Builder> initKeyDistributionMessages() {
		builders = new HashSet<>();
		builders.add(C2S.builder);
		builders.add(S2A.builder);
		builders.add(A2S.builder);
		builders.add(S2C.builder);
		builders.add(S2CWithToken.builder);

		return builders;
	}
}
