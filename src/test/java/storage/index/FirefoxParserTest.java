/*
 * Writes a small disk cache into a temporary folder and checks what FirefoxParser reports from it.
 * writeMap and entry lay out the map and metadata bytes, and writeAt places them at file offsets.
 * The tests cover entries stored in block files and in separate files, an unknown major version,
 * and metadata beyond a block file's end.
 */
package storage.index;

import app.browser.Collector;
import app.record.CacheDataErrorRecord;
import app.record.CacheVersionErrorRecord;
import app.record.firefox.FirefoxCacheEntry;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FirefoxParserTest {

	private static final int INITED = 0x80000000;
	/**
	 * A location's bits from 28 up pick its file: 1 and 2 name _CACHE_001_ and _CACHE_002_, and in
	 * _CACHE_001_ the low bits count 256-byte blocks after the first PAGE_SIZE bytes. A 0 names a
	 * separate file built from the hash, d or m, and the low bits in hex, as in 00033333dA1.
	 */
	private static final int BLOCK_FILE_1 = INITED | 1 << 28;
	private static final int BLOCK_FILE_2 = INITED | 2 << 28;
	private static final long FETCHED_SECONDS = 1262304000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes _CACHE_MAP_ with a record for each (hash, data location, meta location) triplet.
	 */
	private void writeMap(int major, int... records) throws IOException {
		// The header holds the major and minor version as shorts, three zero words and the record
		// count; a version error reports them as major.minor, for example 2.11.
		ByteBuffer bb = ByteBuffer.allocate(FileHeader.getHeaderSize() + records.length / 3 * BlockHeader.ENTRY_SIZE);
		bb.putShort((short) major).putShort((short) 11).putInt(0).putInt(0).putInt(0).putInt(records.length / 3);
		bb.position(FileHeader.getHeaderSize());
		for (int word : records) {
			bb.putInt(word);
			// True right after each record's hash word, so every record is laid out as hash, rank,
			// data location, meta location.
			if (bb.position() % BlockHeader.ENTRY_SIZE == FileHeader.getHeaderSize() % BlockHeader.ENTRY_SIZE + 4) bb.putInt(0); // eviction rank
		}
		writeAt("_CACHE_MAP_", 0, bb.array());
	}

	/**
	 * A disk cache entry in one 256-byte block: nine words, the key and the name and value strings.
	 */
	private static byte[] entry(String url, String mime, int dataSize) {
		byte[] key = ("HTTP:" + url + "\0").getBytes(StandardCharsets.ISO_8859_1);
		byte[] meta = ("request-method\0GET\0response-head\0HTTP/1.1 200 OK\r\nContent-Type: " + mime + "\r\n\0")
				.getBytes(StandardCharsets.ISO_8859_1);
		ByteBuffer bb = ByteBuffer.allocate(256);
		// Words are big-endian; the fourth is the fetch time in seconds, read back as an access
		// date of FETCHED_SECONDS * 1000, and the last three give the data size, key length and
		// metadata length, with lengths counting the trailing NUL.
		bb.putInt(0x00010008).putInt(0).putInt(1).putInt((int) FETCHED_SECONDS).putInt(0).putInt(0);
		bb.putInt(dataSize).putInt(key.length).putInt(meta.length).put(key).put(meta);
		return bb.array();
	}

	private void writeAt(String name, long offset, byte[] bytes) throws IOException {
		try (RandomAccessFile f = new RandomAccessFile(new File(tmp.getRoot(), name), "rw")) {
			f.seek(offset);
			f.write(bytes);
		}
	}

	@Test
	public void readsEntriesFromBlockFilesAndSeparateFiles() throws Exception {
		// Four records: data in _CACHE_002_ with metadata in block 0 of _CACHE_001_; an all-zero
		// record that yields nothing; data in 02222222d01 with metadata in block 1; and both parts
		// in separate files.
		writeMap(1, 0x11111111, BLOCK_FILE_2, BLOCK_FILE_1, 0, 0, 0, 0x2222222, INITED | 1, BLOCK_FILE_1 | 1,
				0x33333, INITED | 0xA1, INITED | 0xA1);
		writeAt("_CACHE_001_", PageLimits.PAGE_SIZE, entry("http://example.com/a", "text/html; charset=utf-8", 5));
		writeAt("_CACHE_001_", PageLimits.PAGE_SIZE + 256, entry("http://example.com/b.png", "image/png", 3));
		writeAt("_CACHE_002_", PageLimits.PAGE_SIZE, "hello".getBytes());
		writeAt("02222222d01", 0, "png".getBytes());
		writeAt("00033333mA1", 0, entry("http://example.com/c.txt", "text/plain", 3));
		writeAt("00033333dA1", 0, "txt".getBytes());

		Collector c = Collector.run(new FirefoxParser(0, tmp.getRoot().getPath()));

		assertEquals(3, c.entries.size());
		assertEquals(1, c.completions.get());
		assertTrue(c.success);
		FirefoxCacheEntry a = (FirefoxCacheEntry) c.entries.get(0);
		FirefoxCacheEntry b = (FirefoxCacheEntry) c.entries.get(1);
		assertEquals("http://example.com/a", a.getUrl());
		assertEquals("200 OK", a.getStatus());
		assertEquals("text/html", a.getMimeType());
		assertEquals(0x11111111, a.getHash());
		assertEquals(new Date(FETCHED_SECONDS * 1000), a.getAccessDate());
		assertEquals("_CACHE_002_", a.getFileName());
		assertArrayEquals("hello".getBytes(), a.getInputStream().readAllBytes());
		assertEquals("http://example.com/b.png", b.getUrl());
		assertEquals("image/png", b.getMimeType());
		assertEquals("02222222d01", b.getFileName());
		assertEquals(3, b.getDataSize());
		assertArrayEquals("png".getBytes(), b.getInputStream().readAllBytes());
		FirefoxCacheEntry e = (FirefoxCacheEntry) c.entries.get(2);
		assertEquals("http://example.com/c.txt", e.getUrl());
		assertArrayEquals("txt".getBytes(), e.getInputStream().readAllBytes());
	}

	@Test
	public void otherMajorVersionIsAVersionError() throws Exception {
		// Only the major version differs from a readable map, and a single CacheVersionErrorRecord
		// is all that gets reported.
		writeMap(2, 0x11111111, 0, BLOCK_FILE_1);
		writeAt("_CACHE_001_", PageLimits.PAGE_SIZE, entry("http://example.com/a", "text/html", 0));

		Collector c = Collector.run(new FirefoxParser(0, tmp.getRoot().getPath()));

		assertEquals(1, c.entries.size());
		assertTrue(c.entries.get(0) instanceof CacheVersionErrorRecord);
		assertTrue(c.entries.get(0).toString().contains("2.11"));
	}

	@Test
	public void metadataPastTheBlockFileIsADataErrorAndTheWalkGoesOn() throws Exception {
		// Block 5 lies past the one 256-byte entry written after PAGE_SIZE, so the first record
		// gives a CacheDataErrorRecord, while the second, at block 0, is still read.
		writeMap(1, 0x11111111, 0, BLOCK_FILE_1 | 5, 0x33333333, 0, BLOCK_FILE_1);
		writeAt("_CACHE_001_", PageLimits.PAGE_SIZE, entry("http://example.com/c", "text/css", 0));

		Collector c = Collector.run(new FirefoxParser(0, tmp.getRoot().getPath()));

		assertEquals(2, c.entries.size());
		assertTrue(c.entries.get(0) instanceof CacheDataErrorRecord);
		assertEquals("http://example.com/c", ((FirefoxCacheEntry) c.entries.get(1)).getUrl());
		assertEquals(1, c.completions.get());
	}
}
