/*
 * Drives a client through repeated key-agreement rounds against a server whose address is typed at
 * the console. It registers one client profile and opens two channels. The first goes to the ACS
 * registration endpoint and carries profile anonymization traffic. The second goes to the typed
 * server and carries key distribution traffic. Each of 200 rounds sends an emergency anonymization
 * request on the first channel and then a synchronized key distribution request on the second,
 * both built from the same profile object; replies are only printed, both channels close after the
 * loop, and any exception ends the run with a stack trace.
 */
package garvotec.test.session;

import garvotec.netty.bootstrap.EZBootstrap;
import garvotec.netty.codec.ErrorMessage;
import garvotec.netty.session.enhanced.EnhancedKeySharingMessageBuilders;
import garvotec.netty.session.enhanced.EnhancedRegistrationMessageBuilders;
import garvotec.netty.session.enhanced.ekd.EnhancedKeyDistributionClientHandler;
import garvotec.netty.session.enhanced.ekd.EnhancedKeyDistributionResponse;
import garvotec.netty.session.enhanced.pa.ProfileAnonymizationEmergencyClientHandler;
import garvotec.netty.session.enhanced.pa.ProfileAnonymizationEmergencyRequest;
import garvotec.netty.session.enhanced.pa.ProfileAnonymizationTemporaryClientHandler;
import garvotec.netty.session.enhanced.sekd.SynchronizedEnhancedKeyDistributionClientHandler;
import garvotec.netty.session.enhanced.sekd.SynchronizedEnhancedKeyDistributionRequest;
import garvotec.netty.session.enhanced.sekd.SynchronizedEnhancedKeyDistributionResponse;
import garvotec.netty.session.keyshare.KeySharingMessageBuilders;
import garvotec.netty.session.register.RegistrationMessageBuilders;
import garvotec.secret.EnhancedProfileManager;
import garvotec.service.acs.ACS;
import garvotec.service.register.EnhancedProfileRegistrationClient;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Scanner;

public class NewMAKAClientTest {
    public static void main(String[] args) {
        try{
            Scanner scanner = new Scanner(System.in);
            System.out.println("Server IP: ");
            // next() reads one whitespace-delimited token, so the address cannot contain spaces;
            // nextInt() throws InputMismatchException on non-numeric input, which the outer catch
            // prints.
            String serverIp = scanner.next();
            System.out.println("Server Port Number: ");
            int serverPort = scanner.nextInt();
            // Closing the Scanner also closes System.in, so all console input has to be read
            // before this line.
            scanner.close();

            // The profile is registered before either channel is built because both service
            // handlers and every request in the loop refer to this same object.
            EnhancedProfileManager pfc = EnhancedProfileRegistrationClient.register();

            // This channel decodes error messages and the plain and enhanced registration message
            // sets, and places the emergency and temporary anonymization session handlers ahead of
            // the service handler.
            Channel server = new EZBootstrap()
                    .message(ErrorMessage.builder,-1)
                    .messages(RegistrationMessageBuilders.ALL)
                    .messages(EnhancedRegistrationMessageBuilders.ALL).messageSerialID((short) 8)
                    .session(new ProfileAnonymizationEmergencyClientHandler())
                    .session(new ProfileAnonymizationTemporaryClientHandler())
                    .service(new ChannelInboundHandlerAdapter() {
                      // Runs for any message that reaches the end of the pipeline, whatever its
                      // type, and only prints the current client profile; the message itself is
                      // not inspected.
                      @Override
                      public void channelRead(ChannelHandlerContext ctx,Object msg) throws Exception{
                          System.out.println("===== after register =====");
                          System.out.println("client: " + pfc);

                      }
                    })
                    .connect(ACS.reg_IP,ACS.reg_port);

            Channel server2 = new EZBootstrap()
                    .message(ErrorMessage.builder,-1)
                    .messages(KeySharingMessageBuilders.CLIENT2SERVER)
                    .messages(EnhancedKeySharingMessageBuilders.CLIENT2SERVER)
                    .session(new EnhancedKeyDistributionClientHandler())
                    .session(new SynchronizedEnhancedKeyDistributionClientHandler())
                    .service(new ChannelInboundHandlerAdapter(){
                        // The two type checks are independent, so a message matching neither still
                        // reaches the final print of the profile.
                        public void channelRead(ChannelHandlerContext ctx,Object msg) throws Exception{
                            if(msg instanceof EnhancedKeyDistributionResponse) {
                                System.out.println("===== after EKD =====");
                                System.out.println("sk= " + ((EnhancedKeyDistributionResponse) msg).getSessionKey());
                            }
                            if(msg instanceof SynchronizedEnhancedKeyDistributionResponse){
                                System.out.println("===== after SEKD =====");
                                System.out.println("sk= " + ((SynchronizedEnhancedKeyDistributionResponse) msg).getSessionKey());
                            }
                            System.out.println("client: " + pfc);
                        }
                    })
                    .connect(serverIp,serverPort);


            // Each sync() blocks until that write's future completes, so the emergency request is
            // written before the key distribution request, and a round starts only after the
            // previous round's writes are done; it does not wait for the replies.
            for(int j=0; j<200; j++){
                server.write(new ProfileAnonymizationEmergencyRequest(pfc)).sync();
                server2.write(new SynchronizedEnhancedKeyDistributionRequest(pfc)).sync();
                System.out.println("j = " + j);
            }

            server2.close();
            server.close();

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
