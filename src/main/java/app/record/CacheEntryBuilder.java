package app.record;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;

/**
 * A cache entry as a parser reads it: the URL, the HTTP response head, the dates and the body.
 */
public class CacheEntryBuilder implements CacheEntry {

	protected String location;
	protected String url;
	protected String status;
	protected String mimeType;
	/**
	 * A length of 0 counts as none: toString leaves it out, and header text that is no number
	 * leaves it at 0.
	 */
	protected long contentLength;
	protected String encoding;
	protected String server;
	protected String eTag;
	protected String poweredBy;
	protected String userName;
	protected Date accessDate;
	protected Date lastModified;
	protected byte[] data;
	protected String filePath;
	/**
	 * A hash of 0 counts as unset, and toString leaves it out.
	 */
	protected int hash;

	/**
	 * @param limit the limit of the parser that reads the entry, which the entry does not use
	 * @param location the cache file or folder the entry was read from
	 */
	public CacheEntryBuilder(int limit, String location) {
		this.location = location;
	}

	/**
	 * Takes a raw HTTP response head; header names match without regard to case, and a "~U:name"
	 * line gives the user name.
	 */
	public void setHeaders(String headers) {
		// Lines may end in CRLF or LF. A blank line matches no branch and is skipped by the colon
		// check.
		for (String line : headers.split("\r?\n")) {
			if (line.startsWith("HTTP/")) {
				int space = line.indexOf(' ');
				// The status is everything after the first space, e.g. "HTTP/1.1 200 OK" gives
				// "200 OK".
				if (space > 0) status = line.substring(space + 1).trim();
			} else if (line.startsWith("~U:")) {
				userName = line.substring(3).trim();
			} else {
				int colon = line.indexOf(':');
				// A line with no colon, or one that starts with a colon, has no header name.
				if (colon <= 0) continue;
				String name = line.substring(0, colon).trim();
				// Headers not listed below are dropped, and a repeated header keeps its last
				// value.
				String value = line.substring(colon + 1).trim();
				if (name.equalsIgnoreCase("Content-Type")) {
					setContentType(value);
				} else if (name.equalsIgnoreCase("Content-Length")) {
					setContentLengthText(value);
				} else if (name.equalsIgnoreCase("Content-Encoding")) {
					setContentEncoding(value);
				} else if (name.equalsIgnoreCase("Server")) {
					setServer(value);
				} else if (name.equalsIgnoreCase("ETag")) {
					eTag = value;
				} else if (name.equalsIgnoreCase("X-Powered-By")) {
					poweredBy = value;
				}
			}
		}
	}

	/**
	 * The MIME type is the media type without its parameters.
	 */
	public void setContentType(String contentType) {
		int semi = contentType.indexOf(';');
		// E.g. "text/html; charset=UTF-8" gives "text/html".
		mimeType = (semi < 0 ? contentType : contentType.substring(0, semi)).trim();
	}

	public void setContentEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}

	/**
	 * The content length as text; text that is no number leaves it unset.
	 */
	public void setContentLengthText(String contentLengthText) {
		try {
			setContentLength(Long.parseLong(contentLengthText.trim()));
		} catch (NumberFormatException e) {
			// not a number: no length
		}
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setHash(int hash) {
		this.hash = hash;
	}

	public void setLastAccess(long millis) {
		accessDate = new Date(millis);
	}

	/**
	 * The Date header is when the response was fetched, so it is the access date.
	 */
	public void setDate(Date date) {
		accessDate = date;
	}

	public void setLastModified(long millis) {
		lastModified = new Date(millis);
	}

	public void setLastModified(Date date) {
		lastModified = date;
	}

	public String getStatus() {
		return status;
	}

	public String getMimeType() {
		return mimeType;
	}

	public long getContentLength() {
		return contentLength;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getServer() {
		return server;
	}

	public String getETag() {
		return eTag;
	}

	public String getPoweredBy() {
		return poweredBy;
	}

	/**
	 * The ~U: name of the headers, else the folder that follows "Users" or "Documents and Settings"
	 * in the location.
	 */
	public String getUserName() {
		// A name from the headers wins. With no location there is nothing to derive a name from.
		if (userName != null || location == null) return userName;
		// Splits on both slash and backslash, so "C:\Documents and Settings\bob\index.dat" gives
		// "bob".
		String[] parts = location.split("[/\\\\]");
		// Stops one short of the end, so a location that ends in "Users" yields no name.
		for (int i = 0; i < parts.length - 1; i++) {
			if (parts[i].equalsIgnoreCase("Users") || parts[i].equalsIgnoreCase("Documents and Settings")) {
				return parts[i + 1];
			}
		}
		return null;
	}

	public Date getAccessDate() {
		return accessDate;
	}

	public String getUrl() {
		return url;
	}

	public String getLocation() {
		return location;
	}

	public int getHash() {
		return hash;
	}

	public String getFileName() {
		return filePath == null ? null : new File(filePath).getName();
	}

	/**
	 * The bytes set with setData, else the file set with setFilePath, else null.
	 */
	public InputStream getInputStream() {
		// Each call opens a new stream, which the caller must close. A file that cannot be opened
		// gives null rather than an exception.
		if (data != null) return new ByteArrayInputStream(data);
		if (filePath == null) return null;
		try {
			return new FileInputStream(filePath);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * The number of bytes that getInputStream gives.
	 */
	public int getDataSize() {
		if (data != null) return data.length;
		File file = filePath == null ? null : new File(filePath);
		// No path, or a path that is no regular file, counts as 0 bytes.
		return file != null && file.isFile() ? (int) file.length() : 0;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		append(sb, "URL", url);
		append(sb, "Status", status);
		append(sb, "MIME type", mimeType);
		append(sb, "Content length", contentLength == 0 ? null : contentLength);
		append(sb, "Encoding", encoding);
		append(sb, "Server", server);
		append(sb, "ETag", eTag);
		append(sb, "Powered by", poweredBy);
		append(sb, "User name", getUserName());
		append(sb, "Access date", accessDate);
		append(sb, "Last modified", lastModified);
		append(sb, "File", filePath);
		append(sb, "Hash", hash == 0 ? null : Integer.toHexString(hash));
		append(sb, "Location", location);
		// Always printed, 0 included, since the boxed int is never null.
		append(sb, "Data size", getDataSize());
		return sb.toString();
	}

	protected static void append(StringBuilder sb, String name, Object value) {
		// Null values print nothing, so the text lists only what was read, one line each.
		if (value != null) sb.append(name).append(": ").append(value).append('\n');
	}
}
