package com.telrenix.contrast.runtime.agent.plugins.frameworks.general;

import com.telrenix.contrast.runtime.agent.plugins.frameworks.FrameworkInstrumentation;

/**
 * Registered in FrameworkRegistry; it adds nothing to the defaults, since every framework's
 * instrumentation lives in that framework's own plugin.
 */
public class GeneralFrameworkPlugin extends FrameworkInstrumentation {
}
