/*
 * Shares one page-size value, 4096, equal to HeaderTable.BLOCK_SIZE.
 */
package storage.index;

public class PageLimits {
    public static final int PAGE_SIZE = 4096;
}
