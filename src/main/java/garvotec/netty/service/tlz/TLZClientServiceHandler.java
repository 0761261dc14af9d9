/*
 * Runs the client handshake as a series of replies to session messages and keeps its progress in
 * channel attributes. When the channel becomes active it asks for the server certificate. A
 * certificate that names the remote host, comes from a trusted signer and verifies is stored, and
 * the handler answers it with a key distribution request. A key distribution or key agreement
 * response is accepted only if the key was shared by the identity the certificate names as
 * recipient; the key is then stored and proven with a rapid authentication request. The rapid
 * authentication response marks the key as authenticated, and only then is the active event passed
 * on.
 */
package garvotec.netty.service.tlz;

import garvotec.netty.session.keyshare.KeySharingContextKey;
import garvotec.netty.session.keyshare.ka.KeyAgreementResponse;
import garvotec.netty.session.keyshare.kd.KeyDistributionRequest;
import garvotec.netty.session.keyshare.kd.KeyDistributionResponse;
import garvotec.netty.session.keyshare.ra.RapidAuthenticationRequest;
import garvotec.netty.session.keyshare.ra.RapidAuthenticationResponse;
import garvotec.netty.session.tlz.TLZContextKey;
import garvotec.netty.session.tlz.cert.TLZCertificateRequest;
import garvotec.netty.session.tlz.cert.TLZCertificateResponse;
import garvotec.protocol.IntegrityCheckException;
import garvotec.secret.Identity;
import garvotec.secret.Profile;
import garvotec.secret.SessionKey;
import garvotec.secret.Signature;
import garvotec.service.signature.SignatureClient;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.net.InetSocketAddress;
import java.util.Set;

/**
 * Services supported by the TLZ protocol.
 *
 */
class TLZClientServiceHandler extends ChannelInboundHandlerAdapter {

    /**
     * Ensures channelActive is fired downstream at most once, even if rapid authentication
     * responses arrive more than once.
     */
    protected boolean active = false;
    protected Profile profile;
    protected Set<Identity> trustedAuthorities;

    public TLZClientServiceHandler(Profile profile, Set<Identity> trustedAuthorities) {
        this.profile = profile;
        this.trustedAuthorities = trustedAuthorities;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof TLZCertificateResponse) {
            Signature certificate = ((TLZCertificateResponse)msg).getTLZCertificate();
            // check hostname
            String hostname = new String(certificate.getMessage());
            // The certificate's message bytes, read as a string, must equal the host name of the
            // peer's address; any other name ends processing of this message with an exception.
            if (!hostname.equals(((InetSocketAddress)ctx.channel().remoteAddress()).getHostName())) {
                throw new IntegrityCheckException("bad certificate: " + hostname);
            }
            // check signer
            Identity signerID = new Identity(certificate.getSignerID());
            // Membership depends on Identity's equals and hashCode, built from the signer ID
            // bytes.
            if (!trustedAuthorities.contains(signerID)) {
                throw new IntegrityCheckException("signed by untrusted authority: " + signerID.toString());
            }
            // verify signature
            if (!SignatureClient.verifyWithoutArbiter(certificate, profile)) {
                throw new IntegrityCheckException("fail to verify certificate: " + certificate);
            }
            // update certificate
            ctx.channel().attr(TLZContextKey.CERTIFICATE).set(certificate);
            // A write from this handler starts just before it in the pipeline, so handshake
            // messages pass through the session handlers and the codec but never through the
            // encryptor or packer.
            ctx.write(new KeyDistributionRequest(profile));
        } else if (msg instanceof KeyAgreementResponse) {
            SessionKey sessionKey = ((KeyAgreementResponse)msg).getSessionKey();
            byte[] skToken = ((KeyAgreementResponse) msg).getToken();

            // Relies on the certificate stored when the certificate response was handled.
            Signature certificate = ctx.channel().attr(TLZContextKey.CERTIFICATE).get();
            Identity kdc = new Identity(sessionKey.getSharerID());
            Identity mediator = new Identity(certificate.getRecipientID()); // server's identity
            // The key counts only if its sharer is the recipient named in the certificate, which
            // ties the key to the certified server.
            if (!kdc.equals(mediator)) throw new IntegrityCheckException("untrusted session key sharer: " + kdc);

            // update session key variable
            ctx.channel().attr(KeySharingContextKey.SESSIONKEY).set(sessionKey);
            // Key and token are kept on the channel; the encryptor reads the key for every
            // ordinary message.
            ctx.channel().attr(KeySharingContextKey.TOKEN).set(skToken);

            ctx.write(new RapidAuthenticationRequest(sessionKey, skToken));
        } else if (msg instanceof KeyDistributionResponse) {
            // Same checks and steps as the key agreement branch, here for a key obtained by
            // distribution.
            SessionKey sessionKey = ((KeyDistributionResponse) msg).getSessionKey();
            byte[] skToken = ((KeyDistributionResponse) msg).getToken();

            Signature certificate = ctx.channel().attr(TLZContextKey.CERTIFICATE).get();
            Identity kdc = new Identity(sessionKey.getSharerID());
            Identity mediator = new Identity(certificate.getRecipientID()); // server's identity
            if (!kdc.equals(mediator)) throw new IntegrityCheckException("untrusted session key sharer: " + kdc);

            // update session key variable
            ctx.channel().attr(KeySharingContextKey.SESSIONKEY).set(sessionKey);
            ctx.channel().attr(KeySharingContextKey.TOKEN).set(skToken);

            ctx.write(new RapidAuthenticationRequest(sessionKey, skToken));
        } else if (msg instanceof RapidAuthenticationResponse) {
            // mark the session key as authenticated
            ctx.channel().attr(KeySharingContextKey.AUTHENTICATED).set(true);
            // once authenticated, fires active event to next handler in pipeline
            if (!active) {
                // Downstream handlers, including the encryptor and application handlers, see the
                // channel as active only now, after a session key has been stored and
                // authenticated.
                ctx.fireChannelActive();
                active = true;
            }
        } else {
            // Messages this handler does not consume go on to the encryptor.
            ctx.fireChannelRead(msg);
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // The inbound active event is deliberately not forwarded here; it is held back until rapid
        // authentication completes.
        ctx.write(new TLZCertificateRequest());
    }
}
