package garvotec.netty.codec;

import java.util.Map;

/**
 * 传递消息的模块化管理类, 管理所有应用协议的消息集合
 */
public interface MessageSeries {

	/**
	 * 设置该消息序列的序列编号
	 * @param serialID 短整数
	 */
	void setSerialID(short serialID);

	/**
	 * 在该消息序列中添加一个消息处理器
	 * @param builder 消息构建器
	 * @param typeCode 该消息的类型代码
	 * @return 返回该消息的类型代码, 同typeCode
	 */
	int addMessageBuilder(Message.Builder builder, int typeCode);

	
	/**
	 * 得到某消息类型代码对应的处理器
	 * @param typeCode 消息类型代码
	 * @return 消息处理器
	 */
	Message.Builder getMessageBuilder(int typeCode);
	
	/**
	 * 得到对应消息对象的处理器
	 * @param message 消息对象
	 * @return 消息处理器
	 */
	Message.Builder getMessageBuilder(Message message);
	
	/**
	 * 得到消息类型代码
	 * @param message 消息对象
	 * @return 类型代码
	 */
	int getTypeCode(Message message);
	
	/**
	 * 得到该消息序列的序列编号
	 * @return 短整数
	 */
	short getSerialID();
	
	/**
	 * 得到该消息序列中所有消息处理器的集合
	 * @return 映射型如typeCode->builder
	 */
	Map<Integer, Message.Builder> getMessageBuilders();

}
