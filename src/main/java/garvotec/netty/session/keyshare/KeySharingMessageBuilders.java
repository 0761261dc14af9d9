/*
 * Maps integer message codes to the shared Message.Builder of each key-sharing message class, in
 * three static tables that are built once when the class is initialized. ALL covers codes 1 to 15;
 * SERVER2ACS and CLIENT2SERVER split those same codes between them. A code always names the same
 * builder in every table where it appears. Touching any table forces the static initializers of
 * the KeyAgreementMessage, KeyDistributionMessage and RapidAuthenticationMessage nested classes to
 * run, and each of those creates its builder.
 */
package garvotec.netty.session.keyshare;

import garvotec.netty.codec.Message;
import garvotec.netty.session.keyshare.ka.KeyAgreementMessage;
import garvotec.netty.session.keyshare.kd.KeyDistributionMessage;
import garvotec.netty.session.keyshare.ra.RapidAuthenticationMessage;

import java.util.HashMap;
import java.util.Map;

public class KeySharingMessageBuilders 
{
	/**
	 * Codes 1 to 5 are KeyAgreementMessage, 6 to 10 KeyDistributionMessage, and 11 to 15
	 * RapidAuthenticationMessage, each in the order C2S, S2A, A2S, S2C, S2CWithToken for the first
	 * two groups; for example, looking up 4 yields KeyAgreementMessage.S2C.builder.
	 */
	public static Map<Integer,Message.Builder> ALL=initAllKeySharingMessages();
	/**
	 * Holds only the S2A and A2S builders, under codes 2, 3, 7 and 8.
	 */
	public static Map<Integer,Message.Builder> SERVER2ACS=initPostKeySharingMessages();
	/**
	 * Holds the other eleven codes (1, 4, 5, 6, 9, 10 and 11 to 15), so together with SERVER2ACS
	 * it covers exactly the keys of ALL; rapid authentication has no S2A or A2S pair, so all five
	 * of its codes are here.
	 */
	public static Map<Integer,Message.Builder> CLIENT2SERVER=initKeySharingMessages();
	
	private static Map<Integer,Message.Builder> initAllKeySharingMessages()
	{
		Map<Integer,Message.Builder> builderMap = new HashMap<>();
		
		builderMap.put(1, KeyAgreementMessage.C2S.builder);
		builderMap.put(2, KeyAgreementMessage.S2A.builder);
		builderMap.put(3, KeyAgreementMessage.A2S.builder);
		builderMap.put(4, KeyAgreementMessage.S2C.builder);
		builderMap.put(5, KeyAgreementMessage.S2CWithToken.builder);
		
		builderMap.put(6, KeyDistributionMessage.C2S.builder);
		builderMap.put(7, KeyDistributionMessage.S2A.builder);
		builderMap.put(8, KeyDistributionMessage.A2S.builder);
		builderMap.put(9, KeyDistributionMessage.S2C.builder);
		builderMap.put(10, KeyDistributionMessage.S2CWithToken.builder);
		
		builderMap.put(11, RapidAuthenticationMessage.C2S.builder);
		builderMap.put(12, RapidAuthenticationMessage.C2SWithToken.builder);
		builderMap.put(13, RapidAuthenticationMessage.S2C.builder);
		builderMap.put(14, RapidAuthenticationMessage.C2S2.builder);
		builderMap.put(15, RapidAuthenticationMessage.S2C2.builder);
		
		return builderMap;
	}
	
	/**
	 * When a message is added, its code must match the one used in the ALL table.
	 */
	private static Map<Integer,Message.Builder> initPostKeySharingMessages()
	{
		Map<Integer,Message.Builder> builderMap = new HashMap<>();
		
		builderMap.put(2,KeyAgreementMessage.S2A.builder);
		builderMap.put(3,KeyAgreementMessage.A2S.builder);
		builderMap.put(7,KeyDistributionMessage.S2A.builder);
		builderMap.put(8,KeyDistributionMessage.A2S.builder);
		
		return builderMap;
	}
	
	private static Map<Integer,Message.Builder> initKeySharingMessages()
	{
		Map<Integer,Message.Builder> builderMap = new HashMap<>();
		
		builderMap.put(1,KeyAgreementMessage.C2S.builder);
		builderMap.put(4,KeyAgreementMessage.S2C.builder);
		builderMap.put(5,KeyAgreementMessage.S2CWithToken.builder);
		builderMap.put(6, KeyDistributionMessage.C2S.builder);
		builderMap.put(9, KeyDistributionMessage.S2C.builder);
		builderMap.put(10, KeyDistributionMessage.S2CWithToken.builder);
		builderMap.put(11, RapidAuthenticationMessage.C2S.builder);
		builderMap.put(12, RapidAuthenticationMessage.C2SWithToken.builder);
		builderMap.put(13, RapidAuthenticationMessage.S2C.builder);
		builderMap.put(14, RapidAuthenticationMessage.C2S2.builder);
		builderMap.put(15, RapidAuthenticationMessage.S2C2.builder);
		
		return builderMap;
	}
}
