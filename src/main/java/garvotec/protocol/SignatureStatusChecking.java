/*
 * Lets a client ask the server for the status of a signature that A made for B, and check the
 * reply. The client's Precalculate only exposes IDc, Sa, M, IDa, IDb and T for sending. The
 * server's Precalculate stores them, takes a one-byte STATUS, and signs STATUS with those fields
 * under its signature key. The server's Postcalculate holds R and an HMAC and exposes them with
 * IDs, STATUS and Ss, and the client's Postcalculate receives these and verifies the HMAC with its
 * master key.
 */
package garvotec.protocol;

import garvotec.secret.Profile;
import garvotec.secret.Signature;

public class SignatureStatusChecking {
    /**
     * User of ordinary Client.
     */
    public static class Client extends ProtocolContext {
        protected byte[] IDc;

        protected byte[] MKc;

        /**
         * The master key is read here, not a signature key, because this side only verifies.
         */
        public void setProfile(Profile profile) {
            this.IDc = profile.getIdentifier();
            this.MKc = profile.getPrivateKey();
        }

        protected byte[] Sa;

        protected byte[] M;

        protected byte[] IDa;

        protected byte[] IDb;

        protected byte[] T;

        /**
         * IDb is taken from the signature itself, so the checked signature can name any recipient.
         */
        public void setSignature(Signature signature) {
            this.Sa = signature.getSignatureValue();
            this.M = signature.getMessage();
            this.IDa = signature.getSignerID();
            this.IDb = signature.getRecipientID();
            this.T = signature.getTimestampAsBytes();
        }

        protected byte[] IDs;

        protected byte[] STATUS;

        protected byte[] Ss;

        protected byte[] R;

        protected byte[] Hsmac;

        /**
         * Returns the first byte of STATUS, which counts as checked only after
         * Postcalculate.calculate returns; it throws NullPointerException if setSTATUS was never
         * called.
         */
        public byte getSignatureStatus() {
            return this.STATUS[0];
        }

        /**
         * The received IDs, confirmed only by a successful calculate, since it enters the check
         * both as sender and as a hashed field.
         */
        public byte[] getServerID() {
            return this.IDs;
        }

        /**
         * Client make precalculation.
         */
        public class Precalculate implements ProtocolCalculator {
            public byte[] getIDc() {
                return Client.this.IDc;
            }

            public byte[] getSa() {
                return Client.this.Sa;
            }

            public byte[] getIDa() {
                return Client.this.IDa;
            }

            public byte[] getIDb() {
                return Client.this.IDb;
            }

            public byte[] getT() {
                return Client.this.T;
            }

            public byte[] getM() {
                return Client.this.M;
            }

            /**
             * Nothing to compute; the getters read values set by setProfile and setSignature.
             */
            public void calculate() {
            }
        }

        /**
         * Client make postcalculation.
         */
        public class Postcalculate implements ProtocolCalculator {
            public void setIDs(byte[] IDs) {
                Client.this.IDs = IDs;
            }

            public void setSTATUS(byte[] STATUS) {
                Client.this.STATUS = STATUS;
            }

            public void setSs(byte[] Ss) {
                Client.this.Ss = Ss;
            }

            public void setR(byte[] R) {
                Client.this.R = R;
            }

            public void setHsmac(byte[] Hsmac) {
                Client.this.Hsmac = Hsmac;
            }

            /**
             * Verifies with IDc as the engine owner and IDs as sender: R is decrypted with MKc to
             * a MAC key, and Hsmac must equal the MAC over the field hash, IDs and IDc. The field
             * order STATUS, Sa, M, IDs, IDa, IDb, T matches the server's sign call. Ss is stored
             * but is not an input here.
             */
            public void calculate() throws IntegrityCheckException {
                SignatureEngine sigSign = new SignatureEngine(Client.this.util, Client.this.IDc, Client.this.MKc, null);
                // verify
                if (!sigSign.verify(
                        Client.this.IDs,
                        Client.this.R,
                        Client.this.Hsmac,
                        Client.this.STATUS,
                        Client.this.Sa,
                        Client.this.M,
                        Client.this.IDs,
                        Client.this.IDa,
                        Client.this.IDb,
                        Client.this.T)
                ) {
                    // IntegrityCheckException
                    throw new IntegrityCheckException("StatusSign");
                }
            }
        }
    }

    /**
     * User of server.
     */
    public static class Server extends ProtocolContext {
        protected byte[] IDs;

        /**
         * Signature key, used only to sign the status reply.
         */
        protected byte[] SigKs;

        public void setProfile(Profile profile) {
            this.IDs = profile.getIdentifier();
            this.SigKs = profile.getSignatureKey();
        }

        protected byte[] IDc;

        protected byte[] Sa;

        protected byte[] IDa;

        protected byte[] IDb;

        protected byte[] T;

        protected byte[] M;

        protected byte[] STATUS;

        protected byte[] Ss;

        protected byte[] R;

        protected byte[] Hsmac;

        /**
         * Server make precalculation.
         */
        public class Precalculate implements ProtocolCalculator {

            public void setIDc(byte[] IDc) {
                Server.this.IDc = IDc;
            }

            public void setSa(byte[] Sa) {
                Server.this.Sa = Sa;
            }

            public void setIDa(byte[] IDa) {
                Server.this.IDa = IDa;
            }

            public void setIDb(byte[] IDb) {
                Server.this.IDb = IDb;
            }

            public void setT(byte[] T) {
                Server.this.T = T;
            }

            public void setM(byte[] M) {
                Server.this.M = M;
            }

            /**
             * Wraps the status byte in a one-element array so it is hashed like the other fields;
             * it must be called before calculate.
             */
            public void setSTATUS(byte STATUS) {
                Server.this.STATUS = new byte[]{STATUS};
            }

            /**
             * Ss stays null until calculate has run.
             */
            public byte[] getSignature() {
                return Server.this.Ss;
            }

            public byte[] getIDsigner() {
                return Server.this.IDs;
            }

            public byte[] getIDverifier() {
                return Server.this.IDc;
            }

            /**
             * Hashes STATUS, Sa, M, IDs, IDa, IDb and T in that order and encrypts the hash with
             * SigKs, as SignatureEngine.sign does; this order must stay in step with the client's
             * verify list.
             */
            public void calculate() {
                SignatureEngine sigSign = new SignatureEngine(Server.this.util, Server.this.IDs, null, Server.this.SigKs);
                Server.this.Ss = sigSign.sign(
                        Server.this.STATUS,
                        Server.this.Sa,
                        Server.this.M,
                        Server.this.IDs,
                        Server.this.IDa,
                        Server.this.IDb,
                        Server.this.T
                );
            }
        }

        /**
         * Holds the R and HMAC supplied to it and exposes them with IDs, STATUS and Ss; its
         * calculate does nothing, so the getters return exactly what was set.
         */
        public class Postcalculate implements ProtocolCalculator {
            public void setR(byte[] R) {
                Server.this.R = R;
            }

            public void setHMAC(byte[] Hsmac) {
                Server.this.Hsmac = Hsmac;
            }

            public byte[] getIDs() {
                return Server.this.IDs;
            }

            public byte[] getSTATUS() {
                return Server.this.STATUS;
            }

            public byte[] getSs() {
                return Server.this.Ss;
            }

            public byte[] getR() {
                return Server.this.R;
            }

            public byte[] getHsmac() {
                return Server.this.Hsmac;
            }

            public void calculate() {
            }
        }
    }
}
