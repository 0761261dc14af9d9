/*
 * Maps message type numbers to the builders of the two certificate messages: 26 to the client's
 * C2S request and 27 to the server's S2C reply. ALL is filled once when the class loads and can
 * still be changed later.
 */
package garvotec.netty.session.tlz;

import garvotec.netty.codec.Message;
import garvotec.netty.session.tlz.cert.TLZCertificateMessage;

import java.util.HashMap;
import java.util.Map;

/**TLZ中用到的默认协议工厂
 */
public class TLZMessageBuilders {
	public static Map<Integer, Message.Builder> ALL = initAllTLZMessages();
	
	/**初始化默认协议，键为消息类型编号*/
	private static Map<Integer, Message.Builder> initAllTLZMessages() {
		Map<Integer, Message.Builder> builders = new HashMap<Integer, Message.Builder>();
		builders.put(26, 
				TLZCertificateMessage.C2S.builder);
		builders.put(27, 
				TLZCertificateMessage.S2C.builder);
		return builders;
	}
	
}
