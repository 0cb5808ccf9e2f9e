/*
 * Holds mutable request and response counts with a millisecond last-update time.
 */
package com.telrenix.contrast.runtime.agent.httphooks;

public class CaptureCounters {

	public int requestCount;
	
	public int responseCount;
	
	public long lastUpdatedMillis;
	
}
