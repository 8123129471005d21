/*
 * Receives each event fired under a name it was added to.
 */
package com.surfrecon.event;

public interface EventListener {
	public void processEvent(Event ev);
}
