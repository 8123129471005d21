package app.record;

/**
 * A cache whose format version is not supported.
 */
public class CacheVersionErrorRecord implements CacheEntry {

	private final String location;
	private final String version;

	/**
	 * version is free text. The Firefox parser passes major.minor, e.g. "2.5".
	 */
	public CacheVersionErrorRecord(String location, String version) {
		this.location = location;
		this.version = version;
	}

	@Override
	public String toString() {
		return "Unsupported version " + version + " in " + location;
	}
}
