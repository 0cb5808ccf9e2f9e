package com.telrenix.contrast.runtime.policy.rules.providers;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.apps.Application;

/**
 * Watcher interface for application resolution
 * events.
 */

@DontObfuscate
public abstract class ApplicationAnalyzer {

    /**
     * Indicates whether this analyzer supports
     * the provided application. Providers should only
     * analyze resources they're interested in.
     *
     * @param clazz
     */
    public boolean supports(Class<? extends Application> clazz) {
        // Accepts every application type by default. Subclasses override this to narrow which
        // applications they analyze.
        return true;
    }

    /**
     * Called when an application resolves to some
     * extent.
     *
     * @param app
     * @param path
     */
    public abstract void onApplicationResolution(Application app, String path);
}
