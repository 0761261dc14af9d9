package garvotec.netty.session;

/**
 * A SessionFailedException for unexpected message, which may be specify as violating protocol, which is unrecognizable
 * or which is illegal in current session.
 */
public class UnexpectedMessageException extends SessionFailedException {

	private String message;

	public UnexpectedMessageException() {
		super.setReport("receive unexpected message");
	}

	public UnexpectedMessageException(String message) {
		setReceivedMessage(message);
	}

	public String getReceivedMessage() {
		return message;
	}

	public void setReceivedMessage(String message) {
		this.message = message;
		super.setReport("receive unexpected message: " + message);
	}

	/**
	 * The received message is recovered only when the report starts with the head. Any other
	 * report leaves the stored message unchanged.
	 */
	public void setReport(String report) {
		super.setReport(report);
		final String reportHead = "receive unexpected message: ";
		if (report.startsWith(reportHead)) {
			this.message = report.substring(reportHead.length());
		}
	}

}
