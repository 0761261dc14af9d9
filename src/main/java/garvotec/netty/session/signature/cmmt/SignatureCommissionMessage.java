/*
 * Defines the two messages of signature commissioning and registers their builders. C2S carries a
 * signature split into five byte fields, each length-checked when set; S2C has no fields. Each
 * message class creates its Builder from its own class in a static block, and builders collects
 * both.
 */
package garvotec.netty.session.signature.cmmt;

import garvotec.netty.codec.Message;
import garvotec.netty.codec.SessionMessage;
import garvotec.secret.Signature;

import java.util.Collection;
import java.util.HashSet;

public class SignatureCommissionMessage {

    /**
     * Filling this set loads C2S and S2C, so a RuntimeException from either static block also
     * aborts loading of this class.
     */
    public static Collection<Message.Builder> builders = initSignatureMessages();

    static private Collection<Message.Builder> initSignatureMessages() {
        // Assigns the field directly as well as returning it, so both point to the same set.
        builders = new HashSet<>();
        builders.add(C2S.builder);
        builders.add(S2C.builder);
        return builders;
    }

    // Client -> Server, 验签请求
    public static class C2S extends SessionMessage {
        /**
         * The field names and the *_length constants are in pairs. The Builder finds them by name
         * through reflection, so renaming either one breaks encoding.
         */
        private byte[] Sa, IDa, IDb, T, M;
        /**
         * Sizes come from Signature constants, so the wire layout follows them.
         */
        public static final int Sa_length = Signature.VALUE_LENGTH;
        public static final int IDa_length = Signature.ID_LENGTH;
        public static final int IDb_length = Signature.ID_LENGTH;
        public static final int T_length = 8;
        /**
         * The negative length marks a variable-length field of at most 1024 bytes, unlike the
         * fixed-length fields above; chkLen and the Builder read it that way.
         */
        public static final int M_length = -1024;
        public static final Builder builder;

        static {
            try {
                builder = new Builder(C2S.class);
            } catch (Exception e) {
                throw new RuntimeException("fail to create builder", e);
            }
        }
        public byte[] getSa() {
            return Sa;
        }
        public byte[] getIDa() {
            return IDa;
        }
        public byte[] getIDb() { return IDb; }
        public byte[] getT() { return T; }
        public byte[] getM() {
            return M;
        }
        public void setSa(byte[] sa) {
            // Each setter stores whatever chkLen returns for the given length constant.
            Sa = chkLen(sa, Sa_length);
        }
        public void setIDa(byte[] IDa) {
            this.IDa = chkLen(IDa, IDa_length);
        }
        public void setIDb(byte[] IDb) {
            this.IDb = chkLen(IDb, IDb_length);
        }
        public void setT(byte[] T) {
            this.T = chkLen(T, T_length);
        }
        public void setM(byte[] m) {
            M = chkLen(m, M_length);
        }
        /**
         * Fields are filled in the order Sa, IDa, IDb, T, M from value, signer, recipient,
         * timestamp and message.
         */
        public void setSignature(Signature signature) {
            setSa(signature.getSignatureValue());
            setIDa(signature.getSignerID());
            setIDb(signature.getRecipientID());
            setT(signature.getTimestampAsBytes());
            setM(signature.getMessage());
        }
        public Signature getSignature() {
            // The constructor is given value, message, signer, recipient, timestamp, an order that
            // differs from the field order.
            return new Signature(getSa(), getM(), getIDa(), getIDb(), getT());
        }

        @Override
        protected void deallocate() {}
        @Override
        public Builder getBuilder() {
            return builder;
        }
    }

    // Server -> Client, 验签结果
    public static class S2C extends SessionMessage {
        /**
         * S2C declares no fields, so it is an empty acknowledgement; the client's running state
         * succeeds on receiving it.
         */
        public static final Builder builder;

        static {
            try {
                builder = new Builder(S2C.class);
            } catch (Exception e) {
                throw new RuntimeException("fail to create builder", e);
            }
        }
        @Override
        protected void deallocate() {}
        @Override
        public Builder getBuilder() {
            return builder;
        }
    }
}
