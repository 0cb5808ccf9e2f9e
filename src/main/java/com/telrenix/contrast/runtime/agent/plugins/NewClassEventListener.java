package com.telrenix.contrast.runtime.agent.plugins;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;

import java.security.ProtectionDomain;

/**
 * A NewClassEventListener gives notice that a class has been encountered, and allows an
 * opportunity to modify byte code or examine new classes.
 */
public abstract class NewClassEventListener extends PluginBase {

    /**
     * A new class is being loaded, and it needs to have a ClassVisitor created. If no methods
     * need to be modified, this object can just return the {cv} and everything will be unchanged.
     * If changes need to be made, you can return a "filter", that is, an object that subclasses
     * ClassVisitor, but wraps the original {cv} value for output, such that you get a callback for
     * every method before it is written. You are supposed to use a MethodVisitor to carry forward
     * the changes.
     * 
     * @param cv the visitor to wrap
     * @param ctx the instrumentation context of the class
     * @return the visitor to use for the class
     */
    public abstract ClassVisitor createClassVisitor(ClassVisitor cv, InstrumentationContext ctx);
    
    /**
     * Called when a new class is loaded.
     */
    public abstract void onNewClass(String internalName, ClassLoader loader, ProtectionDomain domain);
    
}
