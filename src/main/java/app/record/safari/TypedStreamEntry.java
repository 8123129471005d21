package app.record.safari;

import app.record.CacheEntryBuilder;

import java.io.ByteArrayInputStream;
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

	public void setContentLengthText(String contentLengthText) {
		try {
			setContentLength(Long.parseLong(contentLengthText.trim()));
		} catch (NumberFormatException e) {
			// not a number: no length
		}
	}

	public void setContentOffset(int contentOffset) {
		this.contentOffset = contentOffset;
	}

	private byte[] readBody() {
		if (filePath == null) return null;
		try (RandomAccessFile file = new RandomAccessFile(filePath, "r")) {
			byte[] body = new byte[(int) Math.max(0, Math.min(contentLength, file.length() - contentOffset))];
			file.seek(contentOffset);
			file.readFully(body);
			return body;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public InputStream getInputStream() {
		byte[] body = readBody();
		return body == null ? null : new ByteArrayInputStream(body);
	}

	@Override
	public int getDataSize() {
		byte[] body = readBody();
		return body == null ? 0 : body.length;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		append(sb, "Last modified", lastModifiedText);
		return sb.toString();
	}
}
