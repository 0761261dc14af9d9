/*
 * Runs a standalone key distribution server on a port typed at the console, backed by two freshly
 * registered server profiles. The bound channel handles client-to-server key sharing messages
 * through two session handlers, while its WithSender side sends server-to-ACS messages to the ACS
 * authentication endpoint. The main thread then blocks until the bound channel closes.
 */
package garvotec.test.session;

import garvotec.netty.bootstrap.ChannelHandlerFactory;
import garvotec.netty.bootstrap.EZBootstrap;
import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.session.SessionHandler;
import garvotec.netty.session.enhanced.EnhancedKeySharingMessageBuilders;
import garvotec.netty.session.enhanced.ekd.EnhancedKeyDistributionServerHandler;
import garvotec.netty.session.enhanced.sekd.SynchronizedEnhancedKeyDistributionServerHandler;
import garvotec.netty.session.keyshare.KeySharingMessageBuilders;
import garvotec.secret.EnhancedProfileManager;
import garvotec.service.acs.ACS;
import garvotec.service.register.EnhancedProfileRegistrationClient;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Scanner;
import java.util.concurrent.ConcurrentSkipListSet;

public class NewMAKAServerTest {
    public static void main(String[] args) throws Exception{

        Scanner scanner = new Scanner(System.in);
        System.out.println("Server Port Number: ");
        int serverPort = scanner.nextInt();
        scanner.close();

        EnhancedProfileManager pfs = EnhancedProfileRegistrationClient.register();
        EnhancedProfileManager pfs2 = EnhancedProfileRegistrationClient.register();
        // A ConcurrentSkipListSet built without a comparator orders elements by natural ordering,
        // so EnhancedProfileManager must be Comparable, and two profiles that compare equal would
        // leave only one entry.
        ConcurrentSkipListSet<EnhancedProfileManager> pfss = new ConcurrentSkipListSet<>();
        pfss.add(pfs);
        pfss.add(pfs2);

        Channel server2 = new EZBootstrap.WithSender(ACS.auth_IP,ACS.auth_port)
                .extMessage(ErrorMessage.builder,-1)
                .extMessages(KeySharingMessageBuilders.SERVER2ACS)
                .extMessages(EnhancedKeySharingMessageBuilders.SERVER2ACS).extMessageSerialID((short)6)
                .message(ErrorMessage.builder,-1)
                .messages(KeySharingMessageBuilders.CLIENT2SERVER)
                .messages(EnhancedKeySharingMessageBuilders.CLIENT2SERVER)
                .session(new ChannelHandlerFactory<SessionHandler>() {
                    // A factory is passed instead of a single handler, so each newHandler call
                    // returns a new handler object while all of them share the one pfss set of
                    // server profiles.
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
                .service(new ChannelInboundHandlerAdapter(){
                    // Prints a marker for any message that gets past the session handlers; nothing
                    // is written back from here.
                    public void channelRead(ChannelHandlerContext ctx,Object msg) throws Exception{
                        System.out.println("===== Session Finished =====");
                    }
                })
                .bind(serverPort);
        System.out.println("Server has been launched!");
        // Blocks the main thread until the bound channel is closed, which keeps the server process
        // running.
        server2.closeFuture().sync();
    }
}
