/*
 * Operations the JMX bean publishes: event toggling, engine stop and restart, lookups for loaded
 * classes and methods, runtime counters, and application listing. register() hands this interface
 * to StandardMBean, which limits managed operations to these methods.
 */
package com.telrenix.contrast.runtime.agent.control;

public interface EngineControlApi {
	
	public void enableEvents(); // enable event reporting
	public void disableEvents(); // disable ...
	
	public void restartEngine();
	public void stopEngine();
	
	public void acknowledge(String label);

	public byte[] getClassBytes(String clazz); // not operational
	
	public boolean hasLoadedClass(String clazz);
	public boolean hasLoadedMethod(String clazz, String method, String paramTypes[]);
	
	public String getStatus();
	public int getEventCount();
	public int getResponseFindingCount();
	public int getTrackedCount();
	public int getRuntimeCount();
	public int getProcessedCount();
	
	public String[] getApplicationNames();
	public String getApplicationJson(String appName);
}
