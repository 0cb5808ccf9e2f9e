package com.telrenix.contrast.runtime.agent.plugins;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.apps.Application;

/**
 * Base class for plugins, which supply listeners, a report URL and application information XML.
 */
@DontObfuscate
public abstract class ContrastPlugin {

	/** method: getPrefix
	 * Get a prefix for the plugin.
	 *
	 * @return prefix - the string prefix
	 */
    public abstract String getPrefix();

    /** method: getNewClassEventListener
     *
     * Get an instance of the plugin listener for events based on new Class loading in a container.
     * Return NULL if you do not want to be notified.
     *
     * @return NewClassEventListener listener
     */
    public NewClassEventListener getNewClassEventListener() { return null; }

    /** method: getLifecycleEventListener
     *
     * Get an instance of the plugin listener for either start, stop, or resets.
     * Return NULL if you do not want to be notified.
     *
     * @return LifecycleListener listener
     */
    public LifecycleListener getLifecycleEventListener() { return null; }

    /** method: getReportURL
     *
     * Get a URL used to deliver additional information for this plugin.
     * 
     * @return String url
     */
    public String getReportURL() { return null; }

    /** method: getAppInfoXML
     *
     * This returns XML used for serialization of application information. If there is a common
     * set of information this can be used to provide additional application stats.
     *
     * @return String xml
     */
    public String getAppInfoXML(com.telrenix.contrast.runtime.agent.apps.Application  application) { return "";}
}
