/*
 * At engine start, passes the engine's Instrumentation to each framework held by the
 * FrameworkRegistry singleton, in registry order.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks;

import com.telrenix.contrast.runtime.FrameworkRegistry;
import com.telrenix.contrast.runtime.agent.ContrastEngine;
import com.telrenix.contrast.runtime.agent.plugins.LifecycleListener;

/**
 * A lifecycle listener that installs the registered framework instrumentation
 */

public class InstrumentationLifecycleListener extends LifecycleListener {

    private FrameworkRegistry runtime = FrameworkRegistry.getInstance();

    @Override
    public void onStart(ContrastEngine engine) {
        // The list is read when onStart runs, so a framework registered afterwards is not
        // installed by this listener.
        for (FrameworkInstrumentation instr : runtime.getFrameworks()) {
            instr.install(engine.getInst());
        }
    }

}
