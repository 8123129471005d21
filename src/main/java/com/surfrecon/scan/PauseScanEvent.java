package com.surfrecon.scan;

import com.surfrecon.event.Event;

/**
 * Pauses a running scan when paused is true and resumes it when false.
 */
public class PauseScanEvent implements Event {

	private final boolean paused;

	/**
	 * Listeners are found by this class's simple name, so renaming the class cuts them off.
	 */
	public PauseScanEvent(boolean paused) {
		this.paused = paused;
	}

	public boolean isPaused() {
		return paused;
	}
}
