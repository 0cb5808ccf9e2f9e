/*
 * Supplies the agent with two listeners built over the FrameworkRegistry singleton: one installs
 * each registered framework at engine start, and the other lets each framework wrap newly defined
 * classes. The plugin reports the fixed prefix "contrast".
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.plugins.ContrastPlugin;
import com.telrenix.contrast.runtime.agent.plugins.LifecycleListener;
import com.telrenix.contrast.runtime.agent.plugins.NewClassEventListener;

@DontObfuscate
public class FrameworkSupportPlugin extends ContrastPlugin {

    /**
     * Created once per plugin and returned by every getter call.
     */
    private NewClassEventListener newClassListener = new ClassDefinitionListener();
    private LifecycleListener lifecycleListener = new InstrumentationLifecycleListener();

    private static final String PREFIX = "contrast";

    @Override
    public LifecycleListener getLifecycleEventListener() {
        return lifecycleListener;
    }

    @Override
    public NewClassEventListener getNewClassEventListener() {
        return newClassListener;
    }

    @Override
    public String getPrefix() {
        return PREFIX;
    }

}
