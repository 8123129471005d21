package com.surfrecon.report;

import app.record.CacheEntryBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;

/**
 * A plain-text report of one scan: a heading line for each browser and a line for each entry.
 */
public class ReportWriter {

	/**
	 * PrintWriter never throws on writes. Errors show only through checkError.
	 */
	private final PrintWriter out;

	public ReportWriter(File file) {
		try {
			// An existing file is truncated. A file that cannot be created is rethrown unchecked.
			out = new PrintWriter(file);
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void startSection(String name) {
		out.println("== " + name + " ==");
	}

	public void write(CacheEntryBuilder e) {
		// Tab-separated. A null URL or MIME type prints as "null", and a missing length as 0.
		out.println(e.getUrl() + "\t" + e.getMimeType() + "\t" + e.getContentLength() + "\t" + e.getLocation());
	}

	public void flush() {
		out.flush();
	}

	/**
	 * Closing a closed report does nothing.
	 */
	public void close() {
		out.close();
	}
}
