package app.record.safari;

import app.record.CacheEntryBuilder;

/**
 * An entry read from a Safari Cache.db.
 */
public class CacheResponseImpl extends CacheEntryBuilder {

	/**
	 * Adds nothing to CacheEntryBuilder. limit is passed on and not kept.
	 */
	public CacheResponseImpl(int limit, String location) {
		super(limit, location);
	}
}
