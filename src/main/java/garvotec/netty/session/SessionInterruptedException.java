/*
 * Reports an interrupted session, optionally naming the stage where it happened. setReport
 * recovers the stage from any report that begins with the stage prefix, while the bare default
 * report leaves it null.
 */
package garvotec.netty.session;

/**
 * A SessionFailedException with no reason report, means some uncontrollable situations.
 */
public class SessionInterruptedException extends SessionFailedException {

	private String stage;

	public SessionInterruptedException() {
		super.setReport("session is interrupted unexpectedly");
	}

	public SessionInterruptedException(String stage) {
		setStage(stage);
	}

	public String getStage() {
		return stage;
	}

	public void setStage(String stage) {
		this.stage = stage;
		super.setReport("session is interrupted unexpectedly in " + stage);
	}

	public void setReport(String report) {
		super.setReport(report);
		final String reportHead = "session is interrupted unexpectedly in ";
		if (report.startsWith(reportHead)) {
			this.stage = report.substring(reportHead.length());
		}
	}
}
