package app.record;

/**
 * The type of everything a parser reports.
 */
public interface CacheEntry {
}
