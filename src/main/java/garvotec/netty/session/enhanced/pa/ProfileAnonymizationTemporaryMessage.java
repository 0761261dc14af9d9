/*
 * Defines the two wire messages of the temporary exchange: C2A carries a client identifier to the
 * server, and A2C carries the generated temporary sequence and key back. Each type owns one static
 * Builder created when the class initializes, and builders gathers both so a codec can register
 * them together. Setters pass values through chkLen with lengths taken from Profile and
 * TemporaryProfile, so the sizes here follow those constants.
 */
package garvotec.netty.session.enhanced.pa;

import garvotec.netty.codec.Message;
import garvotec.netty.codec.SessionMessage;
import garvotec.secret.Profile;
import garvotec.secret.TemporaryProfile;

import java.util.Collection;
import java.util.HashSet;

public class ProfileAnonymizationTemporaryMessage {
    public static class C2A extends SessionMessage {

        private byte ID[];

        public final static int ID_length = Profile.ID_LENGTH;

        public byte[] getID() {
            return ID;
        }

        public void setID(byte[] ID) {
            this.ID = chkLen(ID, ID_length);
        }

        public final static Builder builder;

        static {
            // If the Builder constructor throws, the wrapped RuntimeException fails class
            // initialization and C2A cannot be used at all.
            try {
                builder = new Builder(C2A.class);
            } catch (Exception e) {
                throw new RuntimeException("fail to create builder", e);
            }
        }

        @Override
        protected void deallocate() {
        }

        @Override
        public Builder getBuilder() {
            return builder;
        }
    }

    public static class A2C extends SessionMessage {

        private byte TS[];
        private byte TK[];

        public final static int TS_length = TemporaryProfile.TS_LENGTH;
        public final static int TK_length = TemporaryProfile.TK_LENGTH;

        public byte[] getTS() {
            return TS;
        }

        public byte[] getTK() {
            return TK;
        }

        public void setTS(byte[] TS) {
            this.TS = chkLen(TS, TS_length);
        }

        public void setTK(byte[] TK) {
            this.TK = chkLen(TK, TK_length);
        }

        public final static Builder builder;

        static {
            // Same pattern as C2A: a constructor failure makes A2C fail to initialize.
            try {
                builder = new Builder(A2C.class);
            } catch (Exception e) {
                throw new RuntimeException("fail to create builder", e);
            }
        }

        @Override
        protected void deallocate() {
        }

        @Override
        public Builder getBuilder() {
            return builder;
        }
    }

    /**
     * Reading C2A.builder and A2C.builder here initializes both nested classes, so a builder
     * failure surfaces when the outer class initializes.
     */
    public static Collection<Message.Builder> builders = initProfileAnonymizationMessages();

    private static Collection<Message.Builder> initProfileAnonymizationMessages() {
        // The two builders are distinct objects, so the set ends up with two entries.
        Collection<Message.Builder> builders = new HashSet<Message.Builder>();
        builders.add(C2A.builder);
        builders.add(A2C.builder);
        return builders;
    }
}
