/*
 * Carries a failure report of the form "session is failed because of Name:Message" and keeps the
 * name and message as fields. These are set directly, taken from an exception, or parsed back out
 * of a report string.
 */
package garvotec.netty.session;

/**
 * The SessionFailedException for protocol.
 */
public class ProtocolException extends SessionFailedException {

	private String exceptionName;
	private String exceptionMessage;

	/* "session is failed because of exceptionName:exceptionMessage" */

	public ProtocolException() {
		super.setReport("session is failed");
	}

	public ProtocolException(Exception exception) {
		setException(exception);
	}

	public ProtocolException(String exceptionName, String exceptionMessage) {
		setException(exceptionName, exceptionMessage);
	}

	public String getExceptionName() {
		return exceptionName;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public void setException(Exception exception) {
		// A cause can be set only once, so this throws if one is already present; a null exception
		// message appears as the text null in the report.
		initCause(exception);
		setException(exception.getClass().getSimpleName(), exception.getMessage());
	}

	public void setException(String exceptionName, String exceptionMessage) {
		this.exceptionName = exceptionName;
		this.exceptionMessage = exceptionMessage;
		super.setReport("session is failed because of " + exceptionName + ":" + exceptionMessage);
	}

	public void setReport(String report) {
		super.setReport(report);
		final String reportHead = "session is failed because of ";
		if (report.startsWith(reportHead)) {
			final int headLength = reportHead.length();
			// The split is at the first colon after the head, so "session is failed because of
			// IOException:a:b" gives name IOException and message a:b; without a colon the fields
			// stay unchanged.
			final int separatePosition = report.indexOf(":", headLength);

			if (separatePosition != -1) {
				this.exceptionName = report.substring(headLength, separatePosition);
				this.exceptionMessage = report.substring(separatePosition + 1);
			}
		}
	}
}
