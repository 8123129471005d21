package app.record.ie;

import app.record.CacheEntryBuilder;

/**
 * An entry read from a Internet Explorer index.dat.
 */
public class ValvoVelEntryBuilder extends CacheEntryBuilder {

	/**
	 * Adds nothing to CacheEntryBuilder. limit is passed on and not kept.
	 */
	public ValvoVelEntryBuilder(int limit, String location) {
		super(limit, location);
	}
}
