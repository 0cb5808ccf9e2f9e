/*
 * Selects which methods of a class that inherits a tracked type get a trace call, and passes the
 * inheritance flags and the shared change record down to them. The listener creates it and sets
 * the six flags. ASM then calls visit, which records the class name and access, and visitMethod,
 * which wraps each eligible method in an ArchitectureMethodAdapter that reads those flags and
 * reports to changeResult.
 */
package com.telrenix.contrast.runtime.agent.plugins.architecture;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.agent.ChangeResult;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.model.UniqueMethod;
import com.telrenix.contrast.runtime.util.AsmTypes;

import java.lang.reflect.Modifier;

/**
 * Class adapter for classes inheriting from a tracked class (JDBC Statement,
 * InitialContext or the Apache HTTP clients). It wraps every non-abstract,
 * non-native method other than the static initializer in an
 * ArchitectureMethodAdapter, which performs the rest of the check.
 */
public class ArchitectureClassAdapter extends ClassVisitor {
    @SuppressWarnings("unused")
	ClassVisitor delegate;
    /**
     * Recorded by visit so each method adapter can later push the owner class literal; ASM calls
     * visit before any visitMethod, so it is set in time.
     */
    int classAccess;
    UniqueMethod currentMethod;
    String className;

    // Flag to check if our class inherits a specific class
    boolean hasNamingContext;
    /**
     * These flags are read directly by ArchitectureMethodAdapter's constructor, so they must be
     * set before ASM starts visiting methods; the listener sets all six right after construction.
     */
    boolean hasLdap;
    boolean hasApacheHttp;
    boolean hasCommonsHttpClient;
    boolean hasCommonsHttpMethod;
    boolean hasStatement;

    /**
     * Taken from the context in the constructor and shared by every method adapter of this class,
     * which call changed() and addChange() on it whenever a method is picked for tracing.
     */
    ChangeResult changeResult;

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        classAccess = access;
        className = name;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    private static final String CLINIT_NAME = "<clinit>";

    @Override
    public MethodVisitor visitMethod(int methodAccess, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(methodAccess, name, desc, signature, exceptions);

        // Abstract and native methods have no body to insert into; constructors still pass, which
        // the LDAP check needs because it matches a constructor.
        if (!Modifier.isAbstract(methodAccess) && !Modifier.isNative(methodAccess) && !CLINIT_NAME.equals(name)) {
            LOG.trace("Architecture Plugin Visiting {}."+"{}", className, name);
            mv = new ArchitectureMethodAdapter(this, className, classAccess, mv, methodAccess, name, desc);
        }

        return mv;
    }

    public ArchitectureClassAdapter(ClassVisitor delegate, InstrumentationContext ctx) {
        super(AsmTypes.asmApiVersion(), delegate);
        this.delegate = delegate;
        this.changeResult = ctx.getChanger();
    }

    public void setHasCommonsHttpClient(boolean hasCommonsHttpClient) {
        this.hasCommonsHttpClient = hasCommonsHttpClient;
    }

    public void setHasApacheHttp(boolean hasApacheHttp) {
        this.hasApacheHttp = hasApacheHttp;
    }

    public void setHasCommonsHttpMethod(boolean hasCommonsHttpMethod) {
        this.hasCommonsHttpMethod = hasCommonsHttpMethod;
    }

    public void setHasLdap(boolean hasLdap) {
        this.hasLdap = hasLdap;
    }

    public void setHasNamingContext(boolean hasNamingContext) {
        this.hasNamingContext = hasNamingContext;
    }

    public void setHasStatement(boolean hasStatement) {
        this.hasStatement = hasStatement;
    }

    private static final Logger LOG = LoggerFactory.getLogger(ArchitectureClassAdapter.class);
}
