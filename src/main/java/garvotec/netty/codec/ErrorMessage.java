/*
 * Carries a ReportableException between peers as a message. The encoder turns it into the UTF-8
 * text "SimpleName:report" and passes the bytes to CipherUtil.wrap. The decoder reverses this with
 * CipherUtil.unwrap and looks up the registered class by its simple name. It then creates the
 * exception through its public no-argument constructor and restores the report. Only exception
 * classes added to the builder can be encoded or decoded.
 */
package garvotec.netty.codec;

import garvotec.netty.session.ProtocolException;
import garvotec.netty.session.SessionInterruptedException;
import garvotec.netty.session.UnexpectedMessageException;
import garvotec.toolkit.CipherUtil;

import io.netty.buffer.ByteBuf;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * 用于通讯双方传递异常信息的消息类
 */
public class ErrorMessage extends Message {

	private ReportableException exception;

	public ErrorMessage() {}
	
	public ErrorMessage(ReportableException e) {
		this.exception = e;
	}

	public void setException(ReportableException e) {
		this.exception = e;
	}

	public ReportableException getException() {
		return this.exception;
	}

	@Override
	public String toString() {
		return "ErrorMessage with exception " + exception.getClass().getSimpleName() + ": " + exception.getReport(); 
	}

	/**
	 * Holds no buffer, so nothing is freed when the reference count reaches zero.
	 */
	@Override
	protected void deallocate() {}
	
	public static class Builder extends Message.Builder {

		/**
		 * Keyed by simple class name, so two classes with the same simple name cannot both be
		 * registered; a later add replaces the earlier one.
		 */
		protected final Map<String, Class<? extends ReportableException>> exceptionTypes;
		
		public Builder() {
			exceptionTypes = new HashMap<String, Class<? extends ReportableException>>();
		}
		
		public void add(Class<? extends ReportableException> errc) {
			String className = errc.getSimpleName();
			exceptionTypes.put(className, errc);
		}
		
		@Override
		public Class<? extends Message> getMessageClass() {
			return ErrorMessage.class;
		}

		@Override
		public ByteBuf encode(Message msg) {
			try {
				ReportableException e = ((ErrorMessage) msg).getException();
				String errType = e.getClass().getSimpleName();
				String errInfo = e.getReport();
				// Only registered types are encoded, the same set the decoder can rebuild.
				if (!exceptionTypes.containsKey(errType)) 
					throw new IllegalArgumentException("incompatible exception type " + errType);
				byte[] data = (errType + ":" + errInfo).getBytes("UTF-8");
				return CipherUtil.wrap(data);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("unexpected exception", e);
			}
		}

		@Override
		public Message decode(ByteBuf buf) {
			String errType = "";
			String errInfo = "";
			Class<? extends ReportableException> dc = null;
			try {
				byte[] data = CipherUtil.unwrap(buf);
				String info = new String(data, "UTF-8");
				// Only the first colon splits, so the report may contain colons:
				// "ProtocolException:bad: len" gives type ProtocolException and report "bad: len".
				int colon = info.indexOf(":");
				if (colon == -1)
					throw new IllegalArgumentException("illegal format in error message: " + info);
				errType = info.substring(0, colon);
				errInfo = info.substring(colon + 1);
				dc = exceptionTypes.get(errType);
				if (dc == null)
					throw new IllegalArgumentException("unknown exception name: " + errType);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("unexpected exception", e);
			}
			try {
				// Needs a public no-argument constructor; the report is set afterwards instead of
				// being passed in.
				ReportableException e = dc.getConstructor().newInstance();
				e.setReport(errInfo);
				return new ErrorMessage(e);
			} catch (NoSuchMethodException | InstantiationException
					| IllegalAccessException | InvocationTargetException e) {
				throw new RuntimeException("unexpected exception", e);
			}
		}
		
		@Override
		public String toString() {
			StringBuilder bd = new StringBuilder();
			for (String t : exceptionTypes.keySet()) {
				bd.append(t);
				bd.append(", ");
			}
			if (bd.length() > 0)
				bd.delete(bd.length() - 2, bd.length());
			return "ErrorMessage.Builder for " + bd.toString();
		}
	
	}
	
	/**
	 * Shared default builder with the three session exception types already registered.
	 */
	public static final ErrorMessage.Builder builder = initErrorMessageBuilder();

	private static ErrorMessage.Builder initErrorMessageBuilder(){
		ErrorMessage.Builder builder = new ErrorMessage.Builder();
		builder.add(SessionInterruptedException.class);
		builder.add(UnexpectedMessageException.class);
		builder.add(ProtocolException.class);
		return builder;
	}

}
