/*
 * Checks a signature with an ACS in two rounds, and each inner calculator reads and writes its
 * outer instance's fields. First the Verifier is loaded through setProfile and setSignature, and
 * its Precalculate hands S, IDs and IDv to the ACS. The ACS Calculate takes those values plus the
 * signer's signature key and the verifier's private key, and produces R and Hmac. The Verifier's
 * Postcalculate then stores R and Hmac, runs SignatureEngine.verify and keeps the outcome in
 * result, so the steps must run in this order.
 */
package garvotec.protocol;

import garvotec.secret.Profile;
import garvotec.secret.Signature;
import garvotec.toolkit.CipherUtil;

public class SignatureVerification {

    /**
     * Verifier : Signature Verification Client Protocols
     */
    public static class Verifier extends ProtocolContext {

        protected byte[] IDv;
        protected byte[] MKv;
        protected byte[] S;
        protected byte[] M;
        protected byte[] IDs;
        protected byte[] IDr;
        protected byte[] T;
        protected byte[] R;
        protected byte[] Hmac;

        /**
         * Defaults to false and changes only when Postcalculate.calculate runs, so reading it
         * earlier reports a failed check.
         */
        protected boolean result;

        public void setProfile(Profile profile) {
            this.IDv = profile.getIdentifier();
            this.MKv = profile.getPrivateKey();
        }

        public boolean getResult() {
            return result;
        }

        public void setSignature(Signature signature) {
            this.S = signature.getSignatureValue();
            this.M = signature.getMessage();
            this.IDs = signature.getSignerID();
            this.IDr = signature.getRecipientID();
            this.T = signature.getTimestampAsBytes();
        }

        public class Precalculate implements ProtocolCalculator {

            public byte[] getSignature() {
                return S;
            }

            public byte[] getIDsigner() {
                return IDs;
            }

            public byte[] getIDverifier() {
                return IDv;
            }

            /**
             * Nothing to derive, because the getters only relay fields from setProfile and
             * setSignature, which must already have been called.
             */
            public void calculate() {
                //nothing to do
            }
        }

        public class Postcalculate implements ProtocolCalculator {

            public void setR(byte[] R) {
                Verifier.this.R = R;
            }

            public void setHMAC(byte[] hmac) {
                Verifier.this.Hmac = hmac;
            }

            public void calculate() {
                // Built from the verifier's own IDv and MKv, with the fourth argument left null.
                SignatureEngine engine = new SignatureEngine(util, IDv, MKv, null);
                result = engine.verify(IDs, R, Hmac, M, IDs, IDr, T);
            }
        }
    }

    /**
     * ACS : Signature Verification ACS Protocols
     */
    public static class ACS extends ProtocolContext {

        protected byte[] S;
        protected byte[] IDs;
        protected byte[] IDv;

        protected byte[] SigKa;
        protected byte[] MKv;

        protected byte[] H;
        protected byte[] K;
        protected byte[] R;
        protected byte[] Hmac;

        public class Calculate implements ProtocolCalculator {

            public void setSignature(byte[] S) {
                ACS.this.S = S;
            }

            public void setIDsigner(byte[] IDs) {
                ACS.this.IDs = IDs;
            }

            public void setIDverifier(byte[] IDv) {
                ACS.this.IDv = IDv;
            }

            public void setSignerProfile(Profile profile) {
                ACS.this.SigKa = profile.getSignatureKey();
            }

            public void setVerifierProfile(Profile profile) {
                ACS.this.MKv = profile.getPrivateKey();
            }

            public byte[] getR() {
                return R;
            }

            public byte[] getHMAC() {
                return Hmac;
            }

            /**
             * Order matters: K must exist before it is encrypted into R and used as the MAC key,
             * and SigKa and S must already be set for the decrypt step. A fresh K is drawn on
             * every call, so R and Hmac differ between runs even for the same signature.
             */
            public void calculate() throws IntegrityCheckException {
                ACS.this.K = util.random(CipherUtil.KEY_LENGTH);
                ACS.this.H = util.decrypt(SigKa, S);
                ACS.this.R = util.encrypt(MKv, K);
                ACS.this.Hmac = util.mac(K, H, IDs, IDv);
            }
        }
    }
}
