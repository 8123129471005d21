package com.surfrecon.event;

/**
 * The type of every event handed on by the EventManager.
 */
public interface Event {
}
