package com.telrenix.contrast.runtime.agent.apps;

import com.telrenix.contrast.org.apache.commons.lang.ObjectUtils;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.apps.profiling.ClassLoadResult;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.HttpResponse;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.ProtectionDomain;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Application.
 *
 */
@DontObfuscate
public abstract class Application {

	protected String path;

	protected String classloaderId;

	protected String displayName;

	protected String resolvedPath;

	protected boolean resolved;

	private Language language;

	protected boolean profiled;

	protected boolean createdOnServer;

	protected boolean unwantedOnServer;


	/**
	 * Set only by markDirty(), together with lastChangeOccurred, and reset only by markClean().
	 */
	private boolean dirty = false;


	/**
	 * The time at which this application was last reported.
	 */
	long lastReportedTime;

	/**
	 * The time at which activity for this application was last reported.
	 */
	long lastActivityReportedTime;

	/**
	 * The time at which something last changed about this application.
	 */
	long lastChangeOccurred;

	String key;

	protected ConcurrentHashMap<String,Boolean> loadedClassFlags;

	/***** Metadata: *****/

	/** technologies used by this application */
	protected Set<String> technologies;
	protected long customClassLineCount;
	protected int totalViews;
	protected int accessibleViews;
	protected long viewLineCount;

	/** stores plugin-specific stuff */
	protected Map<String,Object> pluginData;

	/***** End of Metadata *****/

	protected Activity activity;

	/** bags of various properties for this application. */
	private Map<String,String> properties;

	/***** Methods *****/

	/** Construct an app with default values. */
	protected Application() {
		// Set default values for certain fields.
		resolved = false;
		profiled = false;
		createdOnServer = false;
		unwantedOnServer = false;

		// Default to the identity of the current context ClassLoader.
		classloaderId = ObjectUtils.identityToString(Thread.currentThread().getContextClassLoader());
		accessibleViews = 0;
		viewLineCount = 0;
		customClassLineCount = 0;
		totalViews = 0;
		lastChangeOccurred = 0;

		// Technologies may be added from several threads. A copy-on-write set iterates without
		// locking and keeps each name once.
		technologies = new CopyOnWriteArraySet<String>();
		loadedClassFlags = new ConcurrentHashMap<String, Boolean>();
		pluginData = new HashMap<String,Object>();

		this.resolvedPath = null;
		this.resolved = false;

		this.activity = new Activity();

		this.properties = new ConcurrentHashMap<String,String>();
	}


	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;

	}

	public String getClassloaderId(){
		return this.classloaderId;
	}


	public String getDisplayName() {
		// Order is explicit display name, then path without its leading slash, then ROOT. For
		// example "/shop" gives "shop", while "/", "shop" or a null path give ROOT.
		if (!StringUtil.isEmpty(this.displayName)){
			return this.displayName;
		} else if (this.path != null && this.path.length() > 1 && this.path.startsWith("/")){
			return path.substring(1);
		} else {
			return Application.DEFAULT_DISPLAY_NAME;
		}
	}


	public void setDisplayName(String name) {
		this.displayName = name;
	}


	public String getResolvedPath() {
		return resolvedPath;
	}


	public void setResolvedPath(String resolvedPath) {
		this.resolvedPath = resolvedPath;
	}


	public boolean isResolved() {
		return resolved;
	}


	public void setResolved(boolean resolved) {
		this.resolved = resolved;
	}


	public Language getLanguage() {
		return language;
	}


	public void setLanguage(Language language) {
		this.language = language;
	}


	public boolean isProfiled() {
		return profiled;
	}


	public void markProfiled() {
		// One-way: no method here clears the profiled flag.
		profiled = true;
	}


	public boolean isCreatedOnServer() {
		return createdOnServer;
	}


	public void markCreated() {
		createdOnServer = true;
	}

	public void markNotCreated() {
		createdOnServer = false;
	}

	/**
	 * One-way, unlike createdOnServer, which markNotCreated() can clear again.
	 */
	public void markUnwantedOnServer() {
		this.unwantedOnServer = true;
	}

	public boolean isUnwantedOnServer() {
		return unwantedOnServer;
	}



	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Something has changed for this application.
	 * <p>
	 * Besides setting the dirty flag, the time of change is stored as well.
	 */
	public void markDirty()
	{
		// this is just for logging
		long prevDirtyTime = this.lastChangeOccurred;
		// The previous time is read first only so the debug line can show both the old and the new
		// value.
		this.lastChangeOccurred = System.currentTimeMillis();
		log.debug("Changing last change time for {} from {} to {}", getDisplayName(), prevDirtyTime, this.lastChangeOccurred);
		this.dirty = true;
	}

	public void markClean() {
		dirty = false;
	}

	/**
	 * Stale once more than the reporting period has passed since the last report. A
	 * lastReportedTime of 0 makes the app stale at once. For example, with a period of 60000 and a
	 * report at 1000, it is stale from 61001 on.
	 */
	public boolean isStale() {
		long time = new Date().getTime();
		long lastReported = this.lastReportedTime;
		if ( (time - lastReported) > Contrast.getAppUpdateReportingPeriod() ){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * When this application was last reported.
	 *
	 * @return
	 * @see #isStale()
	 */
	public long getLastReportedTime() {
		return lastReportedTime;
	}


	public void setLastReportedTime(long time) {
		this.lastReportedTime = time;
	}


	public long getLastActivityReportedTime() {
		return lastActivityReportedTime;
	}


	public void setLastActivityReportedTime(long timeWahts) {
		this.lastActivityReportedTime = timeWahts;
	}


	/**
	 * When something last changed about this application.
	 *
	 * @return
	 * @see {@link #markDirty()}
	 * @see {@link #lastReportedTime}
	 *
	 */
	public long getLastChangeOccurred(){
		return this.lastChangeOccurred;
	}


	public void setLastChangeOccurred(long ts){
		this.lastChangeOccurred = ts;
	}


	public abstract ClassLoadResult onNewClassLoad(String classloaderId, ClassLoader classloader, ProtectionDomain domain) ;

	public abstract void profile();

	public abstract String getUpdateXML(boolean includeDetails);


	/**
	 * The key for this application, if known.
	 *
	 * @return
	 */
	public String getKey()
	{
		return key;
	}


	public void setKey(String key)
	{
		this.key = key;
	}


	/**
	 * A callback for the application to do whatever it needs to upon each new HTTP request.
	 *
	 * @param req
	 */
	public void onRequestStart(HttpRequest req) {

	}

	/**
	 * Callback fired after a request has finished.
	 */
	public void onRequestEnd() {

	}


	public Set<String> getTechnologies() {
		return technologies;
	}

	/**
	 * Replaces the default copy-on-write set, so thread safety then depends on the set passed in.
	 * A null argument makes addTechnology throw.
	 */
	public void setTechnologies(Set<String> technologies) {
		this.technologies = technologies;
	}


	public void addTechnology(String technology){
		technologies.add(technology);
	}


	public String getSimpleDescription() {
		// Built from the raw fields rather than getDisplayName(), so no ROOT fallback applies
		// here. Path "app" gives "[/app]".
		return this.displayName + " [/" + this.path + "]";
	}


	/**
	 * Returns an InputStream for the given application resource, by which we mean
	 * generally "things which can be on the classpath", so .java/.jsp/.class/.jar files, etc etc.
	 *
	 * @param fullyQualifiedClassName
	 * @return
	 * @throws IOException
	 */
	public abstract InputStream getResourceAsStream(String fullyQualifiedClassName) throws IOException;


	public long getCustomClassLineCount() {
		return customClassLineCount;
	}


	public void setCustomClassLineCount(long customClassLineCount) {
		this.customClassLineCount = customClassLineCount;
	}

	public int getTotalViews() {
		return totalViews;
	}


	public void setTotalViews(int totalViews) {
		this.totalViews = totalViews;
	}


	public int getAccessibleViews() {
		return accessibleViews;
	}


	public void setAccessibleViews(int accessibleViews) {
		this.accessibleViews = accessibleViews;
	}


	public long getViewLineCount() {
		return viewLineCount;
	}


	public void setViewLineCount(long viewLineCount) {
		this.viewLineCount = viewLineCount;
	}
	
	/**
	 * Gets plugin data for the given key.
	 *
	 * @param key
	 * @return
	 */
	public Object getPluginData(String key){
		// Returns null for a key that was never set.
		return this.pluginData.get(key);
	}


	public void setPluginData(String key, Object data){
		this.pluginData.put(key, data);
	}


	/**
	 * Returns detected activity for the application.
	 *
	 * @return Activity activity
	 */
	public Activity getActivity() {
		return activity;
	}

	/**
	 * Clear detected activity for this application.
	 */
	public void clearActivity() {
		// Clears the existing Activity rather than replacing it, so holders of getActivity() see
		// the empty state.
		this.activity.clear();
	}


	public Map<String, String> getProperties() {
		return properties;
	}


	/** Fallback for figuring out which HTTP request is active; returns null by default. */
	public HttpRequest findRequest() {
		return null;
	}


	/** Fallback for figuring out which HTTP response is active; returns null by default. */
	public HttpResponse findResponse() {
		return null;
	}


	/**
	 * Used by getDisplayName() when neither a display name nor a usable path is set.
	 */
	private static final String DEFAULT_DISPLAY_NAME = "ROOT";

	private static final Logger log = LoggerFactory.getLogger(Application.class);



}
