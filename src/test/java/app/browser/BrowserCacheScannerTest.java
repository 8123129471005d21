package app.browser;

import app.record.CacheEntry;
import app.valvovel.ValvoVelScanner;
import app.valvovel.ValvoVelScannerTest;
import browser.cache.safari.SafariCacheScanner;
import storage.index.FirefoxParser;

import com.surfrecon.event.EventManager;
import com.surfrecon.scan.PauseScanEvent;
import com.surfrecon.scan.control.FLStopScanEvent;

import java.util.Arrays;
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
				EventManager.getInstance().fireEvent(new PauseScanEvent(true));
			}
		};
		ValvoVelScanner parser = new ValvoVelScanner(0, index);
		parser.addListener(c);
		new Thread(parser).start();

		waitFor(() -> c.entries.size() == 1);
		Thread.sleep(300);
		assertEquals(1, c.entries.size());
		EventManager.getInstance().fireEvent(new PauseScanEvent(false));
		waitFor(() -> c.entries.size() == 2);
		Thread.sleep(300);
		assertEquals(2, c.entries.size());

		EventManager.getInstance().fireEvent(new FLStopScanEvent());
		c.awaitDone();
		Thread.sleep(300);
		assertEquals(2, c.entries.size());
		assertEquals(1, c.completions.get());
	}
}
