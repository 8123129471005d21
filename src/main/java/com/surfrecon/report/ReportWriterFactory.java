package com.surfrecon.report;

import java.io.File;

public class ReportWriterFactory {

	/**
	 * The report of a scan is report-<scanId>.txt in the working directory.
	 */
	public static ReportWriter create(int scanId) {
		// A relative path, so a report with the same scan id is overwritten.
		return new ReportWriter(new File("report-" + scanId + ".txt"));
	}
}
