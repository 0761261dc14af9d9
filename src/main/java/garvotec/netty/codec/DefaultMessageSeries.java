/*
 * Keeps a registry from integer type codes to message builders, together with a 16-bit serial ID.
 * MessageFrame's encoder asks it for the type code and builder of an outgoing message, and its
 * decoder looks up the builder by the type code read from a frame. The caller picks the type codes
 * here. Lookups by message class scan every entry.
 */
package garvotec.netty.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

/**
 * 基本的netty消息序列, 并未对消息分配类型码
 */
public class DefaultMessageSeries implements MessageSeries {

	/**
	 * Written into every frame header and compared by the decoder, so both peers must hold the
	 * same value.
	 */
	protected short serialID;
	protected Map<Integer, Message.Builder> builders;
	
	public DefaultMessageSeries(short serialID) {
		this.serialID = serialID;
		builders = new HashMap<>();
	}

	/**
	 * 设置该消息序列的序列编号
	 * @param serialID 短整数
	 */
	@Override
	public void setSerialID(short serialID) {
		this.serialID = serialID;
	}

	/**
	 * 在该消息序列中添加一个消息处理器
	 * @param builder 消息处理器
	 * @param typeCode 该消息的类型代码 
	 * @return 返回该消息的类型代码, 同typeCode
	 */
	@Override
	public int addMessageBuilder(Message.Builder builder, int typeCode) {
		// Reusing a type code throws unless the registered builder is for the same message class.
		if (builders.containsKey(typeCode)) {
			Message.Builder prevBuilder = getMessageBuilder(typeCode);
			if (!prevBuilder.getMessageClass().equals(builder.getMessageClass()))
				throw new IllegalArgumentException("message type code collide in MessageSeries");
		}
		Class<? extends Message.Builder> builderClass = builder.getClass();
		for (Message.Builder bd : builders.values()) {
			if (builderClass.equals(bd.getMessageClass()))
				throw new IllegalArgumentException("the builder for same Message is present in this MessageSeries: " + builderClass.getName());
		}
		builders.put(typeCode, builder);
		return typeCode;
	}
	
	/**
	 * 批量添加消息处理器
	 * @param builders 消息处理器集合, 映射型如typeCode->builder
	 */
	public void addMessageBuilders(Map<Integer, Message.Builder> builders) {
		for (Map.Entry<Integer, Message.Builder> entry : builders.entrySet()) 
			addMessageBuilder(entry.getValue(), entry.getKey());
	}
	
	/**
	 * 批量添加消息处理器
	 * @param series 已构建的MessageSeries实例
	 */
	public void addMessageBuilders(MessageSeries series) {
		// Takes every entry of the other series under its own type codes; the other series' serial
		// ID is not taken over.
		addMessageBuilders(series.getMessageBuilders());
	}
	
	
	/**
	 * 得到特定类型代码对应的消息处理器
	 * @param typeCode 消息类型代码
	 * @return 消息处理器
	 */
	@Override
	public Message.Builder getMessageBuilder(int typeCode) {
		Message.Builder c = builders.get(typeCode);
		if (c == null)
			throw new IllegalArgumentException("no message have type code " + typeCode);
		return c;
	}
	
	/**
	 * 得到特定Message实现类对应的消息处理器
	 * @param mc 消息Message实现类
	 * @return 消息处理器
	 */
	public Message.Builder getMessageBuilder(Class<? extends Message> mc) {
		// Linear scan over all builders; unlike the int overload, an unregistered class yields
		// null instead of an exception.
		for (Message.Builder bd : builders.values())
			if (mc.equals(bd.getMessageClass()))
				return bd;
		return null;
	}
	
	/**
	 * 得到与特定消息对象对应的消息处理器
	 * @param message 消息实例
	 * @return 消息处理器
	 */
	@Override
	public Message.Builder getMessageBuilder(Message message) {
		return getMessageBuilder(message.getClass());
	}

	@Override
	public Map<Integer, Message.Builder> getMessageBuilders() {
		// Returns the backing map itself, so entries put into it skip the checks in
		// addMessageBuilder.
		return builders;
	}

	/**
	 * 获得某类Message实现类所对应的消息类型代码
	 * @param mc 类object
	 * @return 类型代码
	 */
	public int getTypeCode(Class<? extends Message> mc) {
		for (Map.Entry<Integer, Message.Builder> entry : builders.entrySet()) 
			if (mc.equals(entry.getValue().getMessageClass()))
				return entry.getKey();
		throw new RuntimeException("no such message builder");
	}
	
	/**
	 * 获得与该消息对象对应的消息类型代码
	 * @param msg 消息对象
	 * @return 类型代码
	 */
	@Override
	public int getTypeCode(Message msg) {
		return getTypeCode(msg.getClass());
	}

	/**
	 * 得到消息序列号
	 * @return 序列号
	 */
	@Override
	public short getSerialID() {
		return serialID;
	}

	@Override
	public String toString() {
		StringBuilder bd = new StringBuilder();
		for (Map.Entry<Integer, Message.Builder> entry : builders.entrySet()) {
			bd.append(int2hex(entry.getKey()));
			bd.append(" - ");
			bd.append(entry.getValue());
			bd.append("\n");
		}
		return "MessageSeries with Messages:\n" + bd.toString();
	}

	private static String int2hex(int i) {
		// Writes the int as four big-endian bytes and hex-dumps them, so 255 becomes 000000ff; the
		// temporary buffer is released afterwards.
		ByteBuf b = Unpooled.copyInt(i);
		String s = ByteBufUtil.hexDump(b);
		b.release();
		return s;
	}

}
