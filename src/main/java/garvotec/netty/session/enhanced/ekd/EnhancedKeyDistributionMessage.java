/*
 * Defines the five message types of one enhanced key distribution exchange, each a SessionMessage
 * holding fixed-length byte array fields. Every setter passes its value through chkLen with that
 * field's length constant, which comes from Identity.ID_LENGTH, CipherUtil.PARA_LENGTH or
 * TokenEngine.TOKEN_LENGTH. Every class also exposes one shared static builder through getBuilder.
 * The field sets link the messages: S2A repeats the three C2S fields and adds IDs, Ny and V2. S2C
 * carries IDs from S2A with _Nx, V4 and TS from A2S, and S2CWithToken adds TK. The builders
 * collection gathers all five builders.
 */
package garvotec.netty.session.enhanced.ekd;

import garvotec.netty.codec.Message;
import garvotec.netty.codec.SessionMessage;
import garvotec.protocol.TokenEngine;
import garvotec.secret.Identity;
import garvotec.toolkit.CipherUtil;

import java.util.Collection;
import java.util.HashSet;

public class EnhancedKeyDistributionMessage {
    /**
     * The client handler sends this message after Precalculate and fills it through
     * getResult(calculator); it holds AIDc, Nx and TSc.
     */
    public static class C2S extends SessionMessage {
        public static final int AIDc_length = Identity.ID_LENGTH;
        public static final int Nx_length = CipherUtil.PARA_LENGTH;
        public static final int TSc_length = CipherUtil.PARA_LENGTH;

        private byte[] AIDc;
        private byte[] Nx;
        private byte[] TSc;

        /**
         * There is one builder per message class, shared by every instance and returned by
         * getBuilder; the static initializer creates it from the class object.
         */
        public static final SessionMessage.Builder builder;
        static {
            try {
                builder = new SessionMessage.Builder(C2S.class);
            } catch (Exception e) {
                // Rethrowing unchecked aborts initialization of the class: the first access fails
                // with ExceptionInInitializerError and later ones with NoClassDefFoundError, so
                // builder is never observed as null.
                throw new RuntimeException("fail to create builder", e);
            }
        }

        public byte[] getAIDc() { return AIDc; }
        public byte[] getNx() { return Nx; }
        public byte[] getTSc() { return TSc; }

        /**
         * Each setter stores the array returned by chkLen, checked against the matching length
         * constant.
         */
        public void setAIDc(byte[] AIDc) { this.AIDc = chkLen(AIDc, AIDc_length); }
        public void setNx(byte[] Nx) { this.Nx = chkLen(Nx, Nx_length); }
        public void setTSc(byte[] TSc) { this.TSc = chkLen(TSc, TSc_length); }

        @Override
        public SessionMessage.Builder getBuilder() { return builder; }
        /**
         * There is nothing to release, because the fields are plain byte arrays.
         */
        @Override
        protected void deallocate() {}
    }

    /**
     * Extends the C2S field set with IDs, Ny and V2; every field length is Identity.ID_LENGTH or
     * CipherUtil.PARA_LENGTH.
     */
    public static class S2A extends SessionMessage {
        public static final int AIDc_length = Identity.ID_LENGTH;
        public static final int Nx_length = CipherUtil.PARA_LENGTH;
        public static final int TSc_length = CipherUtil.PARA_LENGTH;
        public static final int IDs_length = Identity.ID_LENGTH;
        public static final int Ny_length = CipherUtil.PARA_LENGTH;
        public static final int V2_length = CipherUtil.PARA_LENGTH;

        private byte[] AIDc;
        private byte[] Nx;
        private byte[] TSc;
        private byte[] IDs;
        private byte[] Ny;
        private byte[] V2;

        public static final SessionMessage.Builder builder;
        static {
            try {
                builder = new SessionMessage.Builder(S2A.class);
            } catch (Exception e) {
                throw new RuntimeException("fail to create builder", e);
            }
        }

        public byte[] getAIDc() { return AIDc; }
        public byte[] getNx() { return Nx; }
        public byte[] getTSc() { return TSc; }
        public byte[] getIDs() { return IDs; }
        public byte[] getNy() { return Ny; }
        public byte[] getV2() { return V2; }

        public void setAIDc(byte[] AIDc) { this.AIDc = chkLen(AIDc, AIDc_length); }
        public void setNx(byte[] Nx) { this.Nx = chkLen(Nx, Nx_length); }
        public void setTSc(byte[] TSc) { this.TSc = chkLen(TSc, TSc_length); }
        public void setIDs(byte[] IDs) { this.IDs = chkLen(IDs, IDs_length); }
        public void setNy(byte[] Ny) { this.Ny = chkLen(Ny, Ny_length); }
        public void setV2(byte[] V2) { this.V2 = chkLen(V2, V2_length); }

        @Override
        public SessionMessage.Builder getBuilder() { return builder; }
        @Override
        protected void deallocate() {}
    }

    /**
     * Holds five CipherUtil.PARA_LENGTH fields; _Nx, V4 and TS reappear in S2C and S2CWithToken,
     * while V3 and _Ny do not.
     */
    public static class A2S extends SessionMessage {
        public static final int _Nx_length = CipherUtil.PARA_LENGTH;
        public static final int V3_length = CipherUtil.PARA_LENGTH;
        public static final int _Ny_length = CipherUtil.PARA_LENGTH;
        public static final int V4_length = CipherUtil.PARA_LENGTH;
        public static final int TS_length = CipherUtil.PARA_LENGTH;

        private byte[] _Nx;
        private byte[] V3;//to verify the authenticated ACS
        private byte[] _Ny;
        private byte[] V4;//to verify the authenticated ACS
        private byte[] TS;

        public static final SessionMessage.Builder builder;
        static {
            try {
                builder = new SessionMessage.Builder(A2S.class);
            } catch (Exception e) {
                throw new RuntimeException("fail to create builder", e);
            }
        }

        public byte[] get_Nx() { return _Nx; }
        public byte[] getV3() { return V3; }
        public byte[] get_Ny() { return _Ny; }
        public byte[] getV4() { return V4; }
        public byte[] getTS() { return TS; }

        public void set_Nx(byte[] _Nx) { this._Nx = chkLen(_Nx, _Nx_length); }
        public void setV3(byte[] V3) { this.V3 = chkLen(V3, V3_length); }
        public void set_Ny(byte[] _Ny) { this._Ny = chkLen(_Ny, _Ny_length); }
        public void setV4(byte[] V4) { this.V4 = chkLen(V4, V4_length); }
        public void setTS(byte[] TS) { this.TS = chkLen(TS, TS_length); }

        @Override
        public SessionMessage.Builder getBuilder() { return builder; }
        @Override
        protected void deallocate() {}
    }

    /**
     * This is one of the two replies the client's running state accepts; its fields feed
     * Postcalculate through setInput.
     */
    public static class S2C extends SessionMessage {
        public static final int IDs_length = Identity.ID_LENGTH;
        public static final int _Nx_length = CipherUtil.PARA_LENGTH;
        public static final int V4_length = CipherUtil.PARA_LENGTH;
        public static final int TS_length = CipherUtil.PARA_LENGTH;

        private byte[] IDs;
        private byte[] _Nx;
        private byte[] V4;//to verify the authenticated ACS
        private byte[] TS;

        public static final SessionMessage.Builder builder;
        static {
            try {
                builder = new SessionMessage.Builder(S2C.class);
            } catch (Exception e) {
                throw new RuntimeException("fail to create builder", e);
            }
        }

        public byte[] getIDs() { return IDs; }
        public byte[] get_Nx() { return _Nx; }
        public byte[] getV4() { return V4; }
        public byte[] getTS() { return TS; }

        public void setIDs(byte[] IDs) { this.IDs = chkLen(IDs, IDs_length); }
        public void set_Nx(byte[] _Nx) { this._Nx = chkLen(_Nx, _Nx_length); }
        public void setV4(byte[] V4) { this.V4 = chkLen(V4, V4_length); }
        public void setTS(byte[] TS) { this.TS = chkLen(TS, TS_length); }

        @Override
        public SessionMessage.Builder getBuilder() { return builder; }
        @Override
        protected void deallocate() {}
    }
    /**
     * Has the same fields and lengths as S2C plus TK; the client handler copies TK into the
     * response's token.
     */
    public static class S2CWithToken extends SessionMessage {
        public static final int IDs_length = Identity.ID_LENGTH;
        public static final int _Nx_length = CipherUtil.PARA_LENGTH;
        public static final int V4_length = CipherUtil.PARA_LENGTH;
        public static final int TS_length = CipherUtil.PARA_LENGTH;
        /**
         * The TK length comes from TokenEngine rather than CipherUtil.
         */
        public static final int TK_length = TokenEngine.TOKEN_LENGTH;

        private byte[] IDs;
        private byte[] _Nx;
        private byte[] V4;//to verify the authenticated ACS
        private byte[] TS;
        private byte[] TK;

        public static final SessionMessage.Builder builder;
        static {
            try {
                builder = new SessionMessage.Builder(S2CWithToken.class);
            } catch (Exception e) {
                throw new RuntimeException("fail to create builder", e);
            }
        }

        public byte[] getIDs() { return IDs; }
        public byte[] get_Nx() { return _Nx; }
        public byte[] getV4() { return V4; }
        public byte[] getTS() { return TS; }
        public byte[] getTK() { return TK; }

        public void setIDs(byte[] IDs) { this.IDs = chkLen(IDs, IDs_length); }
        public void set_Nx(byte[] _Nx) { this._Nx = chkLen(_Nx, _Nx_length); }
        public void setV4(byte[] V4) { this.V4 = chkLen(V4, V4_length); }
        public void setTS(byte[] TS) { this.TS = chkLen(TS, TS_length); }
        public void setTK(byte[] TK) { this.TK = chkLen(TK, TK_length); }

        @Override
        public SessionMessage.Builder getBuilder() { return builder; }
        @Override
        protected void deallocate() {}
    }

    /**
     * This field is declared after the nested classes; initializing it reads each nested builder
     * field, which initializes those classes first.
     */
    public static Collection<Message.Builder> builders = initEnhancedKeyDistributionMessages();

    private static Collection<Message.Builder> initEnhancedKeyDistributionMessages() {
        // The method assigns the field itself and returns that same set, so the field initializer
        // stores it again; the result is one HashSet holding the builders.
        builders = new HashSet<>();
        builders.add(C2S.builder);
        builders.add(S2A.builder);
        builders.add(A2S.builder);
        builders.add(S2C.builder);
        builders.add(S2CWithToken.builder);

        return builders;
    }

}
