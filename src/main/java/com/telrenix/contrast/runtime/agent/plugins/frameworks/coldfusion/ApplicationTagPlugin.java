/*
 * Picks which ColdFusion runtime classes get rewritten as they load. The application tag class
 * gets a visitor that reports the app at the end of its start-tag method. The template class
 * loader gets a visitor that reports each new template instance. Each match also records the
 * change on the context's changer, and any other class returns with the given visitor unchanged.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.coldfusion;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.FrameworkInstrumentation;

public class ApplicationTagPlugin extends FrameworkInstrumentation {

    private static final String TARGET_CLASS = "coldfusion.tagext.lang.ApplicationTag";
    private static final String TEMPLATE_LOADER_CLASS = "coldfusion.runtime.TemplateClassLoader";

    @Override
    public ClassVisitor instrumentClass(ClassVisitor next, InstrumentationContext ctx) {
        if (TARGET_CLASS.equals(ctx.getClassName())) {
            // The new adapter wraps next, so it sees each method before the rest of the chain
            // does.
            next = new DoStartTagClassAdapter(next);
            ctx.getChanger().changed();
            ctx.getChanger().addAdapter("CFAppStartTagClassAdapter");
            ctx.getChanger().addChange("Adding ColdFusion app start boundary to class");
        } else if (TEMPLATE_LOADER_CLASS.equals(ctx.getClassName())) {
            next = new NewInstanceClassAdapter(next);
            ctx.getChanger().changed();
            ctx.getChanger().addAdapter("CFNewInstanceClassAdapter");
            ctx.getChanger().addChange("Adding ColdFusion template recording to class");
        }

        return next;
    }

}
