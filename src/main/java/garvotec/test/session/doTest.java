/*
 * Each instance is one self-contained worker for the multi-threaded test. It registers its own two
 * server profiles and two client profiles, binds a key distribution server on port 22015 plus its
 * index, and opens a registration channel and a key distribution channel for each client. Each
 * client first sends one emergency anonymization request. Then come ten rounds in which every
 * client sends an emergency request followed by a synchronized key distribution request. Workers
 * share no profiles, sets or channels, so they meet only at the ACS endpoints they all reach, and
 * each worker closes its own channels at the end, client channels first.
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

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.concurrent.ConcurrentSkipListSet;

class doTest implements Runnable{
    /**
     * Worker number, set once by the constructor; it offsets the bound port and labels the
     * progress lines.
     */
    int index;

    public doTest(int index){
        this.index=index;
    }

    @Override
    public void run()
    {
        try{
            // The number of client profiles in this worker, and so also the number of registration
            // channels and key distribution channels.
            int count = 2;
            EnhancedProfileManager pfs = EnhancedProfileRegistrationClient.register();
            EnhancedProfileManager pfs2 = EnhancedProfileRegistrationClient.register();
            // Local to this worker, so its server handlers see only these two profiles; the
            // skip-list set needs Comparable elements and drops profiles that compare equal.
            ConcurrentSkipListSet<EnhancedProfileManager> pfss = new ConcurrentSkipListSet<>();
            pfss.add(pfs);
            pfss.add(pfs2);

            EnhancedProfileManager[] pfc = new EnhancedProfileManager[count];
            for(int j=0;j<count;j++) pfc[j]=EnhancedProfileRegistrationClient.register();

            // The port is 22015 + index, so ten workers with indices 0 to 9 bind 22015 through
            // 22024 and never collide; it is bound before the clients below connect to it.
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
                            return new EnhancedKeyDistributionServerHandler(pfss);
                        }
                    })
                    .session(new ChannelHandlerFactory<SessionHandler>() {
                        @Override
                        public SessionHandler newHandler() {
                            return new SynchronizedEnhancedKeyDistributionServerHandler(pfss);
                        }
                    })
                    .bind(22015+index);

            Channel server[] = new Channel[count];
            for(int j=0;j<count;j++){
                // Each client gets its own registration channel; server[j] is paired with pfc[j]
                // by index in every later write.
                server[j] = new EZBootstrap()
                        .message(ErrorMessage.builder,-1)
                        .messages(RegistrationMessageBuilders.ALL)
                        .messages(EnhancedRegistrationMessageBuilders.ALL).messageSerialID((short) 8)
                        .session(new ProfileAnonymizationEmergencyClientHandler())
                        .session(new ProfileAnonymizationTemporaryClientHandler())
                        .service(new ChannelInboundHandlerAdapter() {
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
            }

            // connect Server

            Channel server2Test[] = new Channel[count];
            for(int j=0;j<count;j++){
                // Each key distribution client connects to this worker's own listener at
                // localhost:22015+index, never to another worker's port.
                server2Test[j] = new EZBootstrap()
                        .message(ErrorMessage.builder,-1)
                        .messages(KeySharingMessageBuilders.CLIENT2SERVER)
                        .messages(EnhancedKeySharingMessageBuilders.CLIENT2SERVER)
                        .session(new EnhancedKeyDistributionClientHandler())
                        .session(new SynchronizedEnhancedKeyDistributionClientHandler())
                        .service(new ChannelInboundHandlerAdapter(){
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
                        .connect("localhost",22015+index);
            }
            // One emergency request per client before the loop; with count 2 these are steps 0 and
            // 1, which the counter below continues from.
            for(int j=0;j<count;j++){
                server[j].write(new ProfileAnonymizationEmergencyRequest(pfc[j])).sync();
            }
            // Ten rounds; in each, every client writes an emergency request and then a
            // synchronized key distribution request, and each sync() blocks until that write
            // completes before the next one starts.
            for(int j=0;j<10;j++){
                for(int k=0;k<count;k++){
                    server[k].write(new ProfileAnonymizationEmergencyRequest(pfc[k])).sync();
                    server2Test[k].write(new SynchronizedEnhancedKeyDistributionRequest(pfc[k])).sync();
                    // The printed step continues after the count initial requests: with count 2,
                    // j=0,k=0 prints 2 and j=9,k=1 prints 2+18+1 = 21, so the steps run from 2 to
                    // 21 in order.
                    System.out.println("i,j,k = " + index + ",  " + (count + j*count+k));
                }
            }
            System.out.println();
            System.out.println("    [[thread]]: " + index + " has ended");
            System.out.println();
            // The per-client channels close first, then this worker's listening channel.
            for(int j=0;j<count;j++){
                server2Test[j].close();
                server[j].close();
            }
            server2.close();
        }catch (Exception e){
            // A failure in setup or in any write ends only this worker; the other threads keep
            // running and main still joins them.
            e.printStackTrace();
        }
    }
}
