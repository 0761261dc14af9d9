/*
 * Sets up the server side of a TLZ connection by replacing itself with a chain of handlers when it
 * is added to a pipeline. It registers the same message types as the client so the two codecs
 * agree. It adds a handler that exchanges key sharing messages with the ACS authentication service
 * at its configured address. It also installs server session handlers that answer certificate
 * requests and complete key agreement, key distribution and rapid authentication. Unlike the
 * client, the server has no service handler to drive the exchange; it only responds, then encrypts
 * and packs ordinary messages.
 */
package garvotec.netty.service.tlz;

import garvotec.netty.codec.DefaultMessageSeries;
import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.codec.HashMessageSeries;
import garvotec.netty.codec.MessageFrame;
import garvotec.netty.codec.OrdinaryMessage;
import garvotec.netty.sender.ExternalMessageHandler;
import garvotec.netty.service.OrdinaryMessagePacker;
import garvotec.netty.session.CompositeSessionHandler;
import garvotec.netty.session.keyshare.KeySharingMessageBuilders;
import garvotec.netty.session.keyshare.ka.KeyAgreementMessage;
import garvotec.netty.session.keyshare.ka.KeyAgreementServerHandler;
import garvotec.netty.session.keyshare.kd.KeyDistributionMessage;
import garvotec.netty.session.keyshare.kd.KeyDistributionServerHandler;
import garvotec.netty.session.keyshare.ra.RapidAuthenticationMessage;
import garvotec.netty.session.keyshare.ra.RapidAuthenticationServerHandler;
import garvotec.netty.session.tlz.cert.TLZCertificateMessage;
import garvotec.netty.session.tlz.cert.TLZCertificateServerHandler;
import garvotec.protocol.TokenEngine;
import garvotec.secret.Profile;
import garvotec.secret.Signature;
import garvotec.service.acs.ACS;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import java.net.InetSocketAddress;

/**
 * Served as a handler in TLZ server/responser.
 *
 */
public class TLZServerHandler extends ChannelInboundHandlerAdapter {

    protected Profile profile;
    /**
     * Certificate given to each client that requests it through the certificate session handler.
     */
    protected Signature certificate;
    /**
     * Bytes used to build the token engine shared by the key sharing handlers.
     */
    protected byte[] pk;

    public TLZServerHandler(Profile profile, Signature certificate, byte[] pk) {
        this.profile = profile;
        this.certificate = certificate;
        this.pk = pk;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        HashMessageSeries messages = new HashMessageSeries();
        messages.addMessageBuilders(KeyAgreementMessage.builders);
        messages.addMessageBuilders(KeyDistributionMessage.builders);
        messages.addMessageBuilders(RapidAuthenticationMessage.builders);
        messages.addMessageBuilders(TLZCertificateMessage.builders);
        messages.addMessageBuilder(ErrorMessage.builder);
        messages.addMessageBuilder(OrdinaryMessage.builder);

        ChannelHandler encoder = new MessageFrame.Encoder(messages);
        ChannelHandler decoder = new MessageFrame.Decoder(messages);

        // The ACS's authentication service speaks this series, as AuthSocketServerAcceptor's link does.
        DefaultMessageSeries acsMessages = new DefaultMessageSeries((short) 1);
        acsMessages.addMessageBuilder(ErrorMessage.builder, -1);
        acsMessages.addMessageBuilders(KeySharingMessageBuilders.SERVER2ACS);
        // The external link is given the parent group of this channel's event loop and the ACS
        // authentication address.
        ChannelHandler sender = new ExternalMessageHandler(
                ctx.channel().eventLoop().parent(),
                acsMessages,
                new InetSocketAddress(ACS.auth_IP, ACS.auth_port));

        // A single engine built from pk is shared by the key agreement, key distribution and rapid
        // authentication handlers of this channel.
        TokenEngine tokenEngine = new TokenEngine(pk);
        ChannelHandler session = new CompositeSessionHandler(
                new KeyAgreementServerHandler(profile, tokenEngine, System.out),
                new KeyDistributionServerHandler(profile, tokenEngine, System.out),
                new RapidAuthenticationServerHandler(tokenEngine, System.out),
                new TLZCertificateServerHandler(certificate, System.out)
        );
        ChannelHandler encryptor = new TLZOrdinaryMessageEncryptor();
        // The encryptor pads each chunk to whole 16-byte blocks and adds a 16-byte tag, so 32735 is the
        // largest chunk whose ciphertext (32752 bytes) still fits in a frame body of 32758.
        ChannelHandler packer = new OrdinaryMessagePacker(32735);

        // The final order is encoder, decoder, sender, session, encryptor, packer, so the sender
        // sits between the codec and the session handlers.
        String name = ctx.name();
        ChannelPipeline pipeline = ctx.pipeline();
        pipeline.addBefore(name, name + "_encoder", encoder);
        pipeline.addBefore(name, name + "_decoder", decoder);
        pipeline.addBefore(name, name + "_sender", sender);
        pipeline.addBefore(name, name + "_session", session);
        pipeline.addBefore(name, name + "_encryptor", encryptor);
        pipeline.addBefore(name, name + "_packer", packer);

        // Removing itself leaves only the installed chain. A new chain, including its own ACS
        // sender and token engine, is built for each pipeline this handler joins.
        pipeline.remove(this);
    }
}
