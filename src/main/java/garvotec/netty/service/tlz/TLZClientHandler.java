/*
 * Sets up the client side of a TLZ connection by replacing itself with a chain of handlers when it
 * is added to a pipeline. One message series feeds both the frame encoder and the frame decoder,
 * so both directions of the codec know the same message types. The session handlers carry out the
 * certificate, key agreement, key distribution and rapid authentication exchanges, and
 * TLZClientServiceHandler moves through them in order. The encryptor and packer handle application
 * data once a session key exists.
 */
package garvotec.netty.service.tlz;

import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.codec.HashMessageSeries;
import garvotec.netty.codec.MessageFrame;
import garvotec.netty.codec.OrdinaryMessage;
import garvotec.netty.service.OrdinaryMessagePacker;
import garvotec.netty.session.CompositeSessionHandler;
import garvotec.netty.session.keyshare.ka.KeyAgreementClientHandler;
import garvotec.netty.session.keyshare.ka.KeyAgreementMessage;
import garvotec.netty.session.keyshare.kd.KeyDistributionClientHandler;
import garvotec.netty.session.keyshare.kd.KeyDistributionMessage;
import garvotec.netty.session.keyshare.ra.RapidAuthenticationClientHandler;
import garvotec.netty.session.keyshare.ra.RapidAuthenticationMessage;
import garvotec.netty.session.tlz.cert.TLZCertificateClientHandler;
import garvotec.netty.session.tlz.cert.TLZCertificateMessage;
import garvotec.secret.Identity;
import garvotec.secret.Profile;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import java.util.Set;

/**
 * Served as a handler in TLZ client/sender.
 *
 */
public class TLZClientHandler extends ChannelInboundHandlerAdapter {

    /**
     * Passed unchanged to the service handler, which uses it to verify the server certificate and
     * to build the key distribution request.
     */
    protected Profile profile;
    /**
     * Signer identities whose certificates the client accepts; the service handler checks a signer
     * by set membership.
     */
    protected Set<Identity> trustedAuthorities;

    public TLZClientHandler(Profile profile, Set<Identity> trustedAuthorities) {
        this.profile = profile;
        this.trustedAuthorities = trustedAuthorities;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        // Registers every message type the frame codec handles: the four handshake families plus
        // error and ordinary messages.
        HashMessageSeries messages = new HashMessageSeries();
        messages.addMessageBuilders(KeyAgreementMessage.builders);
        messages.addMessageBuilders(KeyDistributionMessage.builders);
        messages.addMessageBuilders(RapidAuthenticationMessage.builders);
        messages.addMessageBuilders(TLZCertificateMessage.builders);
        messages.addMessageBuilder(ErrorMessage.builder);
        messages.addMessageBuilder(OrdinaryMessage.builder);

        ChannelHandler encoder = new MessageFrame.Encoder(messages);
        ChannelHandler decoder = new MessageFrame.Decoder(messages);

        // Each session handler writes its log output to standard output.
        ChannelHandler session = new CompositeSessionHandler(
                new KeyAgreementClientHandler(System.out),
                new KeyDistributionClientHandler(System.out),
                new RapidAuthenticationClientHandler(System.out),
                new TLZCertificateClientHandler(System.out)
        );
        ChannelHandler service = new TLZClientServiceHandler(profile, trustedAuthorities);
        ChannelHandler encryptor = new TLZOrdinaryMessageEncryptor();
        // The encryptor pads each chunk to whole 16-byte blocks and adds a 16-byte tag, so 32735 is the
        // largest chunk whose ciphertext (32752 bytes) still fits in a frame body of 32758.
        ChannelHandler packer = new OrdinaryMessagePacker(32735);

        // Each addBefore inserts just ahead of this handler, so the final order is encoder,
        // decoder, session, service, encryptor, packer. Inbound data passes through them in that
        // order and outbound writes go in reverse, so application data is split by the packer and
        // encrypted before the codec frames it.
        String name = ctx.name();
        ChannelPipeline pipeline = ctx.pipeline();
        pipeline.addBefore(name, name + "_encoder", encoder);
        pipeline.addBefore(name, name + "_decoder", decoder);
        pipeline.addBefore(name, name + "_session", session);
        pipeline.addBefore(name, name + "_service", service);
        pipeline.addBefore(name, name + "_encryptor", encryptor);
        pipeline.addBefore(name, name + "_packer", packer);

        // Removing itself leaves only the installed chain. Each call to handlerAdded builds a
        // fresh set of handlers.
        pipeline.remove(this);
    }
}
