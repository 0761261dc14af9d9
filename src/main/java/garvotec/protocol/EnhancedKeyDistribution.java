/*
 * Runs a three-party key distribution in which Client, Server and ACS each keep a context of
 * byte-array fields that inner calculator objects read and write. The client's Precalculate
 * produces AIDc, Nx and TSc. The server stores these, adds Ny and V2, and the ACS's Calculate
 * checks AIDc and V2, draws a random SK and produces _Nx, _Ny, V3, V4 and TS. The server's
 * Postcalculate checks V3 and takes SK, and its getters hand IDs, _Nx, V4 and TS to the client's
 * Postcalculate, which checks V4 and takes SK. Each side then derives the temporary values for its
 * next profile.
 */
package garvotec.protocol;

import garvotec.secret.SessionKey;
import garvotec.secret.TemporaryProfile;

public class EnhancedKeyDistribution {

    /**
     * Call order matters: setProfile first, then Precalculate, then Postcalculate's setters and
     * calculate, because Postcalculate reads Nc from Precalculate and TKc, IDc and TSc from the
     * profile.
     */
    public static class Client extends ProtocolContext {

        protected String acs;
        protected byte[] Nc;
        protected byte[] TSc;
        protected byte[] Nx;
        protected byte[] TKc;
        protected byte[] IDc;

        /**
         * V4 is the value received, and _V4 is the client's recomputation that is compared against
         * it.
         */
        protected byte[] V4;
        protected byte[] _Nx;
        protected byte[] _V4;

        protected byte[] IDs;

        protected byte[] AIDc;

        /**
         * These are assigned only after the V4 check passes, so they stay null if calculate
         * throws.
         */
        protected byte[] TKc_new;
        protected byte[] TSc_new;

        protected byte[] TS;
        protected byte[] SK;

        public void setProfile(TemporaryProfile p) {
            this.IDc = p.getIdentifier();
            this.TSc = p.getTemporarySequence();
            this.TKc = p.getTemporaryKey();
            this.acs = p.getProvider();
        }

        /**
         * SK is assigned only in Postcalculate.calculate. The client passes AIDc before IDs, which
         * is the reverse of Server.getSessionKey.
         */
        public SessionKey getSessionKey() {
            return new SessionKey(this.SK, this.AIDc, this.IDs);
        }

        public class Precalculate implements ProtocolCalculator {

            @Override
            public void calculate() {
                Nc = util.random();
                // Nx masks the fresh nonce Nc with TKc, and the ACS undoes this with xor(TKc, Nx)
                // before it checks AIDc.
                Nx = util.xor(TKc, Nc);
                // Precalculate exposes AIDc rather than IDc. The ACS rebuilds the same hash(IDc,
                // TKc, Nc, TSc) from its client profile and rejects the run on any difference.
                AIDc = util.hash(IDc, TKc, Nc, TSc);
            }

            public byte[] getAIDc() {
                return AIDc;
            }

            public byte[] getNx() {
                return Nx;
            }

            public byte[] getTSc() {
                return TSc;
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

            public TemporaryProfile getNewProfile() {
                // Meaningful only after calculate succeeds, since TSc_new and TKc_new are null
                // before that. IDc and acs carry over unchanged.
                return new TemporaryProfile(IDc, TSc_new, TKc_new, acs);
            }

            @Override
            public void calculate() throws IntegrityCheckException {
                // This uses the same inputs in the same order as the ACS's V4. A changed _Nx, TS
                // or IDs, or a different TKc, therefore fails here before SK or the new profile is
                // computed.
                _V4 = util.hash(_Nx, Nc, TS, TKc, IDs);
                if (!util.equals(_V4, V4)) {
                    throw new IntegrityCheckException("EKD_S2C.V4");
                }
                // Removes the mask hash(TKc, IDc, TSc) that the ACS put on SK to form _Nx. TSc is
                // still the current sequence at this point.
                SK = util.xor(util.hash(TKc, IDc, TSc), _Nx);
                // TS carries the ACS's random TSc_new masked with hash(TKc, IDc, Nc). TKc_new
                // depends on TSc_new, so these two lines must stay in this order to match the ACS.
                TSc_new = util.xor(util.hash(TKc, IDc, Nc), TS);
                TKc_new = util.hash(TKc, IDc, TSc_new);
            }
        }

    }

    public static class Server extends ProtocolContext {

        protected String acs;
        protected byte[] AIDc;
        protected byte[] Nx;
        protected byte[] TKs;
        protected byte[] TSs;

        protected byte[] TSc;
        protected byte[] IDs;

        protected byte[] Ns;
        protected byte[] Ny;
        protected byte[] V2;
        protected byte[] _Ny;
        protected byte[] V3;
        protected byte[] _V3;
        protected byte[] _Nx;
        protected byte[] V4;

        protected byte[] TKs_new;
        protected byte[] TS;

        protected byte[] SK;

        public void setProfile(TemporaryProfile p) {
            this.IDs = p.getIdentifier();
            this.TSs = p.getTemporarySequence();
            this.TKs = p.getTemporaryKey();
            this.acs = p.getProvider();
        }

        public SessionKey getSessionKey() {
            // IDs comes before AIDc here, the reverse of Client.getSessionKey.
            return new SessionKey(this.SK, this.IDs, this.AIDc);
        }

        public class Precalculate implements ProtocolCalculator {

            @Override
            public void calculate() {

                // Ny masks the nonce Ns with TKs. The ACS inverts this with xor(TKs, Ny) and
                // rebuilds V2 with identical argument order, so setAIDc, setNx and setTSc must be
                // called before calculate.
                Ns = util.random();
                Ny = util.xor(TKs, Ns);
                V2 = util.hash(AIDc, Nx, TSc, Ny, TKs, Ns, IDs);
            }

            public void setAIDc(byte[] aidc) {
                AIDc = aidc;
            }

            public void setNx(byte[] nx) {
                Nx = nx;
            }

            public void setTSc(byte[] tsc) {
                TSc = tsc;
            }

            public byte[] getAIDc() {
                return AIDc;
            }

            public byte[] getNx() {
                return Nx;
            }

            public byte[] getTSc() {
                return TSc;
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

            public void setTS(byte[] TS) {
                Server.this.TS = TS;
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

            public byte[] getTS() {
                return TS;
            }

            public TemporaryProfile getNewProfile() {
                // TSs is kept as loaded, and only the key rotates, to the same hash(TKs, Ns, IDs)
                // that the ACS computes.
                return new TemporaryProfile(IDs, TSs, TKs_new, acs);
            }

            @Override
            public void calculate() throws IntegrityCheckException {
                // Mirrors the ACS's V3. Ns comes from Precalculate, so that step must already have
                // run on this context.
                _V3 = util.hash(_Ny, Ns, TKs, AIDc);
                if (!util.equals(_V3, V3)) {
                    throw new IntegrityCheckException("EKD_A2S.V3");
                }
                // Unmasks SK from _Ny using hash(TKs, Ns), the mask the ACS applied.
                SK = util.xor(util.hash(TKs, Ns), _Ny);
                TKs_new = util.hash(TKs, Ns, IDs);
            }
        }

    }

    public static class ACS extends ProtocolContext {

        protected byte[] Nc;
        protected byte[] Ns;
        protected byte[] AIDc;
        protected byte[] Nx;
        protected byte[] TSc;
        protected byte[] IDs;
        protected byte[] Ny;
        protected byte[] IDc;
        protected byte[] TKc;
        protected byte[] TSs;
        protected byte[] TKs;
        protected byte[] TKc_new;
        protected byte[] TSc_new;
        protected byte[] TKs_new;
        protected byte[] V2;

        protected byte[] _Nx;
        protected byte[] _Ny;
        protected byte[] V3;
        protected byte[] V4;
        protected byte[] TS;

        protected byte[] _AIDc;
        protected byte[] _V2;
        protected byte[] SK;

        public class Calculate implements ProtocolCalculator {

            @Override
            public void calculate() throws IntegrityCheckException {
                // Both nonces are recovered first because the AIDc and V2 checks below need them.
                Ns = util.xor(TKs, Ny);
                Nc = util.xor(TKc, Nx);
                _AIDc = util.hash(IDc, TKc, Nc, TSc);
                // AIDc is checked before V2, so when both are wrong only EKD_S2A.AIDc is reported.
                if (!util.equals(_AIDc, AIDc)) {
                    throw new IntegrityCheckException("EKD_S2A.AIDc");
                }
                _V2 = util.hash(AIDc, Nx, TSc, Ny, TKs, Ns, IDs);
                if (!util.equals(_V2, V2)) {
                    throw new IntegrityCheckException("EKD_S2A.V2");
                }
                // SK and TSc_new are fresh random values for each run. The following lines mask or
                // authenticate them for the two parties.
                SK = util.random();
                _Nx = util.xor(util.hash(TKc, IDc, TSc), SK);
                _Ny = util.xor(util.hash(TKs, Ns), SK);
                V3 = util.hash(_Ny, Ns, TKs, AIDc);
                TSc_new = util.random();
                TS = util.xor(util.hash(TKc, IDc, Nc), TSc_new);
                V4 = util.hash(_Nx, Nc, TS, TKc, IDs);
                TKc_new = util.hash(TKc, IDc, TSc_new);
                TKs_new = util.hash(TKs, Ns, IDs);
            }

            public void setAIDc(byte[] aidc) {
                AIDc = aidc;
            }

            public void setNx(byte[] nx) {
                Nx = nx;
            }

            public void setTSc(byte[] tsc) {
                TSc = tsc;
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

            public void setClientProfile(TemporaryProfile p) {
                // Only IDc and TKc are taken from the profile, while TSc comes from setTSc.
                IDc = p.getIdentifier();
                TKc = p.getTemporaryKey();
            }

            public void setServerProfile(TemporaryProfile p) {
                // TSs is only copied into the new server profile, and IDs comes from setIDs.
                TSs = p.getTemporarySequence();
                TKs = p.getTemporaryKey();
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

            public byte[] getTS() {
                return TS;
            }

            public TemporaryProfile getNewClientProfile() {
                // Uses the three-argument constructor, so no provider is set. Both builders rely
                // on calculate having completed.
                return new TemporaryProfile(IDc, TSc_new, TKc_new);
            }

            public TemporaryProfile getNewServerProfile() {
                return new TemporaryProfile(IDs, TSs, TKs_new);
            }

        }

    }

}
