package com.surfrecon.mime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tells a file's MIME type from the bytes it starts with.
 */
public class MimeDetector {

	private static final String NS_ARCHIVE_MIME = "application/nsarchive";

	private static final String[] TYPED_STREAM_TAGS = {"streamtyped", "typestreamd"};

	/**
	 * A typedstream archive starts with version 3 or 4, then the length of its tag, then the tag.
	 * Returns null for any other or unreadable file.
	 */
	public static MimeMatch detect(File dir, File file) {
		// 2 + 11 = 13 bytes: the version, the tag length, then an 11-character tag. Both tags have
		// that length.
		byte[] head = new byte[2 + TYPED_STREAM_TAGS[0].length()];
		try (InputStream in = new FileInputStream(file)) {
			// A file shorter than 13 bytes cannot hold the header.
			if (in.readNBytes(head, 0, head.length) < head.length) return null;
		} catch (IOException e) {
			return null;
		}
		// head[1] must be 11, the tag's length.
		if ((head[0] == 3 || head[0] == 4) && head[1] == head.length - 2) {
			String tag = new String(head, 2, head.length - 2);
			for (String t : TYPED_STREAM_TAGS) {
				if (t.equals(tag)) return new MimeMatch(NS_ARCHIVE_MIME);
			}
		}
		return null;
	}
}
