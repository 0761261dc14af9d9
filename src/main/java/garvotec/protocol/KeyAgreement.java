/*
 * Runs a three-party key agreement in which Client and Server each load a private key (MKc, MKs)
 * and the ACS loads both. The client exposes IDc, Nx and V1, and the server adds IDs, Ny (its
 * nonces Ns and Rs encrypted under MKs) and V2. The ACS's Calculate recovers Nc, Ns and Rs, checks
 * V1 and V2, and returns _Nx and V4 for the client and _Ny and V3 for the server. Both ends finish
 * with SK = xor(Na, Ns): the client computes Na itself and unmasks Ns, while the server unmasks
 * Na.
 */
package garvotec.protocol;

import garvotec.secret.Profile;
import garvotec.secret.SessionKey;

public class KeyAgreement {

    public static class Client extends ProtocolContext {
        protected byte[] Nc;
        protected byte[] Nx;
        protected byte[] IDc;
        protected byte[] MKc;

        protected byte[] V4;
        protected byte[] _Nx;
        protected byte[] _V4;

        protected byte[] V1;

        protected byte[] IDs;
        protected byte[] Ns;
        protected byte[] T;
        protected byte[] Na;

        protected byte[] SK;

        public void setProfile(Profile p) {
            this.IDc = p.getIdentifier();
            this.MKc = p.getPrivateKey();
        }

        public SessionKey getSessionKey() {
            // SK is assigned only in Postcalculate.calculate. The client passes IDc before IDs,
            // while the server passes them the other way round.
            return new SessionKey(this.SK, this.IDc, this.IDs);
        }

        public class Precalculate implements ProtocolCalculator {

            @Override
            public void calculate() {
                Nc = util.random();
                // Nc is masked with hash(MKc), which the ACS removes using its copy of MKc. V1
                // then binds Nx and Nc to MKc.
                Nx = util.xor(util.hash(MKc), Nc);
                V1 = util.hash(Nx, Nc, MKc);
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

        }

        public class Postcalculate implements ProtocolCalculator {

            public void setIDs(byte[] IDs) {
                Client.this.IDs = IDs;
            }

            public void set_Nx(byte[] _Nx) {
                Client.this._Nx = _Nx;
            }

            public void setV4(byte[] V4) {
                Client.this.V4 = V4;
            }

            @Override
            public void calculate() throws IntegrityCheckException {
                // This is the same expression as the ACS's V4, and the xor with hash(MKc, IDs)
                // ties the reply to the server identity set through setIDs.
                _V4 = util.xor(util.hash(_Nx, Nc), util.hash(MKc, IDs));
                if (!util.equals(_V4, V4)) {
                    throw new IntegrityCheckException("KA_S2C.V4");
                }
                // T and Na are rebuilt locally from IDc, Nc and MKc exactly as the ACS does, so
                // the client gets Na without receiving it.
                T = util.hash(IDc, Nc, MKc);
                Na = util.hash(MKc, T, Nc);
                // Unmasks Ns from _Nx, after which SK matches the server's xor(Na, Ns).
                Ns = util.xor(util.hash(MKc, Nc), _Nx);
                SK = util.xor(Na, Ns);
            }
        }

    }

    public static class Server extends ProtocolContext {

        protected byte[] Nx;
        protected byte[] IDc;
        protected byte[] MKs;

        protected byte[] IDs;

        protected byte[] Ns;
        protected byte[] Rs;
        protected byte[] Ny;
        protected byte[] V2;
        protected byte[] _Ny;
        protected byte[] V3;
        protected byte[] _V3;
        protected byte[] _Nx;
        protected byte[] V4;

        protected byte[] Na;

        protected byte[] V1;

        protected byte[] SK;

        public void setProfile(Profile p) {
            this.IDs = p.getIdentifier();
            this.MKs = p.getPrivateKey();
        }

        public SessionKey getSessionKey() {
            return new SessionKey(this.SK, this.IDs, this.IDc);
        }

        public class Precalculate implements ProtocolCalculator {

            @Override
            public void calculate() {

                // The ACS takes Ns from the first PARA_LENGTH bytes of the decrypted Ny and Rs
                // from the next, which matches the argument order used here.
                Ns = util.random();
                Rs = util.random();
                Ny = util.encrypt(MKs, Ns, Rs);
                V2 = util.hash(MKs, Ns, Rs);
            }

            /**
             * IDc, Nx and V1 are only stored and read back through the getters. The server holds
             * no MKc, so V1 is checked in the ACS.
             */
            public void setIDc(byte[] idc) {
                IDc = idc;
            }

            public void setNx(byte[] nx) {
                Nx = nx;
            }

            public void setV1(byte[] v1) {
                V1 = v1;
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

        }

        public class Postcalculate implements ProtocolCalculator {

            public void set_Ny(byte[] _Ny) {
                Server.this._Ny = _Ny;
            }

            public void setV3(byte[] V3) {
                Server.this.V3 = V3;
            }

            public void set_Nx(byte[] _Nx) {
                Server.this._Nx = _Nx;
            }

            public void setV4(byte[] V4) {
                Server.this.V4 = V4;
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

            @Override
            public void calculate() throws IntegrityCheckException {
                // Mirrors the ACS's V3 and needs Ns and Rs from Precalculate on this same context.
                _V3 = util.xor(util.hash(_Ny, Rs, Ns), util.hash(MKs, IDc));
                if (!util.equals(_V3, V3)) {
                    throw new IntegrityCheckException("KA_A2S.V3");
                }
                // Removing hash(MKs, Rs) from _Ny yields the Na that the ACS computed, and Ns is
                // the server's own nonce.
                Na = util.xor(util.hash(MKs, Rs), _Ny);
                SK = util.xor(Na, Ns);
            }

        }

    }

    public static class ACS extends ProtocolContext {

        protected byte[] Nc;
        protected byte[] Nx;
        protected byte[] IDc;
        protected byte[] MKc;

        protected byte[] IDs;

        protected byte[] Ns_Rs;

        protected byte[] Ns;
        protected byte[] Rs;
        protected byte[] Ny;
        protected byte[] MKs;

        protected byte[] _V1;
        protected byte[] _Nx;
        protected byte[] _Ny;
        protected byte[] V3;
        protected byte[] V4;

        protected byte[] V1;

        protected byte[] T;
        protected byte[] Na;

        protected byte[] V2;
        protected byte[] _V2;

        public class Calculate implements ProtocolCalculator {

            @Override
            public void calculate() throws IntegrityCheckException {
                // Nc is recovered from Nx and MKc, and Ns and Rs are split from the decrypted Ny
                // at PARA_LENGTH.
                Nc = util.xor(util.hash(MKc), Nx);
                Ns_Rs = util.decrypt(MKs, Ny);
                Ns = util.copy(Ns_Rs, 0, AbstractCipherUtil.PARA_LENGTH);
                Rs = util.copy(Ns_Rs, AbstractCipherUtil.PARA_LENGTH, AbstractCipherUtil.PARA_LENGTH);
                _V1 = util.hash(Nx, Nc, MKc);
                // V1 is checked before V2, so when both are wrong only KA_S2A.V1 is reported.
                if (!util.equals(_V1, V1)) {
                    throw new IntegrityCheckException("KA_S2A.V1");
                }
                _V2 = util.hash(MKs, Ns, Rs);
                if (!util.equals(_V2, V2)) {
                    throw new IntegrityCheckException("KA_S2A.V2");
                }
                // Na depends only on client-side values, which lets the client rebuild it, and it
                // reaches the server masked in _Ny.
                T = util.hash(IDc, Nc, MKc);
                Na = util.hash(MKc, T, Nc);
                // _Nx hides Ns under a client-key mask and _Ny hides Na under a server-key mask.
                // V3 and V4 repeat the expressions that each end recomputes.
                _Nx = util.xor(util.hash(MKc, Nc), Ns);
                _Ny = util.xor(util.hash(MKs, Rs), Na);
                V3 = util.xor(util.hash(_Ny, Rs, Ns), util.hash(MKs, IDc));
                V4 = util.xor(util.hash(_Nx, Nc), util.hash(MKc, IDs));

            }

            public void setIDc(byte[] idc) {
                IDc = idc;
            }

            public void setNx(byte[] nx) {
                Nx = nx;
            }

            public void setV1(byte[] v1) {
                V1 = v1;
            }

            public void setIDs(byte[] ids) {
                IDs = ids;
            }

            public void setNy(byte[] ny) {
                Ny = ny;
            }

            public void setV2(byte[] v2) {
                V2 = v2;
            }

            public void setClientProfile(Profile p) {
                // Only the private keys come from the profiles, while IDc and IDs arrive through
                // setIDc and setIDs and feed T, V3 and V4.
                MKc = p.getPrivateKey();
            }

            public void setServerProfile(Profile p) {
                MKs = p.getPrivateKey();
            }

            public byte[] get_Ny() {
                return _Ny;
            }

            public byte[] getV3() {
                return V3;
            }

            public byte[] get_Nx() {
                return _Nx;
            }

            public byte[] getV4() {
                return V4;
            }

        }

    }

}
