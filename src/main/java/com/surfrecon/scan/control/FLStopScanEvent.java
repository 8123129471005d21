package com.surfrecon.scan.control;

import com.surfrecon.event.Event;

/**
 * Stops a running scan.
 */
public class FLStopScanEvent implements Event {
}
