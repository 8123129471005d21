/*
 * Checks the header parsing of CacheEntryBuilder: header names match in any case, CRLF and bare LF
 * both end lines, and the MIME type drops its charset parameter.
 */
package app.record;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CacheEntryBuilderTest {

	@Test
	public void headersAndUserName() {
		CacheEntryBuilder e = new CacheEntryBuilder(0, "C:\\Documents and Settings\\bob\\Local Settings\\Temporary Internet Files");
		e.setHeaders("HTTP/1.1 404 Not Found\r\ncontent-type: text/html; charset=utf-8\nCONTENT-LENGTH: 12\r\n"
				+ "Content-Encoding: gzip\nserver: Apache\nEtag: \"x1\"\nX-Powered-By: PHP\n\n");
		assertEquals("404 Not Found", e.getStatus());
		assertEquals("text/html", e.getMimeType());
		assertEquals(12, e.getContentLength());
		assertEquals("gzip", e.getEncoding());
		assertEquals("Apache", e.getServer());
		assertEquals("\"x1\"", e.getETag());
		assertEquals("PHP", e.getPoweredBy());
		assertEquals("bob", e.getUserName());

		// A ~U: line in the headers sets the user name; without one, the name comes from the user
		// folder in the location path, and a path with no user folder gives null.
		e.setHeaders("HTTP/1.1 200 OK\r\n\r\n~U:alice\r\n");
		assertEquals("alice", e.getUserName());
		assertEquals("carol", new CacheEntryBuilder(0, "/mnt/Users/carol/Library/Caches/Safari").getUserName());
		assertNull(new CacheEntryBuilder(0, "/tmp/cache").getUserName());
	}
}
