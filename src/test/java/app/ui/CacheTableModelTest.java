/*
 * Checks how CacheTableModel turns records into rows: column 0 names the browser from the record's
 * class, with "Unknown" for a plain CacheEntryBuilder, and the other columns show the entry's
 * fields in a fixed order. getRecord returns the record behind a row and null for an index outside
 * the rows.
 */
package app.ui;

import app.record.CacheEntryBuilder;
import app.record.firefox.FirefoxCacheEntry;
import app.record.ie.ValvoVelEntryBuilder;
import app.record.safari.CacheResponseImpl;
import app.record.safari.TypedStreamEntry;

import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CacheTableModelTest {

	@Test
	public void browserColumnNamesEachEntryType() {
		CacheTableModel model = new CacheTableModel();
		model.addRecord(new TypedStreamEntry(0, "l"));
		model.addRecord(new CacheResponseImpl(0, "l"));
		model.addRecord(new ValvoVelEntryBuilder(0, "l"));
		model.addRecord(new FirefoxCacheEntry(0, "l"));
		model.addRecord(new CacheEntryBuilder(0, "l"));
		// Rows keep insertion order, so row i holds the i-th added record.
		String[] expected = {"Safari 2.0", "Safari 3.0", "Internet Explorer", "Firefox", "Unknown"};
		for (int row = 0; row < expected.length; row++) {
			assertEquals(expected[row], model.getValueAt(row, 0));
		}
	}

	@Test
	public void otherColumnsShowTheEntryFields() {
		CacheEntryBuilder entry = new CacheEntryBuilder(0, "/cache");
		entry.setHeaders("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n"
				+ "Content-Length: 5\r\nContent-Encoding: gzip\r\n~U:alice\r\n");
		entry.setUrl("http://x/page.html");
		entry.setHash(0xabc);
		entry.setLastAccess(1000000L);
		entry.setData(new byte[3]);
		entry.setFilePath("/cache/dir/page.html");
		CacheTableModel model = new CacheTableModel();
		model.addRecord(entry);
		// The hash 0xabc shows as the hex text "abc" and the content length as a Long, while the
		// data size of the three-byte array stays an int.
		Object[] expected = {"page.html", "abc", "200 OK", "text/html", "alice", new Date(1000000L),
				"http://x/page.html", "gzip", "/cache", 5L, 3};
		for (int col = 1; col < model.getColumnCount(); col++) {
			assertEquals(model.getColumnName(col), expected[col - 1], model.getValueAt(0, col));
		}
		assertEquals(entry, model.getRecord(0));
		assertNull(model.getRecord(-1));
		assertNull(model.getRecord(1));
	}
}
