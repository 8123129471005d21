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

	private final Map<String, List<EventListener>> listeners =
		new ConcurrentHashMap<String, List<EventListener>>();

	public static EventManager getInstance() {
		return instance;
	}

	public void addListener(String eventName, EventListener l) {
		listeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<EventListener>()).add(l);
	}

	/**
	 * Runs each listener of the event's name on the caller's thread, in the order they were added.
	 */
	public void fireEvent(Event ev) {
		List<EventListener> named = listeners.get(ev.getClass().getSimpleName());
		if( named != null ){
			for( EventListener l : named ){
				l.processEvent(ev);
			}
		}
	}
}
