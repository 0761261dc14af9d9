/*
 * Builds a signature server the way a caller would: an EZBootstrap.WithSender pipeline that also
 * connects to the ACS signature service at ACS.sign_IP and ACS.sign_port, with three session
 * handlers sharing one SignatureServerDataInterface. The client pipeline has the matching three
 * client handlers and a StatusReader at its end. The test commissions a signature, checks its
 * status, confirms it as the recipient and checks again. Confirming a signature never commissioned
 * must then fail with a message naming NoSuchSignatureException. MapData keeps statuses in memory,
 * and status polls the reader because responses arrive on the event loop.
 */
package garvotec.netty.session.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import garvotec.AcsFixture;
import garvotec.netty.bootstrap.ChannelHandlerFactory;
import garvotec.netty.bootstrap.EZBootstrap;
import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.signature.cfrm.SignatureConfirmationClientHandler;
import garvotec.netty.session.signature.cfrm.SignatureConfirmationRequest;
import garvotec.netty.session.signature.cfrm.SignatureConfirmationServerHandler;
import garvotec.netty.session.signature.chk.SignatureStatusCheckingClientHandler;
import garvotec.netty.session.signature.chk.SignatureStatusCheckingRequest;
import garvotec.netty.session.signature.chk.SignatureStatusCheckingResponse;
import garvotec.netty.session.signature.chk.SignatureStatusCheckingServerHandler;
import garvotec.netty.session.signature.cmmt.SignatureCommissionClientHandler;
import garvotec.netty.session.signature.cmmt.SignatureCommissionRequest;
import garvotec.netty.session.signature.cmmt.SignatureCommissionServerHandler;
import garvotec.secret.Profile;
import garvotec.secret.Signature;
import garvotec.service.acs.ACS;
import garvotec.service.register.EnhancedProfileRegistrationClient;
import garvotec.service.signature.SignatureClient;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** A signature server assembled from the cmmt, chk and cfrm handlers, as a caller would. */
public class SignatureServerTest {

	/**
	 * Status per signature: 0 after put, the byte given to confirm after that, -1 if never stored.
	 * Each method is synchronized, since handlers of different connections share one instance.
	 */
	static class MapData implements SignatureServerDataInterface {
		final Map<Signature, Byte> status = new HashMap<Signature, Byte>();

		public synchronized void put(Signature s) {
			status.put(s, (byte) 0);
		}

		public synchronized byte getStatus(Signature s) {
			return status.containsKey(s) ? status.get(s) : -1;
		}

		public synchronized void confirm(Signature s, byte st, byte[] cfm) {
			status.put(s, st);
		}
	}

	static class StatusReader extends ChannelInboundHandlerAdapter {
		/**
		 * volatile: written on the event-loop thread, then polled and reset by the test thread in
		 * status.
		 */
		volatile SignatureStatusCheckingResponse response;

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) {
			response = (SignatureStatusCheckingResponse) msg;
		}
	}

	static Channel serve(final Profile server, final SignatureServerDataInterface data, int port) throws Exception {
		// Outgoing side to the ACS uses the VERIFIER2ACS builders with serial ID 4; the
		// client-facing side uses CLIENT2SERVER with serial ID 5, as the client below does.
		return new EZBootstrap.WithSender(ACS.sign_IP, ACS.sign_port)
				.extMessage(ErrorMessage.builder, -1)
				.extMessages(SignatureMessageBuilders.VERIFIER2ACS)
				.extMessageSerialID((short) 4)
				.message(ErrorMessage.builder, -1)
				.messages(SignatureMessageBuilders.CLIENT2SERVER)
				.messageSerialID((short) 5)
				.session(new ChannelHandlerFactory<SessionHandler>() {
					// Factories give each accepted connection fresh handlers, while all of them
					// share server and data.
					public SessionHandler newHandler() {
						return new SignatureCommissionServerHandler(server, data);
					}
				})
				.session(new ChannelHandlerFactory<SessionHandler>() {
					public SessionHandler newHandler() {
						return new SignatureStatusCheckingServerHandler(server, data);
					}
				})
				.session(new ChannelHandlerFactory<SessionHandler>() {
					public SessionHandler newHandler() {
						return new SignatureConfirmationServerHandler(server, data);
					}
				})
				.bind(port);
	}

	/**
	 * Same ErrorMessage and CLIENT2SERVER builders and serial ID 5 as the server's client-facing
	 * side.
	 */
	static Channel client(StatusReader reader, int port) throws Exception {
		return new EZBootstrap()
				.message(ErrorMessage.builder, -1)
				.messages(SignatureMessageBuilders.CLIENT2SERVER)
				.messageSerialID((short) 5)
				.session(new SignatureCommissionClientHandler())
				.session(new SignatureStatusCheckingClientHandler())
				.session(new SignatureConfirmationClientHandler())
				.service(reader)
				.connect("127.0.0.1", port);
	}

	/**
	 * Sends the check, polls every 10 ms until the reader holds a response, then clears it so the
	 * next call waits for a new one; the test timeout bounds the polling.
	 */
	static byte status(Channel channel, StatusReader reader, Profile checker, Signature signature) throws Exception {
		channel.writeAndFlush(new SignatureStatusCheckingRequest(checker, signature)).sync();
		while (reader.response == null)
			Thread.sleep(10);
		byte status = reader.response.getSignatureStatus();
		reader.response = null;
		return status;
	}

	@Test(timeout = 60000)
	public void commissionCheckConfirmCheck() throws Exception {
		try (AcsFixture acs = AcsFixture.enhanced(true)) {
			Profile server = EnhancedProfileRegistrationClient.register().getPrimitiveProfile();
			Profile signer = EnhancedProfileRegistrationClient.register().getPrimitiveProfile();
			Profile recipient = EnhancedProfileRegistrationClient.register().getPrimitiveProfile();
			int port = AcsFixture.freePort();
			Channel serverChannel = serve(server, new MapData(), port);
			StatusReader reader = new StatusReader();
			Channel channel = client(reader, port);
			try {
				Signature signature = new SignatureClient.SignatureCreater()
						.initSignerID(signer.getIdentifier()).initReceiverID(recipient.getIdentifier())
						.initSignatureKey(signer.getSignatureKey()).initMessage("contract".getBytes())
						.initTimestamp(System.currentTimeMillis()).createSignature();
				channel.writeAndFlush(new SignatureCommissionRequest(signature)).sync();
				// Expected 0, the status MapData holds for a stored, unconfirmed signature.
				assertEquals(0, status(channel, reader, signer, signature));

				channel.writeAndFlush(new SignatureConfirmationRequest(recipient, server.getIdentifier(), signature)).sync();
				// After the recipient confirms through the server, the stored status must read 1.
				assertEquals(1, status(channel, reader, recipient, signature));

				// Same signer and recipient but a different message, so this signature was never
				// commissioned.
				Signature unknown = new SignatureClient.SignatureCreater()
						.initSignerID(signer.getIdentifier()).initReceiverID(recipient.getIdentifier())
						.initSignatureKey(signer.getSignatureKey()).initMessage("never stored".getBytes())
						.initTimestamp(System.currentTimeMillis()).createSignature();
				try {
					// The failure is expected to surface from sync, with a message naming
					// NoSuchSignatureException.
					channel.writeAndFlush(new SignatureConfirmationRequest(recipient, server.getIdentifier(), unknown)).sync();
					fail("an unknown signature was confirmed");
				} catch (Exception e) {
					assertTrue(e.toString(), e.getMessage().contains("NoSuchSignatureException"));
				}
			} finally {
				channel.close().sync();
				serverChannel.close().sync();
			}
		}
	}
}
