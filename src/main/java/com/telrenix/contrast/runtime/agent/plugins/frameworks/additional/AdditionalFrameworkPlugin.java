package com.telrenix.contrast.runtime.agent.plugins.frameworks.additional;

import com.telrenix.contrast.runtime.agent.plugins.frameworks.FrameworkInstrumentation;

/**
 * Registered in FrameworkRegistry; nothing in the project gives it instrumentation of its own.
 */
public class AdditionalFrameworkPlugin extends FrameworkInstrumentation {
}
