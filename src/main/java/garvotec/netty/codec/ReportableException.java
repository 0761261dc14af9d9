/*
 * Exception that can travel inside an ErrorMessage as a report string.
 */
package garvotec.netty.codec;

public interface ReportableException {

	String getReport();
	
	void setReport(String report);
	
}
