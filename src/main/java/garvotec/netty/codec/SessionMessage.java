/*
 * Base for protocol messages whose body is a set of byte-array fields found by reflection. The
 * Builder reads public static int fields named X_length and the public methods setX(byte[]) and
 * getX(). It orders the fields by name and writes them back to back, and variable-length fields
 * get a 2-byte length prefix. setInput and getResult move the same fields between a message and a
 * ProtocolCalculator by matching method names, so a message can feed a calculation and then be
 * filled from its result.
 */
package garvotec.netty.codec;

import garvotec.protocol.ProtocolCalculator;
import garvotec.toolkit.CipherUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.TreeSet;

/**
 * 基于应用协议内容的消息父类
 */
public abstract class SessionMessage extends Message {

	/**
	 * 得到编解码该消息的构建器
	 * @return 消息构建器
	 */
	abstract public SessionMessage.Builder getBuilder();

	public void setInput(ProtocolCalculator calculator) throws Exception {
		getBuilder().setInput(this, calculator); 
	}
	
	public void getResult(ProtocolCalculator engine) throws Exception {
		getBuilder().getResult(this, engine);
	}

	/**
	 * Defaults to the simple class name, which toString also reports.
	 */
	public String getStage() {
		return this.getClass().getSimpleName();
	}

	@Override
	public String toString() {
		return "SessionMessage in stage: " + getStage();
	}
	
	/**
	 * A positive len requires exactly that many bytes; zero or negative allows up to -len, e.g.
	 * -16 accepts 0 to 16 bytes and 0 accepts only an empty array.
	 */
	protected byte[] chkLen(byte[] value, int len) {
		if (len > 0) {
			if (value.length != len)
				throw new IllegalArgumentException("illegal value size: " + value.length + " (expected: " + len + ")");
		} else if (value.length > -len)
			throw new IllegalArgumentException("illegal value size: " + value.length + " (expected: " + 0 + "~" + (-len) + ")");
		return value;
	}
	
	public static class Builder extends Message.Builder {

		protected final Class<? extends SessionMessage> messageType;
		
		protected final String[] names;
		protected final Method[] setters;
		protected final Method[] getters;
		protected final int[] lengths;
		protected final boolean[] isvars;
		protected final int min_total_length;
		protected final int max_total_length;
		
		public Builder(Class<? extends SessionMessage> messageType) throws Exception {
			this.messageType = messageType;
			// A TreeSet sorts the names, so wire order is alphabetical, not declaration order;
			// each name also needs its setter and getter, or getMethod throws.
			TreeSet<String> s = new TreeSet<String>();
			for (Field f : this.messageType.getFields()) {
				String name = f.getName();
				if (name.endsWith("_length")) {
					name = name.substring(0, name.length() - "_length".length());
					s.add(name);
				}
			}
			names = s.toArray(new String[0]);
			lengths = new int[names.length];
			isvars = new boolean[names.length];
			setters = new Method[names.length];
			getters = new Method[names.length];
			int min_len = 0, max_len = 0;
			for (int i = 0; i < names.length; i++) {
				Field f = this.messageType.getField(names[i] + "_length");
				// getInt(null) reads the field statically, so each X_length must be a static int.
				lengths[i] = f.getInt(null);
				isvars[i] = lengths[i] < 0;
				setters[i] = this.messageType.getMethod("set" + names[i], byte[].class);
				getters[i] = this.messageType.getMethod("get" + names[i]);
				if (lengths[i] >= 0) {
					min_len += lengths[i];
					max_len += lengths[i];
				} else {
					// 变长字段带2字节的长度前缀, 负值为其最大长度
					min_len += 2;
					max_len += (2 - lengths[i]);
				}
			}
			// For a_length = 4 and b_length = -10 the totals are 6 (4 plus the prefix) and 16 (4
			// plus 2 plus 10).
			min_total_length = min_len;
			max_total_length = max_len;
		}
		
		@Override
		public Class<? extends Message> getMessageClass() {
			return messageType;
		}
		
		@Override
		public ByteBuf encode(Message msg0) {
			SessionMessage msg;
			// The exact class is required; a subclass of messageType is refused.
			if (!msg0.getClass().equals(messageType)) 
				throw new IllegalArgumentException("incompatible message type " 
						+ msg0.getClass().getName() + " (expected: " + messageType.getName() + ")");
			msg = (SessionMessage) msg0;
			// Values are wrapped, not copied, and addComponent does not move the writer index,
			// hence the manual advance after each component.
			CompositeByteBuf cbuf = Unpooled.compositeBuffer();
			try {
				for (int i = 0; i < names.length; i++) {
					byte[] value = (byte[]) getters[i].invoke(msg);
					int len;
					if (isvars[i]) {
						len = value.length;
						ByteBuf lenbuf = Unpooled.copyShort(len);
						cbuf.addComponent(lenbuf);
						cbuf.writerIndex(cbuf.writerIndex() + lenbuf.readableBytes());
					}
					ByteBuf valuebuf = Unpooled.wrappedBuffer(value);
					cbuf.addComponent(valuebuf);
					cbuf.writerIndex(cbuf.writerIndex() + valuebuf.readableBytes());
				}
				return cbuf;
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw new RuntimeException("unexpected exception", e);
			}
		}
		
		@Override
		public Message decode(ByteBuf buf) {
			// Only the total size is checked: equal bounds mean every field is fixed and the body
			// must match exactly, otherwise it must lie between the two totals.
			if (max_total_length == min_total_length) {
				if (buf.readableBytes() != max_total_length)
					throw new IllegalArgumentException("incompatible message length " + buf.readableBytes() + " (expected: " + max_total_length + ")");
			} else {
				if (buf.readableBytes() > max_total_length || buf.readableBytes() < min_total_length)
					throw new IllegalArgumentException("incompatible message length " + buf.readableBytes() + " (expected: " + min_total_length + "~" + max_total_length + ")");
			}
			SessionMessage msg;
			try {
				// Needs a public no-argument constructor.
				msg = messageType.getConstructor().newInstance();
			} catch (InstantiationException | IllegalAccessException
					| InvocationTargetException | NoSuchMethodException e) {
				throw new RuntimeException("unexpected exception", e);
			}
			try {
				for (int i = 0; i < names.length; i++) {
					int len;
					// A variable field takes its size from its prefix; a prefix larger than the
					// remaining bytes makes readBytes throw.
					if (isvars[i])
						len = buf.readShort();
					else
						len = lengths[i];
					byte[] v = new byte[len];
					buf.readBytes(v);
					setters[i].invoke(msg, v);
				}
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw new RuntimeException("unexpected exception", e);
			}
			return msg;
		}
		
		public void setInput(Message msg, ProtocolCalculator calculator) throws Exception {
			Class<? extends ProtocolCalculator> cc = calculator.getClass();
			// Walks the message's getters in name order; a field with no public setX(byte[]) on
			// the calculator's runtime class is skipped.
			for (Method getter : getters) {
				Method setter;	
				try {
					setter = cc.getMethod("set" + getter.getName().substring("get".length()), byte[].class);
				} catch (NoSuchMethodException e) {
					continue;
				}
				try {
					byte[] value = (byte[]) getter.invoke(msg);
					setter.invoke(calculator, value);
				} catch (IllegalAccessException e) {
					throw new RuntimeException("unexpected exception", e);
				} catch (InvocationTargetException e) {
					// Unwraps the reflective wrapper so callers see the calculator's own exception
					// or error.
					Throwable cause = e.getCause();
					if (cause instanceof Error)
						throw (Error) cause;
					if (cause instanceof Exception)
						throw (Exception) cause;
					throw new RuntimeException("unexpected exception", cause);
				}
			}
		}
		
		public void getResult(Message msg, ProtocolCalculator calculator) throws Exception {
			Class<? extends ProtocolCalculator> cc = calculator.getClass();
			// Mirror of setInput: each message setter is filled from a calculator getX() if one
			// exists, and fields without one keep their values.
			for (Method setter : setters) {
				Method getter;	
				try {
					getter = cc.getMethod("get" + setter.getName().substring("set".length()));
				} catch (NoSuchMethodException e) {
					continue;
				}
				try {
					byte[] value = (byte[]) getter.invoke(calculator);
					setter.invoke(msg, value);
				} catch (IllegalAccessException e) {
					throw new RuntimeException("unexpected exception", e);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					if (cause instanceof Error)
						throw (Error) cause;
					if (cause instanceof Exception)
						throw (Exception) cause;
					throw new RuntimeException("unexpected exception", cause);
				}
			}
		}
		
		@Override
		public String toString() {
			StringBuilder s = new StringBuilder();
			for (String n : names)
				s.append(n + " | ");
			// Removes the trailing " | "; the lengths list below is trimmed the same way.
			s.delete(s.length() - 3, s.length());
			StringBuilder l = new StringBuilder();
			for (int n : lengths)
				l.append(n + ", ");
			l.delete(l.length() - 2, l.length());
			return "SessionMessage.Builder for " + messageType.getSimpleName() + ": " + s + " (len: " + l + ")";
		}
		
		/**
		 * Lists each field as name=value in wire order, with values passed through
		 * CipherUtil.hexDump.
		 */
		public String toString(Message msg0) {
			StringBuilder s = new StringBuilder();
			try {
				for (int i = 0; i < names.length; i++) {
					s.append(names[i] + "=");
					byte[] value = (byte[]) getters[i].invoke(msg0);
					s.append(CipherUtil.hexDump(value) + "; ");
				}
				s.delete(s.length() - 2, s.length());
				return s.toString();
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw new RuntimeException("unexpected exception", e);
			}
 		}
		
	}

}
