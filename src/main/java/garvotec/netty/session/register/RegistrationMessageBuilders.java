/*
 * Maps numeric message codes to the registration message builders; the keys 0x10 and 0x11 sit just
 * below the 0x12 to 0x19 range used by SignatureMessageBuilders.
 */
package garvotec.netty.session.register;

import garvotec.netty.codec.Message;

import java.util.HashMap;
import java.util.Map;

public class RegistrationMessageBuilders
{

	public static Map<Integer, Message.Builder> ALL =
			initAllRegistrationMessages();
	/**
	 * put in the orders, which are (almost) all the RegistrationMessages created
	 */
	private static Map<Integer, Message.Builder>
			initAllRegistrationMessages()
	{
		Map<Integer, Message.Builder> tm
			= new HashMap<Integer, Message.Builder>();

		tm.put(0x10, RegistrationMessage.C2A.builder);
		tm.put(0x11, RegistrationMessage.A2C.builder);

		return tm;
	}
}
