package com.telrenix.contrast.runtime.agent.plugins.architecture.controller;

import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.ApplicationManager;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.Sensor;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.plugins.architecture.components.ArchitectureComponent;
import com.telrenix.contrast.runtime.agent.plugins.architecture.components.DatabaseComponent;
import com.telrenix.contrast.runtime.agent.plugins.architecture.components.LdapComponent;
import com.telrenix.contrast.runtime.agent.plugins.architecture.components.WebServiceComponent;
import com.telrenix.contrast.runtime.util.ObjectShare;
import com.telrenix.contrast.runtime.util.StringUtil;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static sensor entry points. Each records components in the application's "architecture" set and
 * in its activity, and marks the application dirty only when the set gains a new entry.
 */
@DontObfuscate
public class EventController {

	/**
	 * sensorScope is set directly, not counted. activate resets the depth to 0 and deactivate
	 * forces it to 1, on the calling thread only.
	 */
	public static void activateSensors() {
		sensorScope.set(0);
	}
	
	public static void deactivateSensors() {
		sensorScope.set(1);
	}

	// These are all the places where we need to hook for the architecture plugin. 
	

	@Sensor
	public static void traceURLOpenMethodName(final URL url) {
		
		// need to always load application, to mark queries (no early out)
		Application application = applicationManager.current();
		if (application == null) {
			return;
		}
		
		// Counted before the scope check, so nested calls are still counted while recording is
		// skipped.
		application.getActivity().addQueryMonitored();

		// scope stuff, don't re-trace
		if (tracingScope.inScope() || sensorScope.inScope()) {
			return;
		}
		
		try {
			// Scope is entered before any URL work, so URL calls made while building the component
			// do not re-trace. The finally leaves it even on the early non-http return.
			tracingScope.enterScope();
			
			String protocol = url.getProtocol();
			
			if (!protocol.startsWith("http")) {
				return;
			}
			
			WebServiceComponent wsc = new WebServiceComponent();
			wsc.setUrl(url.toString());
			wsc.setRemoteHost(url.getHost());
			// getPort is -1 when the URL names no port, and it is stored as "-1".
			wsc.setRemotePort(String.valueOf(url.getPort()));
			
			LOG.debug("Sending server discovered HTTP component: {}", wsc.toXml());
			// The set uses ArchitectureComponent equality, so repeated calls to one host and port
			// mark dirty once. The activity still receives every call.
			if (getComponents(application).add(wsc)) {
				application.markDirty();
			}
			
			// add to activity
			application.getActivity().addArchitecture(wsc);
		}
		catch (Throwable t) {
			LOG.error("Error observing web call", t);
		}
		finally {
			tracingScope.leaveScope();
		}
	}
	
	@SuppressWarnings("unchecked") // for set cast
	@Sensor
	public static void traceDatabaseStatement(String sql, Object stmt, Class<?> target, 
			Object[] args, Class<?>[] parameterTypes,
			Object returned, Class<?> methodReturnType) {
		
		// Incremented on every call, even when no application is current.
		com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController.arraysCreated += 1L;
		
		// scope stuff, don't re-trace
		Application application = applicationManager.current();
		if (application == null) {
			return;
		}

		application.getActivity().addQueryMonitored();

		if (tracingScope.inScope() || sensorScope.inScope()) {
			return;
		}
		
		// Check whether database inspection is disabled
		if (EventController.isDbInspectionDisabled()) {
			return;
		}

		DatabaseComponent dbc = new DatabaseComponent();
		try {
			tracingScope.enterScope();
			// Turns off the security plugin during the JDBC metadata calls below. The finally
			// turns it back on before leaving scope, including after the early return.
			com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController.turnOffContrast();
			
			// populate DbData with database info
			Object conn = jdbc(stmt, "Statement", "getConnection");
			Object dmd = jdbc(conn, "Connection", "getMetaData");

			// Use the catalog to determine if we've seen this db before. 
			// If so, we're done already.
			String catalogName = (String) jdbc(conn, "Connection", "getCatalog"); // may be null
			
			// Filtered: Checks to see if we have already captured this database
			// to prevent multiple discoveries.
			// If same catalog...
			Set<ArchitectureComponent> comps = (Set<ArchitectureComponent>) 
					application.getPluginData("architecture");
			// A recorded database with the same non-null catalog ends the call. A null catalog
			// never matches, so such connections are inspected on every statement.
			if (comps != null) {
				for (ArchitectureComponent arch : comps)
				{
					if (arch instanceof DatabaseComponent) {
						DatabaseComponent arched = (DatabaseComponent) arch;
						
						// check if catalog is the same. Catalog can be null 
						if (catalogName != null && catalogName.equals(arched.getCatalog())) {
							return;
						}
					}
				}
			}
			
			dbc.setCatalog(catalogName);

			// setup the URL
			String url = (String) jdbc(dmd, "DatabaseMetaData", "getURL");
			dbc.setUrl(url);
			
			// set the username, cached per catalog and URL
			String key = catalogName + url;
			String username = usernameCache.get(key);
			if (username == null) {
				username = (String) jdbc(dmd, "DatabaseMetaData", "getUserName");
				if (username != null) {
					usernameCache.put(key, username);
				}
			}
			
			dbc.setUser(username);		
			
			// get host and port
			DbInfoBlock dbInfo = DbHelper.parseDbUrl(url);
			dbc.setRemoteHost(dbInfo.host);
			dbc.setRemotePort(dbInfo.port);
			dbc.setVendor(dbInfo.vendor);
			
			// add the component
			if (getComponents(application).add(dbc)) {
				LOG.debug("Sending server discovered db: {}", dbc.toXml());
				application.markDirty();
				
			}
			
			// add to activity
			application.getActivity().addArchitecture(dbc);
		}
		catch (Throwable t) {
			LOG.error("Error observing database component", t);
		}
		finally {
			com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController.turnOnContrast();
			tracingScope.leaveScope();
		}
		
	}
	
	/**
	 * Calls a no-argument method of a java.sql interface on a JDBC object. This class lives on the boot class path,
	 * which does not see java.sql on Java 9+, so the interface is taken from the object's own class loader.
	 */
	private static Object jdbc(Object target, String type, String method) throws Exception {
		return Class.forName("java.sql." + type, false, target.getClass().getClassLoader()).getMethod(method)
				.invoke(target);
	}

	/**
	 * Read on every statement, so a change to the property takes effect at runtime.
	 */
	static boolean isDbInspectionDisabled() {
		String disabled = PrivilegedProperties.getSystemProperty("contrast.disable.dbinspection");
		
		return (disabled != null && StringUtil.isTrue(disabled));
	}
	
	
	@Sensor
	public static void traceLdap(Hashtable h) {
	
		// scope stuff, don't re-trace
		if (tracingScope.inScope() || sensorScope.inScope()) {
			return;
		}
		
		// load up the application
		Application application = applicationManager.current();
		if (application == null)
			return;
		
		if (h == null) {
			return;
		}
		
		LdapComponent lc = new LdapComponent();
		String urlStr = (String) h.get("java.naming.provider.url");
		// A missing or empty provider url becomes "(unknown)". Because LdapComponent compares only
		// the url, all such contexts collapse into one entry.
		lc.setUrl(!StringUtil.isEmpty(urlStr) ? urlStr : "(unknown)");
		
		if (getComponents(application).add(lc)) {
			LOG.debug("Added LDAP component {}", urlStr);
			application.markDirty();
		}
		
		// add to activity
		application.getActivity().addArchitecture(lc);
		
	}
	
	@Sensor
	public static void traceApacheCommonsExecute(Object request) {
		
		
		// scope stuff, don't re-trace
		if (request == null) {
			return;
		}

		if (tracingScope.inScope() || sensorScope.inScope()) {
			return;
		}
		
		try
		{
			// load up the application
			Application application = applicationManager.current();
			if (application == null)
				return;
			
			application.getActivity().addHttpCallMonitored();
			
			// get the host and port from the request URI
			Class<?> requestClass = request.getClass();
			
			// Called by reflection, so any request type with these public no-argument methods
			// works. A missing method throws and is logged.
			String httpMethod = (String) requestClass.getMethod("getName", ObjectShare.EMPTY_CLASS_ARRAY).invoke(
					request, ObjectShare.EMPTY_OBJ_ARRAY);
			
			Object uri = requestClass.getMethod("getURI", ObjectShare.EMPTY_CLASS_ARRAY).invoke(
					request, ObjectShare.EMPTY_OBJ_ARRAY);
			
			Class<?> uriClass = uri.getClass();
			String host = (String) uriClass.getMethod("getHost", ObjectShare.EMPTY_CLASS_ARRAY).invoke(
					uri, ObjectShare.EMPTY_OBJ_ARRAY);
			int port = (Integer) uriClass.getMethod("getPort", ObjectShare.EMPTY_CLASS_ARRAY).invoke(
					uri, ObjectShare.EMPTY_OBJ_ARRAY);
			
			// The scheme picks the default port: https gives 443, and anything else gives 80.
			if (port == -1) {
				// no port? Guess based on secure or not
				String scheme = (String) uriClass.getMethod("getScheme", ObjectShare.EMPTY_CLASS_ARRAY).invoke(
						uri, ObjectShare.EMPTY_OBJ_ARRAY);
				
				if ("https".equals(scheme)) {
					port = 443;
				}
				else {
					port = 80;
				}
			}
			
			LOG.debug("Discovered Apache HTTP call to {} {}", httpMethod, uri);
			
			// then create the component
			WebServiceComponent webService = new WebServiceComponent();
			webService.setRemoteHost(host);
			webService.setRemotePort(String.valueOf(port));
			webService.setUrl(uri.toString());
			
			if (getComponents(application).add(webService)) {
				application.markDirty();
			}
			
			// add to activity
			application.getActivity().addArchitecture(webService);
		}
		catch (Throwable t) {
			LOG.error("Problem tracing Apache HTTP call", t);
		}

	}
	
	@Sensor
	public static void traceApacheHttpExecute(Object request) {
		
		// scope stuff, don't re-trace
		if (request == null) {
			return;
		}

		if (tracingScope.inScope() || sensorScope.inScope()) {
			return;
		}
		// one call passes through several execute overloads with the same request: count it once
		if (request == lastApacheRequest.get()) {
			return;
		}
		lastApacheRequest.set(request);
		
		try
		{
			// load up the application
			Application application = applicationManager.current();
			if (application == null)
				return;
			
			application.getActivity().addHttpCallMonitored();
			
			// get the request line 
			Class<?> requestClass = request.getClass();
			Object requestLine = requestClass.getMethod("getRequestLine", ObjectShare.EMPTY_CLASS_ARRAY).invoke(
				request, ObjectShare.EMPTY_OBJ_ARRAY);
			
			// get the URI and HTTP method
			Class<?> requestLineClass = requestLine.getClass();
			String uriStr = (String) requestLineClass.getMethod("getUri", ObjectShare.EMPTY_CLASS_ARRAY).invoke(
					requestLine, ObjectShare.EMPTY_OBJ_ARRAY);
			String httpMethod = (String) requestLineClass.getMethod("getMethod", ObjectShare.EMPTY_CLASS_ARRAY).invoke(
					requestLine, ObjectShare.EMPTY_OBJ_ARRAY);
			
			LOG.debug("Discovered Apache HTTP call to {} {}", httpMethod, uriStr);
			
			// A malformed string throws URISyntaxException, which is logged. If the request line
			// holds only a path, getHost returns null and the host is stored as null.
			URI uri = new URI(uriStr);
			
			int port = uri.getPort();
			if (port == -1) {
				// no port? Guess, based on scheme
				if ("https".equals(uri.getScheme())) {
					port = 443;
				}
				else {
					port = 80;
				}
			}
			
			// then create the component
			WebServiceComponent webService = new WebServiceComponent();
			webService.setRemoteHost(uri.getHost());
			webService.setRemotePort(String.valueOf(port));
			webService.setUrl(uriStr);
			
			if (getComponents(application).add(webService)) {
				application.markDirty();
			}
			
			// add to activity
			application.getActivity().addArchitecture(webService);
		}
		catch (Throwable t) {
			LOG.error("Problem tracing Apache HTTP call", t);
		}
	}
	
	@Sensor
	public static void traceURLOpen(final URL url) {
		
		// just create a web service component, for any of the URL methods

		// scope stuff, don't re-trace
		if (tracingScope.inScope() || sensorScope.inScope()) {
			return;
		}
		
		// This sensor does not enter tracingScope itself and discards every error silently.
		try
		{
			// load up the application
			Application application = applicationManager.current();
			if (application == null)
				return;
			
			String protocol = url.getProtocol();
			
			if (!protocol.startsWith("http")) {
				return;
			}

			// Counted as an HTTP call only for http and https protocols, after the protocol check.
			application.getActivity().addHttpCallMonitored();

			WebServiceComponent wsc = new WebServiceComponent();
			wsc.setRemoteHost(url.getHost());
			wsc.setRemotePort(String.valueOf(url.getPort()));
			wsc.setUrl(url.toString());
			
			if (getComponents(application).add(wsc)) {
				application.markDirty();
			}
			
			// add to activity
			application.getActivity().addArchitecture(wsc);

		}
		catch (Throwable t)	{
			// do nothing
		}
	}


	
	/**
	 * Creates and stores the set on first use so callers can add without a null check.
	 * traceDatabaseStatement reads the same key directly and treats a missing set as nothing
	 * recorded.
	 */
	@SuppressWarnings("unchecked")
	private static synchronized Set<ArchitectureComponent> getComponents(Application app) {
		
		Set<ArchitectureComponent> components = (Set<ArchitectureComponent>) app.getPluginData(
				"architecture");
		if (components == null) {
			components = Collections.newSetFromMap(new ConcurrentHashMap<ArchitectureComponent, Boolean>());
			app.setPluginData("architecture", components);
		}

		return components;
	}

	private static ApplicationManager applicationManager = ApplicationManager.get();
	
	/**
	 * tracingScope is counted around a sensor's own work, and sensorScope is switched by activate
	 * and deactivate. Either one being nonzero blocks recording on that thread.
	 */
	private static final BinaryScopeTracker tracingScope = new BinaryScopeTracker();
	private static final BinaryScopeTracker sensorScope = new BinaryScopeTracker();
	private static final ThreadLocal<Object> lastApacheRequest = new ThreadLocal<Object>();
	
	/**
	 * Keyed by catalog plus URL and shared by all applications. This class never removes entries.
	 */
	private static Map<String,String> usernameCache  = new ConcurrentHashMap<String,String>();
	
	static final String DISABLE_DB_INSPECTION_KEY = "contrast.disable.dbinspection";
	
	private static final Logger LOG = LoggerFactory.getLogger(EventController.class);

}
