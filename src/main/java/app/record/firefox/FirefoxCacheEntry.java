package app.record.firefox;

import app.record.CacheEntryBuilder;

/**
 * An entry read from a Firefox cache folder.
 */
public class FirefoxCacheEntry extends CacheEntryBuilder {

	/**
	 * limit is passed on and not kept. location is the cache folder.
	 */
	public FirefoxCacheEntry(int limit, String location) {
		super(limit, location);
	}
}
