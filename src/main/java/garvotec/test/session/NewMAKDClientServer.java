/*
 * Runs a full key distribution exchange inside one process: a server bound on local port 22015, a
 * client connecting to it, and a client channel to the ACS registration endpoint. Two server
 * profiles go into a shared set that the server session handlers receive, and one client profile
 * is used for every request. The server is bound before the client connects, and all profiles are
 * printed once before any request. Then one emergency anonymization request and one synchronized
 * key distribution request are written, in that order. The service handlers print every server
 * profile and the client profile after each message they receive, so the output shows profile
 * state before and after each step.
 */
package garvotec.test.session;

import garvotec.netty.bootstrap.ChannelHandlerFactory;
import garvotec.netty.bootstrap.EZBootstrap;
import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.enhanced.EnhancedKeySharingMessageBuilders;
import garvotec.netty.session.enhanced.EnhancedRegistrationMessageBuilders;
import garvotec.netty.session.enhanced.ekd.EnhancedKeyDistributionClientHandler;
import garvotec.netty.session.enhanced.ekd.EnhancedKeyDistributionResponse;
import garvotec.netty.session.enhanced.ekd.EnhancedKeyDistributionServerHandler;
import garvotec.netty.session.enhanced.pa.ProfileAnonymizationEmergencyClientHandler;
import garvotec.netty.session.enhanced.pa.ProfileAnonymizationEmergencyRequest;
import garvotec.netty.session.enhanced.pa.ProfileAnonymizationTemporaryClientHandler;
import garvotec.netty.session.enhanced.sekd.SynchronizedEnhancedKeyDistributionClientHandler;
import garvotec.netty.session.enhanced.sekd.SynchronizedEnhancedKeyDistributionRequest;
import garvotec.netty.session.enhanced.sekd.SynchronizedEnhancedKeyDistributionResponse;
import garvotec.netty.session.enhanced.sekd.SynchronizedEnhancedKeyDistributionServerHandler;
import garvotec.netty.session.keyshare.KeySharingMessageBuilders;
import garvotec.netty.session.register.RegistrationMessageBuilders;
import garvotec.secret.EnhancedProfileManager;
import garvotec.service.acs.ACS;
import garvotec.service.register.EnhancedProfileRegistrationClient;
import garvotec.toolkit.NullOutputStream;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.concurrent.ConcurrentSkipListSet;

public class NewMAKDClientServer {
    public static void main(String args[]) throws Exception {
        EnhancedProfileManager pfs = EnhancedProfileRegistrationClient.register();
        EnhancedProfileManager pfs2 = EnhancedProfileRegistrationClient.register();
        // A sorted concurrent set: it needs Comparable profiles, and profiles that compare equal
        // collapse into one entry; the server handlers receive it and the service handlers print
        // it.
        ConcurrentSkipListSet<EnhancedProfileManager> pfss = new ConcurrentSkipListSet<>();
        pfss.add(pfs);
        pfss.add(pfs2);

        // Registered separately from the server profiles, so the client profile is not among those
        // in pfss.
        EnhancedProfileManager pfc = EnhancedProfileRegistrationClient.register();



        // This has to be bound before server2Test connects to localhost:22015 below, otherwise
        // that connection has no listener. Outbound messages to the ACS authentication endpoint
        // use the SERVER2ACS sets, and inbound client messages use CLIENT2SERVER.
        Channel server2 = new EZBootstrap.WithSender(ACS.auth_IP,ACS.auth_port)
                .extMessage(ErrorMessage.builder,-1)
                .extMessages(KeySharingMessageBuilders.SERVER2ACS)
                .extMessages(EnhancedKeySharingMessageBuilders.SERVER2ACS).extMessageSerialID((short)6)
                .message(ErrorMessage.builder,-1)
                .messages(KeySharingMessageBuilders.CLIENT2SERVER)
                .messages(EnhancedKeySharingMessageBuilders.CLIENT2SERVER)
                .session(new ChannelHandlerFactory<SessionHandler>() {
                    @Override
                    public SessionHandler newHandler() {
                        // This is the same handler as in the standalone server test, but it is
                        // given NullOutputStream.PRINTSTREAM as its output stream instead of using
                        // the no-stream constructor.
                        return new EnhancedKeyDistributionServerHandler(pfss, NullOutputStream.PRINTSTREAM);
                    }
                })
                .session(new ChannelHandlerFactory<SessionHandler>() {
                    @Override
                    public SessionHandler newHandler() {
                        return new SynchronizedEnhancedKeyDistributionServerHandler(pfss,NullOutputStream.PRINTSTREAM);
                    }
                })
                .bind(22015);

        // The registration-side client channel; its anonymization handlers also get
        // NullOutputStream.PRINTSTREAM, while the key distribution client handlers below use their
        // no-argument constructors.
        Channel server = new EZBootstrap()
                .message(ErrorMessage.builder,-1)
                .messages(RegistrationMessageBuilders.ALL)
                .messages(EnhancedRegistrationMessageBuilders.ALL).messageSerialID((short) 8)
                .session(new ProfileAnonymizationEmergencyClientHandler(NullOutputStream.PRINTSTREAM))
                .session(new ProfileAnonymizationTemporaryClientHandler(NullOutputStream.PRINTSTREAM))
                .service(new ChannelInboundHandlerAdapter() {
                    // Prints all server profiles and the client profile after each message on the
                    // registration side, for comparison with the before-test listing.
                    @Override
                    public void channelRead(ChannelHandlerContext ctx,Object msg) throws Exception{
                        System.out.println("===== after register =====");
                        for(EnhancedProfileManager serverManager : pfss) {
                            System.out.println("server: " + serverManager);
                        }
                        System.out.println("client: " + pfc);

                    }
                })
                .connect(ACS.reg_IP,ACS.reg_port);

        // connect Server

        Channel server2Test = new EZBootstrap()
                .message(ErrorMessage.builder,-1)
                .messages(KeySharingMessageBuilders.CLIENT2SERVER)
                .messages(EnhancedKeySharingMessageBuilders.CLIENT2SERVER)
                .session(new EnhancedKeyDistributionClientHandler())
                .session(new SynchronizedEnhancedKeyDistributionClientHandler())
                .service(new ChannelInboundHandlerAdapter(){
                    // A message is checked against both response types independently; in every
                    // case the profile listing is printed afterwards.
                    public void channelRead(ChannelHandlerContext ctx,Object msg) throws Exception{
                        if(msg instanceof EnhancedKeyDistributionResponse) {
                            System.out.println("===== after EKD =====");
                            System.out.println("sk= " + ((EnhancedKeyDistributionResponse) msg).getSessionKey());
                        }
                        if(msg instanceof SynchronizedEnhancedKeyDistributionResponse){
                            System.out.println("===== after SEKD =====");
                            System.out.println("sk= " + ((SynchronizedEnhancedKeyDistributionResponse) msg).getSessionKey());
                        }
                        for(EnhancedProfileManager serverManager : pfss) {
                            System.out.println("server: " + serverManager);
                        }
                        System.out.println("client: " + pfc);
                    }
                })
                .connect("localhost",22015);

        // Baseline snapshot of all profiles, taken before any request is written.
        System.out.println("===== before test =====");
        for(EnhancedProfileManager serverManager : pfss) {
            System.out.println("server: " + serverManager);
        }
        System.out.println("client: " + pfc);

        // sync() waits only on each write's future, not on the reply; the reply is handled later
        // by the matching service handler.
        server.write(new ProfileAnonymizationEmergencyRequest(pfc)).sync();
        server2Test.write(new SynchronizedEnhancedKeyDistributionRequest(pfc)).sync();

        // Both client channels close before the listening channel server2.
        server.close();
        server2Test.close();
        server2.close();
    }
}
