package com.telrenix.contrast.runtime.agent.plugins.appupdater;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.plugins.ContrastPlugin;
import com.telrenix.contrast.runtime.agent.plugins.NewClassEventListener;

/**
 * The application updater plugin introduces the hooks used to create application
 * updates. It provides a listener for classes as they load.
 */
@DontObfuscate
public class ApplicationUpdatePlugin extends ContrastPlugin {
    private static final String APP_INFO_NAME = "appinfo";
    private static final String APP_INFO_URL_PREFIX = APP_INFO_NAME + "/";

    /**
     * Returns the same text as APP_INFO_NAME, so the two must be changed together.
     */
    @Override
    public String getPrefix() { return "appinfo"; }

    /**
     * Each call creates a new listener instance.
     */
    @Override
    public NewClassEventListener getNewClassEventListener() { return new AppClassListener(); }

    @Override
    public String getReportURL() { return APP_INFO_URL_PREFIX; }

}
