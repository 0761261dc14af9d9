/*
 * Runs a three-party key distribution in which a client and a server each prove knowledge of their
 * master key to an ACS that holds both, and receive from it a fresh random session key. Each role
 * keeps its values in fields of the outer object, and the non-static inner calculators read and
 * write those fields, so a Precalculate and its later Postcalculate must come from the same outer
 * instance. Calls run in this order: Client.Precalculate, Server.Precalculate, ACS.Calculate,
 * Server.Postcalculate, Client.Postcalculate, then getSessionKey on each side. Each failed check
 * throws IntegrityCheckException with a label naming the failed value, and does not assign SK.
 */
package garvotec.protocol;

import garvotec.secret.Profile;
import garvotec.secret.SessionKey;

/**
 * Key Distribution.
 */
public class KeyDistribution {
    /**
     * The user of ordinary Client.
     */
    public static class Client extends ProtocolContext {
        protected byte[] IDc;

        protected byte[] MKc;

        /**
         * Takes the client's identifier and master key from the profile; it must be called before
         * Precalculate.calculate, because both the Nx mask and V1 use MKc.
         */
        public void setProfile(Profile profile) {
            this.IDc = profile.getIdentifier();
            this.MKc = profile.getPrivateKey();
        }

        /**
         * Random client nonce chosen in Precalculate. It is only ever sent masked, and it is
         * reused in Postcalculate to check V4 and unmask SK, so both steps must run on the same
         * Client.
         */
        protected byte[] Nc;

        /**
         * Nc masked with H(MKc); the ACS removes the mask by applying the same H(MKc) again.
         */
        protected byte[] Nx;

        /**
         * Hash over Nx, Nc and MKc, which lets the ACS confirm after unmasking that Nx was built
         * with the MKc it holds for this client.
         */
        protected byte[] V1;

        /**
         * _Nx and V4 come from the ACS, relayed through the server's Postcalculate getters.
         */
        protected byte[] _Nx;

        protected byte[] V4;

        protected byte[] _V4;

        protected byte[] IDs;

        /**
         * Set only when V4 verifies; on a fresh Client it stays null until then.
         */
        protected byte[] SK;

        /**
         * Get Session Key be defined to distribute between Client and Server.
         * It is easy to get IDc and IDs from this object.
         */
        public SessionKey getSessionKey() {
            // Holds received values only after Postcalculate.calculate has returned without
            // exception; before that SK and IDs are still unassigned on a fresh instance.
            return new SessionKey(SK, IDc, IDs);
        }

        /**
         * Client make precalculation.
         */
        public class Precalculate implements ProtocolCalculator {
            // Values to send: IDc, Nx and V1
            public byte[] getIDc() {
                return Client.this.IDc;
            }

            public byte[] getNx() {
                return Client.this.Nx;
            }

            public byte[] getV1() {
                return Client.this.V1;
            }

            public void calculate() {
                // Randomize Nc
                Client.this.Nc = Client.this.util.random();
                // Nx = H(MKc) ^ Nc
                Client.this.Nx = Client.this.util.xor(
                        Client.this.util.hash(Client.this.MKc),
                        Client.this.Nc
                );
                // V1 = H(Nx || Nc || MKc)
                Client.this.V1 = Client.this.util.hash(Client.this.Nx, Client.this.Nc, Client.this.MKc);
            }

        }

        /**
         * Client make postcalculation.
         */
        public class Postcalculate implements ProtocolCalculator {
            // Preset received IDs, _Nx and V4
            public void setIDs(byte[] IDs) {
                Client.this.IDs = IDs;
            }

            public void set_Nx(byte[] _Nx) {
                Client.this._Nx = _Nx;
            }

            public void setV4(byte[] V4) {
                Client.this.V4 = V4;
            }

            /**
             * Rebuilds V4 from the received _Nx and the local Nc, MKc and IDs, using the same
             * formula as the ACS. A mismatch means _Nx, V4 or IDs differ from what the ACS used,
             * or the ACS recovered another Nc. On a match, XOR with H(MKc || Nc) strips the mask
             * the ACS put over SK, giving the SK the ACS drew.
             */
            public void calculate() throws IntegrityCheckException {
                // _V4 = H(_Nx || Nc) ^ H(MKc || IDs)
                Client.this._V4 = Client.this.util.xor(
                        Client.this.util.hash(Client.this._Nx, Client.this.Nc),
                        Client.this.util.hash(Client.this.MKc, Client.this.IDs));
                // verify
                if (Client.this.util.equals(Client.this._V4, Client.this.V4)) {
                    // generate SK
                    // SK = H(MKc || Nc) ^ _Nx
                    Client.this.SK = Client.this.util.xor(
                            Client.this.util.hash(Client.this.MKc, Client.this.Nc),
                            Client.this._Nx
                    );
                } else {
                    // IntegrityCheckException
                    throw new IntegrityCheckException("KD_S2C.V4");
                }
            }
        }
    }

    /**
     * The user of Server.
     */
    public static class Server extends ProtocolContext {
        protected byte[] IDs;

        protected byte[] MKs;

        /**
         * Takes the server's identifier and master key; MKs masks Ns and later unmasks SK.
         */
        public void setProfile(Profile profile) {
            this.IDs = profile.getIdentifier();
            this.MKs = profile.getPrivateKey();
        }

        /**
         * Server nonce from Precalculate, needed again in Postcalculate to check V3 and recover
         * SK, so both calculators must belong to the same Server.
         */
        protected byte[] Ns;

        protected byte[] Ny;

        protected byte[] V2;

        protected byte[] _Ny;

        protected byte[] V3;

        protected byte[] _V3;

        protected byte[] IDc;

        /**
         * IDc, Nx and V1 arrive from the client and are passed on unchanged to the ACS through the
         * Precalculate getters.
         */
        protected byte[] Nx;

        /**
         * _Nx and V4 come from the ACS and are only relayed to the client; the server does not
         * check them, since they depend on MKc, which Server never holds.
         */
        protected byte[] _Nx;

        protected byte[] V1;

        protected byte[] V4;

        protected byte[] SK;

        /**
         * Get Session Key be defined to distribute between Client and Server.
         * It is easy to get IDs and IDc from this object.
         */
        public SessionKey getSessionKey() {
            return new SessionKey(SK, IDs, IDc);
        }

        /**
         * Server make precalculation.
         */
        public class Precalculate implements ProtocolCalculator {
            // Preset IDc, Nx and V1 received from the client
            public void setIDc(byte[] IDc) {
                Server.this.IDc = IDc;
            }

            public void setNx(byte[] Nx) {
                Server.this.Nx = Nx;
            }

            public void setV1(byte[] V1) {
                Server.this.V1 = V1;
            }

            /**
             * These getters return the stored client values together with the server's own IDs, Ny
             * and V2: the six inputs that the ACS Calculate setters take.
             */
            public byte[] getIDc() {
                return Server.this.IDc;
            }

            public byte[] getNx() {
                return Server.this.Nx;
            }

            public byte[] getV1() {
                return Server.this.V1;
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

            public void calculate() {
                // Randomize Ns
                Server.this.Ns = Server.this.util.random();
                // Ny = H(MKs) ^ Ns
                Server.this.Ny = Server.this.util.xor(
                        Server.this.util.hash(Server.this.MKs),
                        Server.this.Ns
                );
                // V2 = H(Ny || Ns || MKs)
                Server.this.V2 = Server.this.util.hash(Server.this.Ny, Server.this.Ns, Server.this.MKs);
            }

        }

        /**
         * Server make postcalculation.
         */
        public class Postcalculate implements ProtocolCalculator {
            // Preset _Ny and V3 computed by the ACS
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
                return Server.this.IDs;
            }

            public byte[] get_Nx() {
                return Server.this._Nx;
            }

            public byte[] getV4() {
                return Server.this.V4;
            }

            /**
             * Mirrors the client check. It rebuilds V3 from _Ny, Ns, MKs and the client's IDc as
             * the ACS did, and on a match strips H(MKs || Ns) from _Ny to get SK. Because IDc
             * enters V3, a V3 the ACS built for a different client identifier fails here.
             */
            public void calculate() throws IntegrityCheckException {
                // _V3 = H(_Ny || Ns) ^ H(MKs || IDc)
                Server.this._V3 = Server.this.util.xor(
                        Server.this.util.hash(Server.this._Ny, Server.this.Ns),
                        Server.this.util.hash(Server.this.MKs, Server.this.IDc));
                // verify
                if (Server.this.util.equals(Server.this._V3, Server.this.V3)) {
                    // generate SK
                    // SK = H(MKs || Ns) ^ _Ny
                    Server.this.SK = Server.this.util.xor(
                            Server.this.util.hash(Server.this.MKs, Server.this.Ns),
                            Server.this._Ny
                    );
                } else {
                    // IntegrityCheckException
                    throw new IntegrityCheckException("KD_A2S.V3");
                }
            }
        }
    }

    /**
     * The authentication server that knows both master keys.
     */
    public static class ACS extends ProtocolContext {
        /**
         * Client inputs relayed by the server.
         */
        protected byte[] IDc;

        protected byte[] Nx;

        protected byte[] V1;

        protected byte[] IDs;

        protected byte[] Ny;

        protected byte[] V2;

        /**
         * Master keys of both parties; both must be set through the profile setters before
         * calculate.
         */
        protected byte[] MKc;

        protected byte[] MKs;

        protected byte[] Nc;

        protected byte[] Ns;

        protected byte[] _V1;

        protected byte[] _V2;

        protected byte[] SK;

        protected byte[] _Nx;

        protected byte[] _Ny;

        protected byte[] V3;

        protected byte[] V4;

        /**
         * Calculator for ACS.
         */
        public class Calculate implements ProtocolCalculator {

            // Set preset objects from Client
            public void setIDc(byte[] IDc) {
                ACS.this.IDc = IDc;
            }

            public void setNx(byte[] Nx) {
                ACS.this.Nx = Nx;
            }

            public void setV1(byte[] V1) {
                ACS.this.V1 = V1;
            }

            // Set preset objects from Server
            public void setIDs(byte[] IDs) {
                ACS.this.IDs = IDs;
            }

            public void setNy(byte[] Ny) {
                ACS.this.Ny = Ny;
            }

            public void setV2(byte[] V2) {
                ACS.this.V2 = V2;
            }

            // Get keys from Profile and set to ACS.
            public void setClientProfile(Profile clientProfile) {
                // Only the private key is read. The profile's identifier is not compared with IDc,
                // so the caller must pass the profile that belongs to the received IDc.
                ACS.this.MKc = clientProfile.getPrivateKey();
            }

            public void setServerProfile(Profile serverProfile) {
                // As for the client, only MKs is read, so this must be the profile matching the
                // received IDs.
                ACS.this.MKs = serverProfile.getPrivateKey();
            }

            // Get post-calculation objects after processing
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

            /**
             * Unmasks both nonces first, because each V check needs its recovered nonce. Example:
             * if the client drew Nc = N and sent Nx = H(MKc) ^ N, then here Nc = H(MKc) ^ H(MKc) ^
             * N = N. V1 is checked before V2, so when both are bad the error names V1. Only when
             * both pass is SK drawn and the four outputs built, each masking SK under one party's
             * key and nonce.
             */
            public void calculate() throws IntegrityCheckException {
                // Client unmask
                ACS.this.Nc = ACS.this.util.xor(
                        ACS.this.util.hash(ACS.this.MKc),
                        ACS.this.Nx);
                // Server unmask
                ACS.this.Ns = ACS.this.util.xor(
                        ACS.this.util.hash(ACS.this.MKs),
                        ACS.this.Ny
                );
                // V1 validate
                ACS.this._V1 = ACS.this.util.hash(ACS.this.Nx, ACS.this.Nc, ACS.this.MKc);
                // A wrong MKc yields a different Nc and so a different _V1, so this check also
                // rejects a client profile that does not match.
                if (ACS.this.util.equals(ACS.this._V1, ACS.this.V1)) {
                    // V2 validate
                    ACS.this._V2 = ACS.this.util.hash(ACS.this.Ny, ACS.this.Ns, ACS.this.MKs);
                    if (ACS.this.util.equals(ACS.this._V2, ACS.this.V2)) {
                        // randomize SK
                        ACS.this.SK = ACS.this.util.random();
                        // _Nx = SK ^ H(MKc || Nc)
                        ACS.this._Nx = ACS.this.util.xor(
                                ACS.this.util.hash(ACS.this.MKc, ACS.this.Nc),
                                ACS.this.SK);
                        // _Ny = SK ^ H(MKs || Ns)
                        ACS.this._Ny = ACS.this.util.xor(
                                ACS.this.util.hash(ACS.this.MKs, ACS.this.Ns),
                                ACS.this.SK);
                        // V3 = H(_Ny || Ns) ^ H(MKs || IDc)
                        ACS.this.V3 = ACS.this.util.xor(
                                ACS.this.util.hash(ACS.this._Ny, ACS.this.Ns),
                                ACS.this.util.hash(ACS.this.MKs, ACS.this.IDc)
                        );
                        // V4 = H(_Nx || Nc) ^ H(MKc || IDs)
                        ACS.this.V4 = ACS.this.util.xor(
                                ACS.this.util.hash(ACS.this._Nx, ACS.this.Nc),
                                ACS.this.util.hash(ACS.this.MKc, ACS.this.IDs)
                        );
                    } else {
                        // IntegrityCheckException
                        throw new IntegrityCheckException("KD_S2A.V2");
                    }
                } else {
                    // IntegrityCheckException
                    throw new IntegrityCheckException("KD_S2A.V1");
                }
            }
        }
    }
}
