package garvotec.netty.session;

import garvotec.netty.codec.ReportableException;

/**
 * The exception that tells a session is failed; its report is its message, and it can be sent to
 * the peer in an ErrorMessage.
 */
public class SessionFailedException extends Exception implements ReportableException {

	/**
	 * Null until setReport is called; the no-argument constructor leaves it unset.
	 */
	private String report;

	public SessionFailedException() {}

	public String getReport() {
		return report;
	}

	public void setReport(String report) {
		this.report = report;
	}

	/**
	 * The message is the report itself, so an exception whose report was never set has a null
	 * message.
	 */
	@Override
	public String getMessage() {
		return report;
	}

}
