/*
 * Registers builders under a type code equal to the hash code of the message class's fully
 * qualified name, and folds each such code into the serial ID. Lookups by message or class
 * recompute the hash instead of scanning the map.
 */
package garvotec.netty.codec;

import java.util.Collection;

/**
 * 以哈希算法为消息分配类型代码的消息序列, 类型代码为消息类全名的hash code
 */
public class HashMessageSeries extends DefaultMessageSeries {
	
	public HashMessageSeries() {
		this((short) 0);
	}
	
	public HashMessageSeries(short serialID) {
		super(serialID);
	}

	/**
	 * 在该消息序列中添加一个消息处理器
	 * @param builder 消息处理器
	 * @return 返回该消息的类型代码
	 */
	public int addMessageBuilder(Message.Builder builder) {
		int typeCode = getTypeCode0(builder.getMessageClass());
		addMessageBuilder(builder, typeCode);
		// XOR keeps the low 16 bits, e.g. serial 0 and code 0x12345678 give 0x5678; the result
		// does not depend on registration order, so peers that register the same classes agree on
		// the ID.
		setSerialID((short) (serialID ^ typeCode));
		return typeCode;
	}

	/**
	 * 批量添加消息处理器
	 * @param builders 消息处理器集合
	 */
	public void addMessageBuilders(Collection<Message.Builder> builders) {
		for (Message.Builder b : builders) 
			addMessageBuilder(b);
	}
	
	/**
	 * 获得与特定消息对象对应的消息处理器
	 * @param message 消息实例
	 * @return 消息处理器
	 */
	@Override
	public Message.Builder getMessageBuilder(Message message) {
		return getMessageBuilder(getTypeCode0(message.getClass()));
	}

	/**
	 * 得到特定Message实现类对应的消息处理器
	 * @param mc 消息Message实现类
	 * @return 消息处理器
	 */
	@Override
	public Message.Builder getMessageBuilder(Class<? extends Message> mc) {
		// Throws for an unregistered class, where the parent returns null.
		return getMessageBuilder(getTypeCode0(mc));
	}
	
	@Override
	public int getTypeCode(Class<? extends Message> mc) {
		int typeCode = getTypeCode0(mc);
		if (!builders.containsKey(typeCode))
			throw new IllegalArgumentException("no message have type code " + typeCode);
		return typeCode;
	}

	protected int getTypeCode0(Class<? extends Message> mc) {
		return mc.getName().hashCode();
	}

}
