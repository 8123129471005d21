package app.record.safari;

import app.record.CacheEntryBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * An entry read from a Safari 2 typedstream cache file: its body is the content-length bytes of
 * the file that start at the content offset.
 */
public class TypedStreamEntry extends CacheEntryBuilder {

	private String lastModifiedText;
	private int contentOffset;

	public TypedStreamEntry(int limit, String location) {
		super(limit, location);
	}

	public void setLastModifiedText(String lastModifiedText) {
		this.lastModifiedText = lastModifiedText;
	}

	public void setContentOffset(int contentOffset) {
		this.contentOffset = contentOffset;
	}

	/**
	 * The content length, or what of it the file holds past the offset.
	 */
	@Override
	public int getDataSize() {
		File file = filePath == null ? null : new File(filePath);
		// E.g. length 500, offset 100 and a 400-byte file give min(500, 300) = 300. An offset past
		// the end gives 0.
		return file != null && file.isFile() ? (int) Math.max(0, Math.min(contentLength, file.length() - contentOffset)) : 0;
	}

	@Override
	public InputStream getInputStream() {
		// The body always comes from the file here. Bytes given to setData are not used.
		if (filePath == null) return null;
		try (RandomAccessFile file = new RandomAccessFile(filePath, "r")) {
			// Sizing by getDataSize keeps readFully inside the file, so a short file gives a
			// shorter body instead of an EOFException.
			byte[] body = new byte[getDataSize()];
			file.seek(contentOffset);
			file.readFully(body);
			return new ByteArrayInputStream(body);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		// This text and a lastModified date, if both are set, each print under "Last modified".
		append(sb, "Last modified", lastModifiedText);
		return sb.toString();
	}
}
