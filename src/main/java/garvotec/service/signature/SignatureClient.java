/*
 * Groups two signature operations. The first is a chained builder that gathers signer and receiver
 * ids, a key, a timestamp and a message and passes them to Signature.make. The second is a
 * verification call that sends a signature and its profile to the ACS signature address and
 * returns the status the service handler recorded.
 */
package garvotec.service.signature;

import garvotec.netty.bootstrap.EZBootstrap;
import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.service.signature.SignatureClientServiceHandler;
import garvotec.netty.session.signature.SignatureMessageBuilders;
import garvotec.netty.session.signature.vrfy.SignatureVerificationClientHandler;
import garvotec.netty.session.signature.vrfy.SignatureVerificationRequest;
import garvotec.secret.Identity;
import garvotec.secret.Profile;
import garvotec.secret.Signature;
import garvotec.service.acs.ACS;

import io.netty.channel.Channel;

public class SignatureClient {

    /**
     * Every init method stores its argument as given and returns this builder for chaining; fields
     * never set stay null or 0 and reach Signature.make unchanged.
     */
    public static class SignatureCreater {

        private byte[] signerId = null;
        private byte[] receiverId = null;
        private byte[] message = null;
        private long timestamp = 0;
        private byte[] signatureKey = null;

        public SignatureCreater initSignerID(byte[] id) {
            signerId = id;
            return this;
        }

        /**
         * Reads the identity's identifier at once, so a null identity throws NullPointerException
         * here.
         */
        public SignatureCreater initSignerID(Identity identity) {
            signerId = identity.getIdentifier();
            return this;
        }

        public SignatureCreater initReceiverID(byte[] id) {
            receiverId = id;
            return this;
        }

        public SignatureCreater initReceiverID(Identity identity) {
            receiverId = identity.getIdentifier();
            return this;
        }

        /**
         * key.length is read for the printout, so a null key throws here rather than in
         * createSignature.
         */
        public SignatureCreater initSignatureKey(byte[] key) {
            signatureKey = key;
            System.out.println("len = " + key.length);
            return this;
        }

        public SignatureCreater initTimestamp(long time) {
            timestamp = time;
            return this;
        }

        public SignatureCreater initMessage(byte[] m) {
            message = m;
            return this;
        }

        /**
         * Builds from the current field values on each call, so one builder can produce several
         * signatures after changing individual fields.
         */
        public Signature createSignature() {
            return Signature.make(signatureKey, message, signerId, receiverId, timestamp);
        }
    }

    /**
     * The channel from connect is used directly instead of waiting on closeFuture, because this
     * method writes the request itself.
     */
    public static boolean verifyWithoutArbiter(Signature sign, Profile prof) throws Exception {
        final SignatureClientServiceHandler signatureService = new SignatureClientServiceHandler();
        Channel channel = new EZBootstrap()
                .message(ErrorMessage.builder, -1)
                .messages(SignatureMessageBuilders.VERIFIER2ACS)
                .messageSerialID((short) 4)
                .session(new SignatureVerificationClientHandler())
                .service(signatureService)
                .connect(ACS.sign_IP, ACS.sign_port);
        SignatureVerificationRequest request = new SignatureVerificationRequest();
        request.setSignature(sign);
        request.setProfile(prof);
        channel.write(request).sync();
        channel.close().sync();
        // The status is read only after close has completed, so it holds whatever the handler
        // stored before then.
        return signatureService.getStatus();
    }

}
