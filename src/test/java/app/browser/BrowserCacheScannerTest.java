/*
 * Tests the scanner singleton: that createParser picks the parser class from a path, that a scan
 * reaches completion, that pause, resume and stop events sent through EventManager steer a running
 * IE parser, and that a ParserRunner runs parsers in turn and writes one report section for each.
 */
package app.browser;

import app.record.CacheEntry;
import app.valvovel.ValvoVelScanner;
import app.valvovel.ValvoVelScannerTest;
import browser.cache.safari.SafariCacheScanner;
import storage.index.FirefoxParser;

import com.surfrecon.event.EventManager;
import com.surfrecon.scan.PauseScanEvent;
import com.surfrecon.scan.control.FLStopScanEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BrowserCacheScannerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void assertParser(Class<?> type, String path) {
		BrowserParser<CacheEntry> parser = BrowserCacheScanner.getInstance().createParser(path);
		// Besides the class, the parser's locations must be exactly the one path given.
		assertTrue(path, type.isInstance(parser));
		assertEquals(Arrays.asList(path), parser.getLocations());
	}

	@Test
	public void createParserFitsThePath() {
		assertParser(FirefoxParser.class, "/mnt/Users/user1/Library/Caches/Firefox/Profiles/x.default/Cache");
		assertParser(SafariCacheScanner.class, "/mnt/Users/user1/Library/Caches/com.apple.Safari/Cache.db");
		assertParser(ValvoVelScanner.class,
				"/mnt/Users/user1/AppData/Local/Microsoft/Windows/Temporary Internet Files/Content.IE5/index.dat");
		assertNull(BrowserCacheScanner.getInstance().createParser("/tmp/notes.txt"));
	}

	@Test
	public void scanWithoutLocationsCompletes() throws Exception {
		Collector c = new Collector();
		BrowserCacheScanner.getInstance().scan(() -> { }, c);
		c.awaitDone();
		assertTrue(c.success);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, then asserts once more so a timeout
		// fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void pauseHoldsTheParserAndStopEndsItOnce() throws Exception {
		String index = ValvoVelScannerTest.writeIndexDat(tmp.getRoot(), "a", "b", "c").getPath();
		Collector c = new Collector() {
			@Override
			public void onItem(CacheEntry it) {
				super.onItem(it);
				// fireEvent runs listeners on the caller's thread, so this pauses the parser right
				// after each entry it reports.
				EventManager.getInstance().fireEvent(new PauseScanEvent(true));
			}
		};
		ValvoVelScanner parser = new ValvoVelScanner(0, index);
		parser.addListener(c);
		new Thread(parser).start();

		waitFor(() -> c.entries.size() == 1);
		// Waiting longer and still finding one entry shows the pause holds.
		Thread.sleep(300);
		assertEquals(1, c.entries.size());
		// a second pause while the parser is held must not strand it
		EventManager.getInstance().fireEvent(new PauseScanEvent(true));
		EventManager.getInstance().fireEvent(new PauseScanEvent(false));
		waitFor(() -> c.entries.size() == 2);
		Thread.sleep(300);
		assertEquals(2, c.entries.size());

		// After stop, one completion and no third entry show the parser ends once.
		EventManager.getInstance().fireEvent(new FLStopScanEvent());
		c.awaitDone();
		Thread.sleep(300);
		assertEquals(2, c.entries.size());
		assertEquals(1, c.completions.get());
	}

	/**
	 * Runs an IE parser on two entries, then a Safari parser on an empty folder, through the runner
	 * of a scan; returns the report's lines.
	 */
	private List<String> runChain(Collector c, AtomicInteger monitorStops) throws Exception {
		BrowserCacheScanner scanner = BrowserCacheScanner.getInstance();
		// A scan is started first so that scanId names this test's report file, as
		// ReportWriterFactory forms it.
		scanner.scan(monitorStops::incrementAndGet, new Collector());
		String index = ValvoVelScannerTest.writeIndexDat(tmp.newFolder(), "a", "b").getPath();
		File report = new File("report-" + scanner.scanId + ".txt");
		try {
			// ParserRunner is an inner class, so it is built on the scanner instance.
			scanner.new ParserRunner(List.of(new ValvoVelScanner(0, index),
					new SafariCacheScanner(0, tmp.newFolder().getPath())), c).start();
			c.awaitDone();
			return Files.readAllLines(report.toPath());
		} finally {
			// The report sits in the working directory, so it is deleted even when the run fails.
			report.delete();
		}
	}

	@Test
	public void scanRunsTheParsersInTurnAndReportsTheirEntries() throws Exception {
		Collector c = new Collector();
		List<String> report = runChain(c, new AtomicInteger());
		assertEquals(2, c.entries.size());
		assertEquals(1, c.completions.get());
		// Four lines: the IE heading, one line each for a and b, and the Safari heading with no
		// entries from its empty folder.
		assertEquals(4, report.size());
		assertEquals("== Internet Explorer ==", report.get(0));
		assertTrue(report.get(2).startsWith("http://example.com/b\ttext/plain\t"));
		assertEquals("== Safari ==", report.get(3));
	}

	@Test
	public void stopEndsTheScanOnce() throws Exception {
		Collector c = new Collector() {
			@Override
			public void onItem(CacheEntry it) {
				super.onItem(it);
				// Stopping after the first entry leaves one entry, one completion, one monitor
				// stop, and a two-line report with no Safari heading.
				EventManager.getInstance().fireEvent(new FLStopScanEvent());
			}
		};
		AtomicInteger monitorStops = new AtomicInteger();
		List<String> report = runChain(c, monitorStops);
		// The sleep gives late entries or completions time to show up before counting.
		Thread.sleep(300);
		assertEquals(1, c.entries.size());
		assertEquals(1, c.completions.get());
		assertEquals(1, monitorStops.get());
		assertEquals(2, report.size());
	}
}
