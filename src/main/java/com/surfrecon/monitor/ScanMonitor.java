package com.surfrecon.monitor;

/**
 * Handed in by the caller of a scan; told when the scan is stopped.
 */
public interface ScanMonitor {
	/**
	 * The scanner tests expect one call for each scan that is stopped.
	 */
	public void stop();
}
