/*
 * Holds the host and port of the authentication, registration and signature services as static
 * fields, filled in once when the class is first used.
 */
package garvotec.service.acs;

import garvotec.toolkit.ACSConfLoader;

public class ACS {
	
	public static String auth_IP;
	public static int auth_port;
	public static String reg_IP;
	public static int reg_port;
	public static String sign_IP;
	public static int sign_port;
	
	static{
		try{
			ACSConfLoader.init();
			auth_IP = ACSConfLoader.getString("auth_IP");
			auth_port = ACSConfLoader.getInt("auth_port");
			reg_IP = ACSConfLoader.getString("reg_IP");
			reg_port = ACSConfLoader.getInt("reg_port");
			sign_IP = ACSConfLoader.getString("sign_IP");
			sign_port = ACSConfLoader.getInt("sign_port");
		} catch(Exception e){
			// Any failure while reading the configuration resets all six values to the built-in
			// defaults, including values that were already read.
			System.out.println("No acsconf.ini found. Using default configuration");
			sign_IP = "203.0.113.10";
			reg_IP = "203.0.113.10";
			auth_IP = "203.0.113.10";
			auth_port = 62700;
			reg_port = 62711;
			sign_port = 62717;
		}
	}

}
