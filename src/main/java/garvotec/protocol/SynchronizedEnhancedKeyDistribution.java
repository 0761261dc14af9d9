/*
 * A client holding EKc and a server holding TKs both end up with the same session key SK, which
 * the ACS picks, and both receive refreshed keys. Client.Precalculate masks a nonce Nc with EKc.
 * Server.Precalculate masks its nonce Ns with TKs and binds everything into V2. ACS.Calculate
 * unmasks both nonces, checks V2, picks SK and masks it once per party, adding V3 and V4 as
 * checks. Server.Postcalculate checks V3, derives SK and relays the client's share, and
 * Client.Postcalculate checks V4 and derives SK plus its new sequence and key. Masking is xor,
 * which undoes itself when the same value is applied twice.
 */
package garvotec.protocol;

import garvotec.secret.EmergencyProfile;
import garvotec.secret.SessionKey;
import garvotec.secret.TemporaryProfile;

public class SynchronizedEnhancedKeyDistribution {

    /**
     * Protocol client calculator.
     */
    public static class Client extends ProtocolContext {

        /**
         * Provider taken from the emergency profile only so it can be carried into the new
         * TemporaryProfile.
         */
        protected String acs;
        protected byte[] IDc;
        protected byte[] EIDc;
        protected byte[] EKc;

        protected byte[] Nc;
        protected byte[] Nx;
        protected byte[] _Nx;
        protected byte[] V4;
        protected byte[] TS;
        protected byte[] X;
        protected byte[] _V4;
        protected byte[] TSc_new;
        protected byte[] TKc_new;
        protected byte[] IDs;
        protected byte[] SK;

        public void setProfile(EmergencyProfile profile) {
            this.IDc = profile.getIdentifier();
            this.EIDc = profile.getEmergencyIdentifier();
            this.EKc = profile.getEmergencyKey();
            this.acs = profile.getProvider();
        }

        /**
         * Holds the real key only after Postcalculate.calculate has passed, and puts the client's
         * EIDc before the server's IDs, the reverse of Server.getSessionKey.
         */
        public SessionKey getSessionKey() {
            return new SessionKey(SK, EIDc, IDs);
        }

        public class Precalculate implements ProtocolCalculator {

            public byte[] getEIDc() {
                return Client.this.EIDc;
            }

            public byte[] getNx() {
                return Client.this.Nx;
            }

            /**
             * Nc stays local and only Nx = EKc xor Nc leaves. On one byte, EKc 0x5A and Nc 0x3C
             * give Nx 0x66, and the ACS recovers 0x5A xor 0x66 = 0x3C.
             */
            public void calculate() {
                Nc = util.random();
                Nx = util.xor(EKc, Nc);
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

            public void setTS(byte[] TS) {
                Client.this.TS = TS;
            }

            public void setX(byte[] X) {
                Client.this.X = X;
            }

            /**
             * Meaningful only after calculate: it pairs the old identifier and provider with the
             * refreshed sequence and key.
             */
            public TemporaryProfile getNewProfile() {
                return new TemporaryProfile(IDc, TSc_new, TKc_new, acs);
            }

            /**
             * Rebuilds V4 from the same inputs, in the same order, as the ACS. On a mismatch it
             * throws before any assignment below, so SK, TSc_new and TKc_new keep their earlier
             * values, which are null on a first run.
             */
            public void calculate() throws IntegrityCheckException {
                Client.this._V4 = util.hash(_Nx, Nc, TS, EKc, IDs);
                if (!util.equals(_V4, V4)) {
                    throw new IntegrityCheckException("SEKD_S2C.V4");
                }

                // Each of these lines removes an ACS mask by xoring the identical hash. hash(EKc,
                // IDc) unmasks SK in _Nx, hash(EKc, IDc, Nc) unmasks the new sequence in TS, and
                // hash(IDc, EKc) unmasks the new key in X. The argument orders must stay exactly
                // as the ACS writes them.
                Client.this.SK = util.xor(util.hash(EKc, IDc), _Nx);
                Client.this.TSc_new = util.xor(util.hash(EKc, IDc, Nc), TS);
                Client.this.TKc_new = util.xor(util.hash(IDc, EKc), X);
            }
        }
    }

    /**
     * Protocol Server calculator.
     */
    public static class Server extends ProtocolContext {

        protected String acs;
        protected byte[] IDs;
        protected byte[] TSs;
        protected byte[] TKs;

        protected byte[] EIDc;
        protected byte[] Nx;
        protected byte[] Ns;
        protected byte[] Ny;
        protected byte[] V2;
        protected byte[] _Ny;
        protected byte[] V3;
        protected byte[] _Nx;
        protected byte[] V4;
        protected byte[] TS;
        protected byte[] X;
        protected byte[] _V3;
        protected byte[] TKs_new;

        protected byte[] SK;

        public void setProfile(TemporaryProfile profile) {
            this.IDs = profile.getIdentifier();
            this.TSs = profile.getTemporarySequence();
            this.TKs = profile.getTemporaryKey();
            this.acs = profile.getProvider();
        }

        /**
         * Puts this server's own IDs before the client's EIDc, mirroring the client's ordering.
         */
        public SessionKey getSessionKey() {
            return new SessionKey(SK, IDs, EIDc);
        }

        public class Precalculate implements ProtocolCalculator {

            public void setEIDc(byte[] EIDc) {
                Server.this.EIDc = EIDc;
            }

            public void setNx(byte[] Nx) {
                Server.this.Nx = Nx;
            }

            public byte[] getEIDc() {
                return Server.this.EIDc;
            }

            public byte[] getNx() {
                return Server.this.Nx;
            }

            public byte[] getIDs() {
                return Server.this.IDs;
            }

            public byte[] getNy() {
                return Server.this.Ny;
            }

            public byte[] getV2() {
                return Server.this.V2;
            }

            /**
             * Ns is kept for Postcalculate, which needs it to check V3 and unmask SK. The ACS
             * recomputes V2 over EIDc, Nx, Ny, TKs, Ns and IDs and rejects the request if any of
             * them differs.
             */
            public void calculate() {
                Server.this.Ns = util.random();
                Server.this.Ny = util.xor(TKs, Ns);
                Server.this.V2 = util.hash(EIDc, Nx, Ny, TKs, Ns, IDs);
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

            public void setTS(byte[] TS) {
                Server.this.TS = TS;
            }

            public void setX(byte[] X) {
                Server.this.X = X;
            }

            /**
             * These getters relay the parts of the ACS reply meant for the client, which this
             * side's calculate never reads.
             */
            public byte[] getIDs() {
                return Server.this.IDs;
            }

            public byte[] get_Nx() {
                return Server.this._Nx;
            }

            public byte[] getV4() {
                return Server.this.V4;
            }

            public byte[] getTS() {
                return Server.this.TS;
            }

            public byte[] getX() {
                return Server.this.X;
            }

            /**
             * Only the key is refreshed, and TSs passes through unchanged, matching
             * ACS.getNewServerProfile.
             */
            public TemporaryProfile getNewProfile() {
                return new TemporaryProfile(IDs, TSs, TKs_new, acs);
            }

            /**
             * The V3 check throws before SK and TKs_new are set. On success, SK = _Ny xor
             * hash(TKs, Ns) reverses the ACS mask. TKs_new is the same hash(TKs, Ns, IDs) the ACS
             * computes, so both sides hold the next key without it being sent.
             */
            public void calculate() throws IntegrityCheckException {
                Server.this._V3 = util.hash(_Ny, Ns, TKs, EIDc);
                if (!util.equals(_V3, V3)) {
                    throw new IntegrityCheckException("SEKD_A2S.V3");
                }

                Server.this.SK = util.xor(util.hash(TKs, Ns), _Ny);
                Server.this.TKs_new = util.hash(TKs, Ns, IDs);
            }
        }
    }

    /**
     * ACS protocol calculator.
     */
    public static class ACS extends ProtocolContext {

        protected byte[] EIDc;
        protected byte[] Nx;

        protected byte[] IDs;
        protected byte[] Ny;
        protected byte[] V2;

        protected byte[] IDc;
        protected byte[] EKc;

        /**
         * The server's sequence is read here only to be passed on unchanged through
         * getNewServerProfile.
         */
        protected byte[] TSs;
        protected byte[] TKs;

        protected byte[] Nc;
        protected byte[] Ns;
        protected byte[] _V2;
        protected byte[] TSc_new;
        protected byte[] TKc_new;
        protected byte[] TKs_new;
        protected byte[] SK;
        protected byte[] _Nx;
        protected byte[] _Ny;
        protected byte[] V3;
        protected byte[] V4;
        protected byte[] TS;
        protected byte[] X;

        public class Calculate implements ProtocolCalculator {

            public void setEIDc(byte[] EIDc) {
                ACS.this.EIDc = EIDc;
            }

            public void setNx(byte[] Nx) {
                ACS.this.Nx = Nx;
            }

            public void setIDs(byte[] IDs) {
                ACS.this.IDs = IDs;
            }

            public void setNy(byte[] Ny) {
                ACS.this.Ny = Ny;
            }

            public void setV2(byte[] V2) {
                ACS.this.V2 = V2;
            }

            public void setClientProfile(EmergencyProfile profile) {
                ACS.this.IDc = profile.getIdentifier();
                ACS.this.EKc = profile.getEmergencyKey();
            }

            public void setServerProfile(TemporaryProfile profile) {
                ACS.this.TSs = profile.getTemporarySequence();
                ACS.this.TKs = profile.getTemporaryKey();
            }

            public byte[] get_Ny() {
                return ACS.this._Ny;
            }

            public byte[] getV3() {
                return ACS.this.V3;
            }

            public byte[] get_Nx() {
                return ACS.this._Nx;
            }

            public byte[] getV4() {
                return ACS.this.V4;
            }

            public byte[] getTS() {
                return ACS.this.TS;
            }

            public byte[] getX() {
                return ACS.this.X;
            }

            /**
             * Uses the three-argument TemporaryProfile constructor, so no provider is attached,
             * unlike the client's own getNewProfile.
             */
            public TemporaryProfile getNewClientProfile() {
                return new TemporaryProfile(ACS.this.IDc, TSc_new, TKc_new);
            }

            public TemporaryProfile getNewServerProfile() {
                return new TemporaryProfile(ACS.this.IDs, TSs, TKs_new);
            }

            /**
             * Ns and Nc must be unmasked first, because V2 covers Ns and the client's values
             * depend on Nc. SK and every later value are produced only after V2 matches.
             */
            public void calculate() throws IntegrityCheckException {
                //compute Ns
                Ns = util.xor(TKs, Ny);
                //compute Nc
                Nc = util.xor(EKc, Nx);

                //verify V2
                _V2 = util.hash(EIDc, Nx, Ny, TKs, Ns, IDs);
                if (!util.equals(_V2, V2)) {
                    throw new IntegrityCheckException("SEKD_S2A.V2");
                }

                // A fresh SK on each run, masked below once for the server and once for the
                // client.
                SK = util.random();

                //compute _Nx
                _Nx = util.xor(util.hash(EKc, IDc), SK);
                //compute _Ny
                _Ny = util.xor(util.hash(TKs, Ns), SK);

                //compute V3
                V3 = util.hash(_Ny, Ns, TKs, EIDc);

                //compute new TSc
                TSc_new = util.random();

                //compute TS
                TS = util.xor(util.hash(EKc, IDc, Nc), TSc_new);

                //compute V4
                V4 = util.hash(_Nx, Nc, TS, EKc, IDs);

                //compute new TKc
                TKc_new = util.random();

                //compute X
                X = util.xor(util.hash(IDc, EKc), TKc_new);

                //compute new TKs
                TKs_new = util.hash(TKs, Ns, IDs);
            }
        }
    }
}
