package browser.cache.safari;

import app.browser.CacheFindersTest;
import app.browser.Collector;
import app.record.CacheEntry;
import app.record.CacheEntryBuilder;
import app.record.safari.CacheResponseImpl;
import app.record.safari.TypedStreamEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Date;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SafariCacheScannerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsEveryRowOfCacheDbAndSurvivesABadPlist() throws Exception {
		File db = new File(tmp.getRoot(), "Cache.db");
		byte[] gz = {0x1f, (byte) 0x8b, 8, 0, 42};
		byte[] css = "p{}".getBytes(StandardCharsets.US_ASCII);
		byte[] junk = {9, 9};
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db.getPath())) {
			try (Statement st = conn.createStatement()) {
				st.execute("create table cfurl_cache_response (entry_ID INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " version INTEGER, hash_value INTEGER, storage_policy INTEGER, request_key TEXT UNIQUE,"
						+ " time_stamp NOT NULL DEFAULT CURRENT_TIMESTAMP)");
				st.execute("create table cfurl_cache_blob_data (entry_ID INTEGER PRIMARY KEY, response_object BLOB,"
						+ " request_object BLOB, receiver_data BLOB, proto_props BLOB, user_info BLOB)");
			}
			insert(conn, "http://example.com/a.html", plist("http://example.com/a.html",
					"text/html; charset=UTF-8", "1024", "gzip", "Apache", "Tue, 01 Dec 2009 10:00:00 GMT"), gz);
			insert(conn, "http://example.com/bad", "this is not XML <plist", junk);
			insert(conn, "http://example.com/s.css", plist("http://example.com/s.css",
					"text/css;charset=ISO-8859-1", "3", "identity", "nginx", "Wed, 02 Dec 2009 11:30:15 GMT"), css);
		}

		Collector c = Collector.run(new SafariCacheScanner(0, db.getPath()));
		assertEquals(1, c.completions.get());
		assertTrue(c.success);
		assertEquals(3, c.entries.size());
		CacheEntryBuilder a = find(c, "http://example.com/a.html");
		CacheEntryBuilder bad = find(c, null);
		CacheEntryBuilder s = find(c, "http://example.com/s.css");

		assertTrue(a instanceof CacheResponseImpl);
		assertEquals("text/html", a.getMimeType());
		assertEquals(1024, a.getContentLength());
		assertEquals("gzip", a.getEncoding());
		assertEquals("Apache", a.getServer());
		assertEquals(new Date(1259661600000L), a.getAccessDate());
		assertArrayEquals(gz, body(a));

		assertTrue(s instanceof CacheResponseImpl);
		assertEquals("text/css", s.getMimeType());
		assertEquals(3, s.getContentLength());
		assertEquals("identity", s.getEncoding());
		assertEquals("nginx", s.getServer());
		assertEquals(new Date(1259661600000L + 86400000L + 5415000L), s.getAccessDate());
		assertArrayEquals(css, body(s));

		// the unparsable plist gives no header values, but its row is still reported with its data
		assertTrue(bad instanceof CacheResponseImpl);
		assertNull(bad.getMimeType());
		assertNull(bad.getAccessDate());
		assertArrayEquals(junk, body(bad));
	}

	@Test
	public void httpDatesParseUnderAnyDefaultLocale() throws Exception {
		Locale saved = Locale.getDefault();
		try (URLClassLoader loader = CacheFindersTest.freshLoader()) {
			Locale.setDefault(Locale.GERMANY);
			Object response = loader.loadClass(CacheResponse.class.getName())
					.getConstructor(int.class, String.class).newInstance(0, "l");
			response.getClass().getMethod("parsePropertyList", String.class).invoke(response, plist("http://example.com/a",
					"text/html", "1", "gzip", "Apache", "Tue, 01 Dec 2009 10:00:00 GMT"));
			Object entry = response.getClass().getMethod("getResponse").invoke(response);
			assertEquals(new Date(1259661600000L), entry.getClass().getMethod("getAccessDate").invoke(entry));
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	public void readsTypedStreamFilesAndPassesOverOthers() throws Exception {
		File dir = tmp.newFolder("cache");
		File ts = new File(dir, "1A2B3C.cache");
		String url = "http://example.com/hello.txt";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {4, 11});
		out.write(ascii("streamtyped\u0081\u00e8\u0084\u0001@\u0084\u0084\u0084"));
		field(out, "NSString", url);
		field(out, "Content-Type", "text/plain");
		field(out, "Content-Length", "5");
		out.write(ascii("NSData\u0000\u0084\u0084[5c]hello"));
		Files.write(ts.toPath(), out.toByteArray());
		Files.write(new File(dir, "notes.txt").toPath(), ascii("just some plain text, not an archive"));

		Collector c = Collector.run(new SafariCacheScanner(0, dir.getPath()));
		assertEquals(1, c.completions.get());
		assertTrue(c.success);
		assertEquals(1, c.entries.size());
		assertTypedStream(c.entries.get(0), ts, url);

		// a single file given instead of a folder
		c = Collector.run(new SafariCacheScanner(0, ts.getPath()));
		assertEquals(1, c.entries.size());
		assertTypedStream(c.entries.get(0), ts, url);
	}

	private static void assertTypedStream(CacheEntry entry, File ts, String url) throws Exception {
		assertTrue(entry instanceof TypedStreamEntry);
		TypedStreamEntry e = (TypedStreamEntry) entry;
		assertEquals(url, e.getUrl());
		assertEquals("text/plain", e.getMimeType());
		assertEquals(5, e.getContentLength());
		assertEquals(ts.getName(), e.getFileName());
		assertArrayEquals(ascii("hello"), body(e));
	}

	private static void field(ByteArrayOutputStream out, String name, String value) throws Exception {
		out.write(ascii(name + "\u0001\u0094\u0084\u0001+"));
		out.write(value.length());
		out.write(ascii(value));
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static void insert(Connection conn, String key, String response, byte[] data) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement("insert into cfurl_cache_response"
				+ " (version, hash_value, storage_policy, request_key, time_stamp) values (0, ?, 0, ?, ?)")) {
			ps.setLong(1, key.hashCode());
			ps.setString(2, key);
			ps.setString(3, "2009-12-01 10:00:01");
			ps.executeUpdate();
		}
		try (PreparedStatement ps = conn.prepareStatement("insert into cfurl_cache_blob_data"
				+ " (entry_ID, response_object, request_object, receiver_data, proto_props, user_info)"
				+ " values (last_insert_rowid(), ?, null, ?, null, null)")) {
			ps.setString(1, response);
			ps.setBytes(2, data);
			ps.executeUpdate();
		}
	}

	private static String plist(String url, String type, String length, String encoding, String server, String date) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\"><dict><key>Version</key><string>1</string><key>Array</key><array>"
				+ "<dict><key>_CFURLString</key><string>" + url + "</string><key>_CFURLStringType</key><integer>15</integer></dict>"
				+ "<dict><key>Content-Type</key><string>" + type + "</string>"
				+ "<key>Content-Length</key><string>" + length + "</string>"
				+ "<key>Content-Encoding</key><string>" + encoding + "</string>"
				+ "<key>Server</key><string>" + server + "</string>"
				+ "<key>Date</key><string>" + date + "</string></dict>"
				+ "</array></dict></plist>";
	}

	private static CacheEntryBuilder find(Collector c, String url) {
		for (CacheEntry entry : c.entries) {
			CacheEntryBuilder e = (CacheEntryBuilder) entry;
			if (url == null ? e.getUrl() == null : url.equals(e.getUrl())) return e;
		}
		throw new AssertionError("no entry for " + url + " in " + c.entries);
	}

	private static byte[] body(CacheEntryBuilder e) throws Exception {
		try (InputStream in = e.getInputStream()) {
			byte[] b = in.readAllBytes();
			assertEquals(b.length, e.getDataSize());
			return b;
		}
	}
}
