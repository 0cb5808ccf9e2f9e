/*
 * Exposes diagnostic and control operations on the running engine as a JMX bean. register() wraps
 * a new instance in a StandardMBean limited to EngineControlApi and registers it on the platform
 * MBean server. Each operation reads or changes process-wide singletons: EventController for event
 * reporting and counts, ContrastEngine for stopping, restarting and scanning loaded classes, and
 * ApplicationManager for the application list. Application details are returned as JSON built from
 * AppInfo snapshots.
 */
package com.telrenix.contrast.runtime.agent.control;

import com.telrenix.contrast.runtime.ApplicationManager;
import com.telrenix.contrast.runtime.ClassOrphanage;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.HttpManager;
import com.telrenix.contrast.runtime.agent.CodeSourceRegistry;
import com.telrenix.contrast.runtime.agent.ContrastEngine;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.apps.profiling.ProfiledApplication;
import com.telrenix.contrast.runtime.agent.apps.profiling.library.LibraryInfo;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;
import com.telrenix.contrast.runtime.util.ConsoleLog;
import com.telrenix.contrast.runtime.util.Counters;
import com.telrenix.contrast.runtime.util.ObjectShare;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * Diagnostic and control operations on the running Contrast engine, exposed
 * through {@link EngineControlApi}.
 * <p>
 * Messages from these methods go through ConsoleLog.
 */
public class EngineControl implements EngineControlApi {

	/** The name JMX clients find the control under. */
	public static final String OBJECT_NAME = "com.telrenix.contrast:type=EngineControl";

	/**
	 * Registers the control on the platform MBean server, where JMX clients (a local connector,
	 * or the JVM's own com.sun.management.jmxremote settings) reach it. restart() runs start()
	 * again, so an existing registration is kept.
	 */
	public static void register() throws JMException {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName(OBJECT_NAME);
		// registerMBean throws InstanceAlreadyExistsException when the name is taken, so this
		// check is what lets a second start() call succeed.
		if (!server.isRegistered(name)) {
			// Passing the interface class means JMX clients see only EngineControlApi methods, so
			// setLabel cannot be called through the bean.
			server.registerMBean(new StandardMBean(new EngineControl(), EngineControlApi.class), name);
		}
	}
	
	String label;
	
	public void enableEvents() {
		EventController.setEnabled(true);
	}
	
	public void disableEvents() {
		EventController.setEnabled(false);
	}

	public void acknowledge(String label) {
		// intentionally does nothing
	}

	public boolean hasLoadedClass(String className) {
		
		// Scans every class the Instrumentation reports as loaded, in any class loader, comparing
		// binary names such as "java.util.Map$Entry"; each call walks the full array.
		Class<?> clazzes[] = ContrastEngine.instance().getInst().getAllLoadedClasses();

		for (Class<?> clazz : clazzes) {
			if (clazz.getName().equals(className)) {
				return true;
			}
		}
		
		return false;		
	}

	public boolean hasLoadedMethod(String clazz, String method, String paramTypes[]) {

		Class<?>[] loadedClasses = ContrastEngine.instance().getInst().getAllLoadedClasses();

		// Several loaders can each hold a class with the same name, so a name match whose method
		// check fails does not end the loop; the result is true if any of them has the method.
		for (Class<?> loadedClass : loadedClasses)
			if (loadedClass.getName().equals(clazz))
				if (ReflectionUtil.hasMethod(loadedClass, method, paramTypes))
					return true;

		return false;
	}

	public byte[] getClassBytes(String className) {
		// Always returns null.
		return null; 
	}

	public void stopEngine() {
		ContrastEngine engine = ContrastEngine.instance();

		// disable event reporting
		EventController.setEnabled(false);

		// A failed stop is logged and its stack trace printed rather than rethrown, so the JMX
		// caller returns normally; event reporting stays off either way.
		try {
			ConsoleLog.logInfo("Stopping the Contrast Engine...");
			engine.stop();
			ConsoleLog.logInfo("Successfully stopped Contrast Engine.");
		} catch (Exception e) {
			ConsoleLog.logError("Failed to stop() Contrast Engine");
			e.printStackTrace();
		}
	}

	public void restartEngine() {
		ContrastEngine engine = ContrastEngine.instance();

		// enable event reporting
		EventController.setEnabled(true);

		// Events are switched on before the restart is tried, so they stay on even when restart
		// throws.
		try {
			ConsoleLog.logInfo("Restarting the Contrast Engine...");
			engine.restart();
			ConsoleLog.logInfo("Successfully restarted Contrast Engine");
		} catch (Exception e) {
			ConsoleLog.logError("Failed to start() Contrast Engine");
			e.printStackTrace();
		}
	}

	public String getStatus() {
		
		return Contrast.getStatus();
	}

	// not part of interface...
	public void setLabel(String label) {
		this.label = label;
	}

	public int getEventCount() {
		return EventController.getSize();
	}

	public int getTrackedCount() {
		return CodeSourceRegistry.countHierarchyEntries();
	}

	public int getProcessedCount() {
		return Counters.processedCount();
	}

	@Override
	public int getResponseFindingCount() {
		// Size of the response finding cache at the moment of the call.
		return HttpManager.get().getResponseFindingCache().size();
	}

	@Override
	public String[] getApplicationNames() {
		Set<Application> applications = ApplicationManager.get().getApplications();
		List<String> names = new ArrayList<>();
		for (Application app : applications) {
			names.add(app.getDisplayName());
		}
		// The result has one name per application, in the Set's iteration order; with no
		// applications it is an empty array.
		return names.toArray(ObjectShare.EMPTY_STRING_ARRAY);
	}
	
	@Override
	public String getApplicationJson(String appName) {
		Set<Application> applications = ApplicationManager.get().getApplications();
		for (Application app : applications) {
			// The first application whose display name or path equals appName wins; appName must
			// not be null, since equals is called on it. If nothing matches, the method returns
			// null.
			if (appName.equals(app.getDisplayName()) || appName.equals(app.getPath())) {
				return ObjectShare.GSON.toJson(new AppInfo(app));
			}
		}
		return null;
	}
	
	/**
	 * Holds a copy of an application's values taken at construction, serialized by Gson through
	 * its private fields.
	 */
	public class AppInfo {
		private String path;
		private String displayName;
		private int accessibleViews;
		private int totalViews;
		private Collection<LibraryInfo> views;
		private String classloaderId;
		private String language;
		private long lastActivityTime;
		private long lastChangeTime;
		private String resolvedPath;
		private Set<String> technologies;
		
		public AppInfo(Application app) {
			// Library data exists only for ProfiledApplication; for other applications views stays
			// null, and Gson leaves null fields out by default.
			views = app instanceof ProfiledApplication ? ((ProfiledApplication)app).getLibraries().values() : null;
			displayName = app.getDisplayName();
			path = app.getPath();
			classloaderId = app.getClassloaderId();
			accessibleViews = app.getAccessibleViews();
			// getLanguage() must not return null here, or toString throws.
			language = app.getLanguage().toString();
			lastActivityTime = app.getLastActivityReportedTime();
			lastChangeTime = app.getLastChangeOccurred();
			resolvedPath = app.getResolvedPath();
			technologies = app.getTechnologies();
			totalViews = app.getTotalViews();
		}

		public Collection<LibraryInfo> getViews() {
			return views;
		}

		public void setViews(List<LibraryInfo> views) {
			this.views = views;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public int getAccessibleViews() {
			return accessibleViews;
		}

		public String getClassloaderId() {
			return classloaderId;
		}

		public long getLastChangeTime() {
			return lastChangeTime;
		}

		public String getLanguage() {
			return language;
		}

		public long getLastActivityTime() {
			return lastActivityTime;
		}

		public String getDisplayName() {
			return displayName;
		}

		public Set<String> getTechnologies() {
			return technologies;
		}

		public String getResolvedPath() {
			return resolvedPath;
		}

		public int getTotalViews() {
			return totalViews;
		}
	}

	public int getRuntimeCount() {
		return ClassOrphanage.getInstance().orphanCount();
	}
}
