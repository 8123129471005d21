/*
 * Collects what a BrowserParser reports: onItem keeps each entry in a thread-safe list, and
 * onComplete stores the success flag, counts the call and releases a one-shot latch. run registers
 * a fresh Collector and runs the parser on the calling thread.
 */
package app.browser;

import app.record.CacheEntry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertTrue;

/**
 * Test listener that keeps every entry and counts the completions.
 */
public class Collector implements ParserListener<CacheEntry> {
	public final List<CacheEntry> entries = new CopyOnWriteArrayList<CacheEntry>();
	public final AtomicInteger completions = new AtomicInteger();
	public volatile boolean success;
	private final CountDownLatch done = new CountDownLatch(1);

	public void onItem(CacheEntry it) {
		entries.add(it);
	}

	public void onComplete(boolean success) {
		this.success = success;
		completions.incrementAndGet();
		done.countDown();
	}

	public void awaitDone() throws InterruptedException {
		// Fails the test if onComplete has not run within ten seconds.
		assertTrue("no onComplete", done.await(10, TimeUnit.SECONDS));
	}

	/**
	 * Runs the parser on this thread and returns what it reported.
	 */
	public static Collector run(BrowserParser<CacheEntry> parser) {
		Collector c = new Collector();
		parser.addListener(c);
		parser.run();
		return c;
	}
}
