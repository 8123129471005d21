/*
 * Builds a small index.dat in a temporary folder and checks what ValvoVelScanner reports from it.
 * writeIndexDat lays out the header, one HASH block whose slots point at URL records, the records
 * and their cached files. One test reads two records back field by field; the other enlarges the
 * HASH block past the file's end and expects no entries but one completion.
 */
package app.valvovel;

import app.browser.Collector;
import app.record.CacheEntry;
import app.record.CacheEntryBuilder;
import app.record.ie.ValvoVelEntryBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ValvoVelScannerTest {

	private static final int HASH_TABLE = 0x100;
	private static final int RECORD_SIZE = 0x100;
	private static final String FOLDER = "ABCDEFGH";
	static final long ACCESS_MILLIS = 1262304000000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes a version 5.2 index.dat with one HASH table and a URL record per name, and each
	 * record's cached file in the folder the file names at 0x50.
	 */
	public static File writeIndexDat(File dir, String... names) throws IOException {
		// The buffer holds everything before HASH_TABLE, one block of hash slots and RECORD_SIZE
		// bytes per name, with the records placed right after the hash block.
		ByteBuffer bb = ByteBuffer.allocate(HASH_TABLE + CacheFile.BLOCK_SIZE + names.length * RECORD_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		bb.put("Client UrlCache MMF Ver 5.2".getBytes(StandardCharsets.US_ASCII));
		bb.putInt(CacheFile.FIRST_BLOCK_OFFSET, HASH_TABLE);
		put(bb, CacheFile.INDEX_TABLE_OFFSET, FOLDER);
		put(bb, HASH_TABLE, "HASH");
		// Word 4 of the HASH block is its length in blocks, like record + 4 for a URL record; the
		// second test sets it to 100 to push the table past the file's end.
		bb.putInt(HASH_TABLE + 4, 1);
		// Each 8-byte slot after the 16-byte table header first gets the same filler pair; the
		// loop below overwrites one slot per name, and the test expects entries only for those.
		for (int slot = HASH_TABLE + 16; slot < HASH_TABLE + CacheFile.BLOCK_SIZE; slot += 8) {
			bb.putInt(slot, 3).putInt(slot + 4, 0x0BADF00D);
		}
		new File(dir, FOLDER).mkdirs();
		for (int i = 0; i < names.length; i++) {
			int record = HASH_TABLE + CacheFile.BLOCK_SIZE + i * RECORD_SIZE;
			// Slot i holds a hash word and then the record's offset; for example, name 1's record
			// sits at HASH_TABLE + BLOCK_SIZE + 0x100.
			bb.putInt(HASH_TABLE + 16 + i * 8, 0x1000 + i * 0x100).putInt(HASH_TABLE + 20 + i * 8, record);
			put(bb, record, "URL ");
			bb.putInt(record + 4, RECORD_SIZE / CacheFile.BLOCK_SIZE);
			// Stores the access time as 100-nanosecond ticks plus a fixed offset, which the
			// scanner has to undo for getAccessDate to equal new Date(ACCESS_MILLIS).
			bb.putLong(record + 0x10, ACCESS_MILLIS * 10000 + 116444736000000000L);
			// These words hold the offsets, within the record, of the URL, the file name and the
			// header block, which are written at 0x60, 0x90 and 0xa0.
			bb.putInt(record + 0x34, 0x60).putInt(record + 0x3c, 0x90).putInt(record + 0x44, 0xa0);
			put(bb, record + 0x60, "http://example.com/" + names[i]);
			put(bb, record + 0x90, names[i]);
			put(bb, record + 0xa0, "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\n~U:alice\r\n");
			Files.write(new File(dir, FOLDER + "/" + names[i]).toPath(), ("body of " + names[i]).getBytes());
		}
		File index = new File(dir, "index.dat");
		Files.write(index.toPath(), bb.array());
		return index;
	}

	private static void put(ByteBuffer bb, int offset, String s) {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < b.length; i++) bb.put(offset + i, b[i]);
	}

	@Test
	public void reportsOneEntryPerUrlRecord() throws Exception {
		File dir = tmp.getRoot();
		// the 0xDE byte of the first name starts no DE AD BE EF marker
		File index = writeIndexDat(dir, "\u00dea.txt", "b.txt");

		Collector c = Collector.run(new ValvoVelScanner(0, index.getPath()));

		assertEquals(2, c.entries.size());
		assertEquals(1, c.completions.get());
		assertTrue(c.success);
		for (int i = 0; i < 2; i++) {
			String name = i == 0 ? "\u00dea.txt" : "b.txt";
			CacheEntryBuilder e = (CacheEntryBuilder) c.entries.get(i);
			assertTrue(e instanceof ValvoVelEntryBuilder);
			assertEquals("http://example.com/" + name, e.getUrl());
			assertEquals("200 OK", e.getStatus());
			assertEquals("text/plain", e.getMimeType());
			assertEquals("alice", e.getUserName());
			assertEquals(new Date(ACCESS_MILLIS), e.getAccessDate());
			assertEquals(name, e.getFileName());
			assertEquals(dir.getPath(), e.getLocation());
			byte[] body = ("body of " + name).getBytes();
			assertEquals(body.length, e.getDataSize());
			assertArrayEquals(body, e.getInputStream().readAllBytes());
		}
	}

	@Test(timeout = 10000)
	public void hashTablePastTheEndOfTheFileEndsTheWalk() throws Exception {
		File index = writeIndexDat(tmp.getRoot(), "a.txt");
		ByteBuffer bb = ByteBuffer.wrap(Files.readAllBytes(index.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(HASH_TABLE + 4, 100);
		Files.write(index.toPath(), bb.array());

		Collector c = Collector.run(new ValvoVelScanner(0, index.getPath()));

		assertEquals(0, c.entries.size());
		assertEquals(1, c.completions.get());
	}
}
