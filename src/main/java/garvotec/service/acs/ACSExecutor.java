/*
 * Starts the authentication, registration and signature services on one shared HBase profile
 * database, then blocks until all three channels have closed.
 */
package garvotec.service.acs;

import garvotec.database.HbaseProfileDatabase;
import garvotec.toolkit.ACSConfLoader;

public class ACSExecutor {

	public static void main(String[] args){
		try{
			// If any port read throws, the catch below prints the trace and no service is started.
			ACS.auth_port = ACSConfLoader.getInt("auth_port");
			ACS.reg_port = ACSConfLoader.getInt("reg_port");
			ACS.sign_port = ACSConfLoader.getInt("sign_port");
			
			HbaseProfileDatabase db = new HbaseProfileDatabase();

			// launch auth service
			AuthenticationACS auth_acs = new AuthenticationACS(db);
			auth_acs.launch();
			System.out.println("AuthenticationACS has been launched @ port: "+ ACS.auth_port);

			// launch registration service
			ProfileRegistrationACS reg_acs = new ProfileRegistrationACS(db);
			reg_acs.launch();
			System.out.println("ProfileRegistrationACS has been launched @ port: "+ ACS.reg_port);

			// launch signature service
			SignatureVerificationACS sign_acs = new SignatureVerificationACS(db);
			sign_acs.launch();
			System.out.println("SignatureVerificationACS has been launched @ port: "+ ACS.sign_port);

			// wait
			sign_acs.waitUntilClose();
			reg_acs.waitUntilClose();
			auth_acs.waitUntilClose();
			System.out.println("bye~");
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
