package com.surfrecon.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands events to the listeners added under the event's simple class name, such as
 * "PauseScanEvent" or "FLStopScanEvent".
 */
public class EventManager {

	private static final EventManager instance = new EventManager();

	/**
	 * Copy-on-write lists let fireEvent iterate while listeners are added or removed, even by a
	 * listener during its own call.
	 */
	private final Map<String, CopyOnWriteArrayList<EventListener>> listeners =
		new ConcurrentHashMap<String, CopyOnWriteArrayList<EventListener>>();

	public static EventManager getInstance() {
		return instance;
	}

	/**
	 * A listener is added once to each event name, however often it asks.
	 */
	public void addListener(String eventName, EventListener l) {
		// computeIfAbsent creates each list atomically. addIfAbsent compares listeners with
		// equals.
		listeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<EventListener>()).addIfAbsent(l);
	}

	public void removeListener(String eventName, EventListener l) {
		List<EventListener> named = listeners.get(eventName);
		if( named != null ){
			// The emptied list stays in the map.
			named.remove(l);
		}
	}

	/**
	 * Runs each listener of the event's name on the caller's thread, in the order they were added.
	 */
	public void fireEvent(Event ev) {
		// Only the exact simple name matches. Subclasses are not delivered, and same-named classes
		// in different packages share listeners.
		List<EventListener> named = listeners.get(ev.getClass().getSimpleName());
		if( named != null ){
			for( EventListener l : named ){
				l.processEvent(ev);
			}
		}
	}
}
