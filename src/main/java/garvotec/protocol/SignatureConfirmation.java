/*
 * Lets recipient B confirm a signature made by A. The client signs a fixed confirmation byte
 * together with A's signature Sa, the message M, both party identifiers, the timestamp T and the
 * server's IDs; the server later checks a MAC over the same fields. The client's Precalculate
 * produces Sb and exposes each signed field for sending. The server's Precalculate only stores
 * those fields and exposes Sb with the signer and verifier identifiers, and its Postcalculate
 * takes R and an HMAC and performs the check.
 */
package garvotec.protocol;

import garvotec.secret.Profile;
import garvotec.secret.Signature;

public class SignatureConfirmation {
    /**
     * Client, recipient B confirming a signature made by A.
     */
    public static class Client extends ProtocolContext {
        protected byte[] IDb;

        protected byte[] SigKb;

        /**
         * Only the identifier and signature key are read; the client side of this exchange uses no
         * master key.
         */
        public void setProfile(Profile profile) {
            this.IDb = profile.getIdentifier();
            this.SigKb = profile.getSignatureKey();
        }

        protected byte[] IDs;

        /**
         * Must be set before Precalculate.calculate, because IDs is the last signed field.
         */
        public void setServerID(byte[] IDs) {
            this.IDs = IDs;
        }

        protected byte[] Sa;

        protected byte[] M;

        protected byte[] IDa;

        protected byte[] T;

        /**
         * Takes four fields from A's signature; IDb comes from setProfile instead, not from the
         * signature.
         */
        public void setSignature(Signature signature) {
            this.Sa = signature.getSignatureValue();
            this.M = signature.getMessage();
            this.IDa = signature.getSignerID();
            this.T = signature.getTimestampAsBytes();
        }

        /**
         * Single-byte value shared by every Client. The getter hands out this very array, so
         * callers must not modify it.
         */
        protected static final byte[] CONFIRMATION = new byte[]{1};

        protected byte[] Sb;

        /**
         * Client make precalculation.
         */
        public class Precalculate implements ProtocolCalculator {
            public byte[] getCONFIRMATION() {
                return Client.CONFIRMATION;
            }

            public byte[] getSb() {
                return Client.this.Sb;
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
             * Hashes the seven fields in the listed order and encrypts the hash with SigKb, as
             * SignatureEngine.sign does. The server's check lists the same fields in the same
             * order, and changing one list without the other makes every check fail.
             */
            public void calculate() {
                SignatureEngine sigSign = new SignatureEngine(Client.this.util, Client.this.IDb, null, Client.this.SigKb);
                Client.this.Sb = sigSign.sign(
                        CONFIRMATION,
                        Client.this.Sa,
                        Client.this.M,
                        Client.this.IDa,
                        Client.this.IDb,
                        Client.this.T,
                        Client.this.IDs
                );
            }
        }
    }

    /**
     * User of server.
     */
    public static class Server extends ProtocolContext {
        protected byte[] IDs;

        protected byte[] MKs;

        public void setProfile(Profile profile) {
            this.IDs = profile.getIdentifier();
            this.MKs = profile.getPrivateKey();
        }

        protected byte[] CONFIRMATION;

        protected byte[] Sb;

        protected byte[] Sa;

        protected byte[] IDa;

        protected byte[] IDb;

        protected byte[] T;

        protected byte[] M;

        protected byte[] R;

        protected byte[] Hbmac;

        /**
         * Returns the first received byte; it throws NullPointerException before setCONFIRMATION
         * and ArrayIndexOutOfBoundsException on an empty array.
         */
        public byte getConfirmation() {
            return this.CONFIRMATION[0];
        }

        public byte[] getConfirmationSignature() {
            return this.Sb;
        }

        /**
         * Server make precalculation.
         */
        public class Precalculate implements ProtocolCalculator {
            public void setCONFIRMATION(byte[] CONFIRMATION) {
                Server.this.CONFIRMATION = CONFIRMATION;
            }

            public void setSb(byte[] Sb) {
                Server.this.Sb = Sb;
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

            public byte[] getSignature() {
                return Server.this.Sb;
            }

            public byte[] getIDsigner() {
                return Server.this.IDb;
            }

            public byte[] getIDverifier() {
                return Server.this.IDs;
            }

            /**
             * Only stores values; nothing is computed in this step.
             */
            public void calculate() {
            }
        }

        /**
         * Server make postcalculation.
         */
        public class Postcalculate implements ProtocolCalculator {

            public void setR(byte[] R) {
                Server.this.R = R;
            }

            public void setHMAC(byte[] Hbmac) {
                Server.this.Hbmac = Hbmac;
            }

            /**
             * SignatureEngine.verify decrypts R with MKs to get a MAC key, hashes the fields, and
             * compares Hbmac with a MAC over that hash plus IDb as sender and IDs as verifier. Sb
             * is not among the inputs; the check rests on R and Hbmac.
             */
            public void calculate() throws IntegrityCheckException {
                SignatureEngine sigSign = new SignatureEngine(Server.this.util, Server.this.IDs, Server.this.MKs, null);
                // verify
                if (!sigSign.verify(
                        Server.this.IDb,
                        Server.this.R,
                        Server.this.Hbmac,
                        Server.this.CONFIRMATION,
                        Server.this.Sa,
                        Server.this.M,
                        Server.this.IDa,
                        Server.this.IDb,
                        Server.this.T,
                        Server.this.IDs)
                ) {
                    // IntegrityCheckException
                    throw new IntegrityCheckException("ConfirmSign");
                }
            }
        }
    }
}
