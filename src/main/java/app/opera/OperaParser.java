/*
 * Opera parser whose run only re-registers for stop and pause events and clears the pause state.
 */
package app.opera;

import app.browser.AbstractParser;

public class OperaParser extends AbstractParser {

	public OperaParser(int limit)
	{
		super(limit);
	}
	
	@Override
	public String getBrowserName() {
		return "Opera";
	}

	public void run() {
		resetState();
	}

}
