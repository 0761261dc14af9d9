/*
 * Starts the enhanced authentication, enhanced registration and signature services, choosing
 * SQLite or HBase storage from words on the command line. The word sqlite anywhere in args selects
 * SQLite files under user/ACS and creates any missing tables; otherwise HBase is used. The word
 * web followed by a port sends standard output through a WebOutputStream. main then blocks until
 * all three channels close and then closes the web stream.
 */
package garvotec.service.acs;

import garvotec.database.EmergencyProfileDatabase;
import garvotec.database.HbaseEmergencyProfileDatabase;
import garvotec.database.HbaseProfileDatabase;
import garvotec.database.HbaseTemporaryProfileDatabase;
import garvotec.database.ProfileDatabase;
import garvotec.database.SQLiteEmergencyProfileDatabase;
import garvotec.database.SQLiteProfileDatabase;
import garvotec.database.SQLiteTemporaryProfileDatabase;
import garvotec.database.TemporaryProfileDatabase;
import garvotec.toolkit.WebOutputStream;

public class EnhancedACSExecutor {

	public static void main(String[] args){
		try{
			ProfileDatabase db;
			TemporaryProfileDatabase tdb;
			EmergencyProfileDatabase edb;

			if(existString(args,"sqlite")!=-1){
				// The storage choice is printed before the web redirection is set up.
				System.out.println("using sqlite");
				db = new SQLiteProfileDatabase("user/ACS/profiles.db");
				tdb = new SQLiteTemporaryProfileDatabase("user/ACS/tprofiles.db");
				edb = new SQLiteEmergencyProfileDatabase("user/ACS/eprofiles.db");
				if(!db.existTable()) db.create();
				if(!tdb.existTable()) tdb.create();
				if(!edb.existTable()) edb.create();
			}else{
				System.out.println("using hadoop");
				db = new HbaseProfileDatabase();
				tdb = new HbaseTemporaryProfileDatabase();
				edb = new HbaseEmergencyProfileDatabase();
			}

			//-- Parsing Arguments --//
			int web_port = 0;
			WebOutputStream web_os = null;
			int tmp_index = 0;
			// The port is the argument right after web. For args sqlite web 8080, existString
			// returns 1 and the port is read from index 2. A bad or missing port only prints the
			// usage, and startup goes on with normal output.
			if((tmp_index = existString(args,"web"))!=-1){
				try{
					web_port = Integer.parseInt(args[tmp_index+1]);
					web_os = new WebOutputStream(web_port);
					web_os.init();
					System.setOut(web_os.printStream(System.out));
				}catch(NumberFormatException e){
					System.out.println("Argument format Error.");
					System.out.println("Usage: java -jar acs3.jar ... web <portnum> ");
					System.out.println("WebOutputStream not established.");
				}catch(ArrayIndexOutOfBoundsException e){
					System.out.println("Missing port number specification.");
					System.out.println("Usage: java -jar acs3.jar ... web <portnum> ");
					System.out.println("WebOutputStream not established.");
				}
			}
			//-- Parsing Arguments --//

			// launch (enhanced) auth service
			EnhancedAuthenticationACS auth_acs = new EnhancedAuthenticationACS(db, tdb, edb);
			auth_acs.launch();
			System.out.println("EnhancedAuthenticationACS has been launched");

			// launch (enhanced) registration service
			EnhancedProfileRegistrationACS reg_acs = new EnhancedProfileRegistrationACS(db, tdb, edb);
			reg_acs.launch();
			System.out.println("EnhancedProfileRegistrationACS has been launched");

			// launch signature service
			SignatureVerificationACS sign_acs = new SignatureVerificationACS(db);
			sign_acs.launch();
			System.out.println("SignatureVerificationACS has been launched");

			// wait
			sign_acs.waitUntilClose();
			reg_acs.waitUntilClose();
			auth_acs.waitUntilClose();
			System.out.println("bye~");

			if(web_os!=null) web_os.close();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the index of the first argument equal to arg, matched exactly and case-sensitively,
	 * or -1 when none matches.
	 */
	private static int existString(String[] args, String arg){
		for(int i=0; i<args.length; i=i+1){
			if(args[i].equals(arg))
				return i;
		}
		return -1;
	}

}
