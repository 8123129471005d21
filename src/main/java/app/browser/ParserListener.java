/*
 * Callbacks from a parser: onItem per result, onComplete when parsing ends.
 */
package app.browser;

public interface ParserListener <T> {
	public void onItem(T it);
	public void onComplete(boolean success);
}
