package app.record;

/**
 * An entry whose data could not be read.
 */
public class CacheDataErrorRecord implements CacheEntry {

	private final String location;
	private final String reason;

	public CacheDataErrorRecord(String location, String reason) {
		this.location = location;
		this.reason = reason;
	}

	@Override
	public String toString() {
		// A null location or reason prints as "null" through string concatenation.
		return "Data error in " + location + ": " + reason;
	}
}
