import app.browser.BrowserCacheScanner;
import app.browser.BrowserParser;
import app.browser.ParserListener;
import app.record.CacheEntry;

import java.util.concurrent.CountDownLatch;

/**
 * Does the part of a program that runs scans: with no argument it scans every location that the
 * finders know, with a path it runs the parser that fits that path.
 */
public class ScanExample {

	public static void main(String[] args) throws InterruptedException {
		// Counted down once by onComplete. Main waits on it, so the program ends only after the
		// listener has heard that the scan completed.
		final CountDownLatch done = new CountDownLatch(1);
		ParserListener<CacheEntry> listener = new ParserListener<CacheEntry>() {
			public void onItem(CacheEntry it) {
				System.out.println(it);
			}

			public void onComplete(boolean success) {
				System.out.println("Complete: " + success);
				done.countDown();
			}
		};

		BrowserCacheScanner scanner = BrowserCacheScanner.getInstance();
		if (args.length == 0) {
			scanner.scan(() -> System.out.println("Monitor stopped"), listener);
		} else {
			BrowserParser<CacheEntry> parser = scanner.createParser(args[0]);
			if (parser == null) {
				System.out.println("No parser fits " + args[0]);
				// No listener was added here, so returning skips the await, which would otherwise
				// never end.
				return;
			}
			parser.addListener(listener);
			parser.run();
		}
		done.await();
	}
}
