/*
 * Holds the MIME type that MimeDetector found for a file.
 */
package com.surfrecon.mime;

public class MimeMatch {

	private final String mimeType;

	public MimeMatch(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getMimeType() {
		return mimeType;
	}
}
