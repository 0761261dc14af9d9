/*
 * Defines the five messages of the synchronized enhanced key distribution as SessionMessage
 * subclasses: C2S, S2A, A2S, S2C and S2CWithToken. Each holds its fields as byte arrays, with a
 * fixed expected length per field taken from Identity.ID_LENGTH, CipherUtil.PARA_LENGTH or
 * TokenEngine.TOKEN_LENGTH. Every setter passes the array and that length to chkLen and stores the
 * result. Each class builds one static Builder from its own class object and returns it from
 * getBuilder, and the builders set gathers all five.
 */
package garvotec.netty.session.enhanced.sekd;

import garvotec.netty.codec.Message;
import garvotec.netty.codec.SessionMessage;
import garvotec.protocol.TokenEngine;
import garvotec.secret.Identity;
import garvotec.toolkit.CipherUtil;

import java.util.Collection;
import java.util.HashSet;

public class
SynchronizedEnhancedKeyDistributionMessage {
    /**
     * First message; the client handler fills it with getResult from its Precalculate step.
     */
    public static class
    C2S
            extends SessionMessage {
        /**
         * The fields are plain byte arrays, so deallocate has nothing to release.
         */
        @Override protected void deallocate() {}
        /**
         * Returns the shared static builder, so every C2S instance reports the same one.
         */
        @Override public Builder getBuilder() { return builder; }
        /**************************************************************************/
        public static final int EIDc_length = Identity.ID_LENGTH;
        public static final int Nx_length   = CipherUtil.PARA_LENGTH;
        //第一个报文格式：C=> S
        private byte[] EIDc;
        private byte[] Nx;
        /**************************************************************************/
        public byte[] getEIDc() { return EIDc; }
        public byte[] getNx() { return Nx; }
        /**************************************************************************/
        public void setEIDc(byte[] EIDc) {
            // The stored value is whatever chkLen returns for the array and EIDc_length.
            this.EIDc = chkLen(EIDc, EIDc_length);
        }
        public void setNx(byte[] Nx) {
            this.Nx = chkLen(Nx, Nx_length);
        }
        /**************************************************************************/
        public static final Builder builder;
        static {
            // A failure to build the builder is rethrown unchecked from the static initializer, so
            // C2S itself fails to initialize.
            try { builder = new Builder(C2S.class); }
            catch (Exception e) { throw new RuntimeException("fail to create builder", e); }
        }
    }

    /**
     * Second message. It repeats C2S's EIDc and Nx and adds IDs, Ny and V2. The ACS handler reads
     * EIDc and IDs to pick the two profiles and gives the whole message to its Calculate step.
     */
    public static class
    S2A
            extends SessionMessage {
        @Override protected void deallocate() {}
        @Override public Builder getBuilder() { return builder; }
        /**************************************************************************/
        public static final int EIDc_length = Identity.ID_LENGTH;
        public static final int Nx_length   = CipherUtil.PARA_LENGTH;
        /**
         * IDs is identifier-sized like EIDc, while Ny and V2 are parameter-sized like Nx.
         */
        public static final int IDs_length  = Identity.ID_LENGTH;
        public static final int Ny_length   = CipherUtil.PARA_LENGTH;
        public static final int V2_length   = CipherUtil.PARA_LENGTH;
        //第二个报文格式： S=> A
        private byte[] EIDc;
        private byte[] Nx;
        private byte[] IDs;
        private byte[] Ny;
        private byte[] V2;
        /**************************************************************************/
        public byte[] getEIDc() { return EIDc; }
        public byte[] getNx() { return Nx; }
        public byte[] getIDs() { return IDs; }
        public byte[] getNy() { return Ny; }
        public byte[] getV2() { return V2; }
        /**************************************************************************/
        public void setEIDc(byte[] EIDc) {
            this.EIDc = chkLen(EIDc, EIDc_length);
        }
        public void setNx(byte[] Nx) {
            this.Nx = chkLen(Nx, Nx_length);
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
        /**************************************************************************/
        public static final Builder builder;
        static {
            // Same static pattern as C2S: a builder failure makes S2A fail to initialize.
            try { builder = new Builder(S2A.class); }
            catch (Exception e) { throw new RuntimeException("fail to create builder", e); }
        }
    }

    /**
     * Third message, built by the ACS handler from its Calculate result with getResult.
     */
    public static class
    A2S
            extends SessionMessage {
        @Override protected void deallocate() {}
        @Override public Builder getBuilder() { return builder; }
        /**************************************************************************/
        public static final int _Nx_length = CipherUtil.PARA_LENGTH;
        public static final int V3_length  = CipherUtil.PARA_LENGTH;
        public static final int _Ny_length = CipherUtil.PARA_LENGTH;
        public static final int V4_length  = CipherUtil.PARA_LENGTH;
        public static final int TS_length  = CipherUtil.PARA_LENGTH;
        public static final int X_length   = CipherUtil.PARA_LENGTH;
        //第三个报文格式：A=> S
        private byte[] _Nx;
        private byte[] V3;
        private byte[] _Ny;
        private byte[] V4;
        private byte[] TS;
        private byte[] X;
        /**************************************************************************/
        public byte[] get_Nx() { return _Nx; }
        public byte[] getV3() { return V3; }
        public byte[] get_Ny() { return _Ny; }
        public byte[] getV4() { return V4; }
        public byte[] getTS() { return TS; }
        public byte[] getX() { return X; }
        /**************************************************************************/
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
        public void setTS(byte[] TS) {
            this.TS = chkLen(TS, TS_length);
        }
        public void setX(byte[] X) {
            this.X = chkLen(X, X_length);
        }
        /**************************************************************************/
        public static final Builder builder;
        static {
            try { builder = new Builder(A2S.class); }
            catch (Exception e) { throw new RuntimeException("fail to create builder", e); }
        }
    }

    /**
     * Fourth message, accepted by the client handler's state1; it shares _Nx, V4, TS and X with
     * A2S, drops V3 and _Ny, and adds IDs.
     */
    public static class
    S2C                                                            // ProtocolRole.SERVER ---> Protocolrole.CLIENT
            extends SessionMessage {
        @Override protected void deallocate() {}
        @Override public Builder getBuilder() { return builder; }
        /**************************************************************************/
        public static final int IDs_length = Identity.ID_LENGTH;
        public static final int _Nx_length = CipherUtil.PARA_LENGTH;
        public static final int V4_length  = CipherUtil.PARA_LENGTH;
        public static final int TS_length  = CipherUtil.PARA_LENGTH;
        public static final int X_length   = CipherUtil.PARA_LENGTH;
        //第四个报文格式：S=> C
        private byte[] IDs;
        private byte[] _Nx;
        private byte[] V4;
        private byte[] TS;
        private byte[] X;
        /**************************************************************************/
        public byte[] getIDs() { return IDs; }
        public byte[] get_Nx() { return _Nx; }
        public byte[] getV4() { return V4; }
        public byte[] getTS() { return TS; }
        public byte[] getX() { return X; }
        /**************************************************************************/
        public void setIDs(byte[] IDs) {
            this.IDs = chkLen(IDs, IDs_length);
        }
        public void set_Nx(byte[] _Nx) {
            this._Nx = chkLen(_Nx, _Nx_length);
        }
        public void setV4(byte[] V4) {
            this.V4 = chkLen(V4, V4_length);
        }
        public void setTS(byte[] TS) {
            this.TS = chkLen(TS, TS_length);
        }
        public void setX(byte[] X) {
            this.X = chkLen(X, X_length);
        }
        /**************************************************************************/
        public static final Builder builder;
        static {
            try { builder = new Builder(S2C.class); }
            catch (Exception e) { throw new RuntimeException("fail to create builder", e); }
        }
    }

    /**
     * Token-bearing variant of the fourth message, also accepted by the client's state1, which
     * copies TK into its response next to the session key.
     */
    public static class
    S2CWithToken                                                            // ProtocolRole.SERVER ---> Protocolrole.CLIENT
            extends SessionMessage {
        @Override protected void deallocate() {}
        @Override public Builder getBuilder() { return builder; }
        /**************************************************************************/
        public static final int IDs_length = Identity.ID_LENGTH;
        public static final int _Nx_length = CipherUtil.PARA_LENGTH;
        public static final int V4_length  = CipherUtil.PARA_LENGTH;
        public static final int TS_length  = CipherUtil.PARA_LENGTH;
        public static final int X_length   = CipherUtil.PARA_LENGTH;
        /**
         * TK is the only field in this protocol sized by TokenEngine.TOKEN_LENGTH.
         */
        public static final int TK_length = TokenEngine.TOKEN_LENGTH;
        //第四个报文格式（带令牌）：S=> C
        private byte[] IDs;
        private byte[] _Nx;
        private byte[] V4;
        private byte[] TS;
        private byte[] X;
        //前五项和 S2C中的一致
        private byte[] TK;
        //额外所增加令牌的部分
        /**************************************************************************/
        public byte[] getIDs() { return IDs; }
        public byte[] get_Nx() { return _Nx; }
        public byte[] getV4() { return V4; }
        public byte[] getTS() { return TS; }
        public byte[] getX() { return X; }
        public byte[] getTK(){return TK;}
        /**************************************************************************/
        public void setIDs(byte[] IDs) {
            this.IDs = chkLen(IDs, IDs_length);
        }
        public void set_Nx(byte[] _Nx) {
            this._Nx = chkLen(_Nx, _Nx_length);
        }
        public void setV4(byte[] V4) {
            this.V4 = chkLen(V4, V4_length);
        }
        public void setTS(byte[] TS) {
            this.TS = chkLen(TS, TS_length);
        }
        public void setX(byte[] X) {
            this.X = chkLen(X, X_length);
        }
        public void setTK(byte[] TK){
            // TK goes through the same chkLen step as the other fields, using TK_length.
            this.TK = chkLen(TK, TK_length);
        }
        /**************************************************************************/
        public static final Builder builder;
        static {
            try { builder = new Builder(S2CWithToken.class); }
            catch (Exception e) { throw new RuntimeException("fail to create builder", e); }
        }
    }

    /**
     * The initializer calls the method below, which also assigns builders itself; both assignments
     * store the same set.
     */
    public static Collection<Message.Builder> builders = initSynchronizedEnhancedKeyDistributionMessages();
    //创建本协议各消息的构造器集合
    private static Collection<Message.Builder> initSynchronizedEnhancedKeyDistributionMessages() {

        // A HashSet holds the builders, so their insertion order is not kept.
        builders = new HashSet<>();

        // Reading each nested class's builder field runs that class's static initializer, so a
        // builder failure surfaces when this outer class is initialized.
        builders.add(C2S.builder);
        builders.add(S2A.builder);
        builders.add(A2S.builder);
        builders.add(S2C.builder);
        builders.add(S2CWithToken.builder);

        return builders;

    }

}
