package com.telrenix.contrast.runtime.agent.plugins.security;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.org.objectweb.asm.AnnotationVisitor;
import com.telrenix.contrast.org.objectweb.asm.Label;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.ApplicationManager;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.plugins.security.instrumentation.DeadzoneWeaver;
import com.telrenix.contrast.runtime.agent.plugins.security.instrumentation.DynamicSourceWeaver;
import com.telrenix.contrast.runtime.agent.plugins.security.instrumentation.PropagatorWeaver;
import com.telrenix.contrast.runtime.agent.plugins.security.instrumentation.ScopeWeaver;
import com.telrenix.contrast.runtime.agent.plugins.security.instrumentation.TagWeaver;
import com.telrenix.contrast.runtime.agent.plugins.security.instrumentation.UntrustedDataSourceInstrumenter;
import com.telrenix.contrast.runtime.agent.plugins.security.instrumentation.ValidatorScopeInstrumenter;
import com.telrenix.contrast.runtime.model.ContrastMethod;
import com.telrenix.contrast.runtime.model.MethodIdentity;
import com.telrenix.contrast.runtime.policy.ContrastPolicy;
import com.telrenix.contrast.runtime.policy.PolicyNode;
import com.telrenix.contrast.runtime.policy.rules.Event;
import com.telrenix.contrast.runtime.policy.sources.UntrustedDataSource;
import com.telrenix.contrast.runtime.util.AsmTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * MethodInstrumenter is an ASM adapter that stores method meta data, like
 * arguments, type, return type, etc.  In addition, during instrumentation time
 * it checks with the ApplicationManager to see if this method has a bound
 * event to instrument.  If there are changes for this method, it calls out to the
 * weaver to instrument.
 */
public class MethodInstrumenter extends AdviceAdapter implements ContrastMethod {

    /**
     * matchedNodes is filled only in onMethodEnter; every exit weave and visitMaxs read it
     * afterwards, so it must be complete before the first exit is visited.
     */
    MethodVisitor visitor;
    SecurityClassAdapter owner;
    String desc;
    String methodName;
    String className;
    String dottedClassName;
    int ownerVersion;
    int accessFlags;
    Type[] argTypes;
    String[] argTypeNames;
    List<String> annotations;
    Set<PolicyNode> matchedNodes;
    boolean hasMatches;

    /**
     * startLabel is placed before the entry hooks; endLabel and handlerLabel both sit after the
     * last body instruction. The handler's own code therefore lies outside the range it guards.
     */
    Label startLabel;
    Label endLabel;
    Label handlerLabel;

    /**
     * Creates the adapter for one method of the class visited by {@code owner}.
     *
     * @param owner the class adapter of the declaring class
     * @param className internal name of the declaring class
     * @param ownerVersion class file version of the declaring class
     * @param next the next visitor in the chain
     * @param access access flags of the method
     * @param name the method name
     * @param desc the method descriptor
     */
    protected MethodInstrumenter(SecurityClassAdapter owner, String className, int ownerVersion,
            MethodVisitor next, int access, String name, String desc) {
        super(AsmTypes.asmApiVersion(), next, access, name, desc);
        this.owner = owner;
        this.visitor = next;
        this.desc = desc;
        this.className = className;
        // Dotted form, e.g. "com/x/Foo" becomes "com.x.Foo". This is the form looked up in
        // dontInherit lists.
        this.dottedClassName = className.replace('/', '.');
        this.ownerVersion = ownerVersion;
        this.accessFlags = access;
        this.methodName = name;
        this.matchedNodes = new HashSet<PolicyNode>();
        this.hasMatches = false;

        startLabel = new Label();
        endLabel = new Label();
        handlerLabel = new Label();

        annotations = new ArrayList<String>();

        // Argument types exclude the receiver. Names are in source form, e.g. "[I" becomes
        // "int[]".
        argTypes = Type.getArgumentTypes(desc);
        argTypeNames = new String[argTypes.length];
        for (int i=0; i<argTypes.length; ++i) {
            argTypeNames[i] = argTypes[i].getClassName();
        }
    }


    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        // Records the annotation class name, e.g. "Ljavax/inject/Inject;" becomes
        // "javax.inject.Inject", whether or not it is visible at runtime.
        Type t = Type.getType(desc);
        annotations.add(t.getClassName());
        return super.visitAnnotation(desc, visible);
    }


    /**
     * For constructors AdviceAdapter calls this only after the super or this constructor call, so
     * the hooks and the guarded region start there.
     */
    @Override
    protected void onMethodEnter() {
        List<ContrastMethod> cmList = collectMethods(); // holds the WrappedContrastMethod for inherited methods
        Collection<PolicyNode> matches;
        for (ContrastMethod cm : cmList) {
            // An ancestor wrapper keeps an Event unless its dontInherit list names this class; a
            // null list means every class inherits it. Any other node is kept only when
            // inheritable. The method itself takes every global change.
            if (cm instanceof WrappedContrastMethod) {
                matches = new HashSet<PolicyNode>();
                Collection<PolicyNode> appMatches = appManager.getAllGlobalChanges(cm);
                for (PolicyNode node : appMatches) {
                    if (node instanceof Event) {
                        if (((Event) node).getMethod().getDontInherit() == null || !((Event) node).getMethod().getDontInherit().contains(dottedClassName)) {
                            matches.add(node);
                        }
                    } else {
                        if (node.isInheritable()) {
                            matches.add(node);
                        }
                    }
                }
            } else {
                matches = appManager.getAllGlobalChanges(cm);
            }

            // A set, so a node matched through several ancestors is woven only once.
            matchedNodes.addAll(matches);
        }

        // add dynamic sources, propagators, scopes, tags, sources, validators and deadzones
        matchedNodes.addAll(DynamicSourceWeaver.matchDynamicSources(cmList));
        matchedNodes.addAll(PropagatorWeaver.matchPropagators(cmList));
        matchedNodes.addAll(ScopeWeaver.matchingScopeNodes(cmList));
        matchedNodes.addAll(TagWeaver.matchingTagNodes(cmList));
        matchedNodes.addAll(UntrustedDataSourceInstrumenter.matchingSources(cmList));
        matchedNodes.addAll(ValidatorScopeInstrumenter.matchingScopes(cmList));
        matchedNodes.addAll(DeadzoneWeaver.matchDeadzones(cmList));

        List<UntrustedDataSource> flexis = policy.getFlexiSources();
        Set<String> ancestors = owner.getAncestors();
        // Every flexi source must be an UntrustedDataSource, or the cast throws during the class
        // transform.
        for (PolicyNode node : flexis) {
            if (((UntrustedDataSource)node).flexiMatches(this, ancestors)) {
                matchedNodes.add(node);
            }
        }

        // store matches for exit to find
        hasMatches = !matchedNodes.isEmpty();

        // With no matches, no label, hook or handler is emitted and the method body is left as it
        // was.
        if (hasMatches) {
            // mark that this class will get re-written
            owner.changer.changed();
            for (PolicyNode pn : matchedNodes) {
                owner.changer.addChange("Method " + toString() + " was matched to sensor: " + pn.toString());
            }

            // label start
            visitLabel(startLabel);

            // inject code to turn on hook
            weaveEnter();

        }

        super.onMethodEnter();
    }


    /**
     * Thrown exits are skipped because the catch-all handler added in visitMaxs already runs
     * weaveExit(ATHROW) for them. Weaving here as well would run the exit hooks twice before an
     * explicit throw.
     */
    @Override
    protected void onMethodExit(int opcode) {
        // weave exit
        if (opcode != ATHROW && !matchedNodes.isEmpty()) {
            weaveExit(opcode);
        }

        super.onMethodExit(opcode); //required by ASM
    }

    /**
     * Each weaver picks its own node types out of the shared set, so the call order below fixes
     * the order of the hooks at entry.
     */
    private void weaveEnter() {
        // track propagator scope enters
        PropagatorWeaver.weaveScopeEnter(this, matchedNodes);

        // track scoped's
        ScopeWeaver.weaveScopeBegin(this, ownerVersion, matchedNodes);

        // track arguments
        UntrustedDataSourceInstrumenter.trackParameters(this, matchedNodes);

        // track dynamic sources
        DynamicSourceWeaver.weaveDynamicSources(this, ownerVersion, matchedNodes);

        // track tags
        TagWeaver.weaveMethodScopeEnter(this, ownerVersion, matchedNodes);

        // track validators
        ValidatorScopeInstrumenter.enterScopes(this, matchedNodes);

        // weave deadzones
        DeadzoneWeaver.weaveTurnOn(this, matchedNodes);

        // log
        if (!matchedNodes.isEmpty()) {
            logger.debug("Added following changes to " + this.toString());
            for (PolicyNode match : matchedNodes) {
                logger.debug(">> " + match.toString());
            }
        }
    }


    /**
     * Runs once at each normal return with that return opcode, and once in the catch-all handler
     * with ATHROW.
     */
    private void weaveExit(int opcode) {
        // weave propagators and their scope exits
        PropagatorWeaver.weavePropagators(this, opcode, ownerVersion, matchedNodes);

        // weave scope exits
        ScopeWeaver.weaveScopeEnd(this, opcode, ownerVersion, matchedNodes);

        // track returns
        UntrustedDataSourceInstrumenter.trackReturns(this, opcode, ownerVersion, matchedNodes);

        // track tags
        TagWeaver.weaveMethodScopeLeave(this, opcode, ownerVersion, matchedNodes);

        // weave validator scopes
        ValidatorScopeInstrumenter.leaveScopes(this, matchedNodes);

        // weave deadzone exits
        DeadzoneWeaver.weaveTurnOff(this, matchedNodes);
    }


    /**
     * ASM calls this only for methods with code, so abstract and native methods never reach
     * addPairs.
     */
    @Override
    public void visitMaxs(int stack, int locals) {

        if (!matchedNodes.isEmpty()) {
            visitLabel(endLabel);
            // The handler starts where the guarded range ends; the caught Throwable is on the
            // stack when it begins.
            visitLabel(handlerLabel);

            weaveExit(ATHROW); // bail out

            visitInsn(ATHROW); // bail out

            // Catches Throwable, so any exception leaving the body, including one thrown by the
            // entry hooks, runs the exit weaving and is then rethrown.
            visitTryCatchBlock(startLabel, endLabel, handlerLabel, MethodInstrumenter.throwableName);
        }
        // The annotation list is complete here because ASM visits annotations before the code.
        owner.addPairs(methodName, annotations);
        super.visitMaxs(stack, locals);
    }

    /*
     * Getters
     */
    public String getDesc() {
        return desc;
    }


    public Type[] getArgTypes() {
        return argTypes;
    }


    public String getClassName() {
        return className;
    }


    public String getMethodName() {
        return methodName;
    }


    public int getFlags() {
        return accessFlags;
    }


    public String[] getParameterTypeNames() {
        return argTypeNames;
    }


    public SecurityClassAdapter getOwner() {
        return owner;
    }


    @Override
    public MethodIdentity getDeclaringClass() {
        return owner;
    }


    public List<String> getAnnotations() {
        return annotations;
    }


    public int getOwnerVersion() {
        return ownerVersion;
    }


    @Override
    public String toString() {
        // Example: class "com/x/Foo", method "m", desc "(I[Ljava/lang/String;)V" gives
        // "com.x.Foo.m(int,java.lang.String[])". No arguments gives "com.x.Foo.m()". The return
        // type is not included.
        StringBuilder sb = new StringBuilder();
        sb.append(className.replace('/', '.'));
        sb.append('.');
        sb.append(methodName);
        sb.append('(');
        for (int i=0; i<argTypeNames.length; ) {
            sb.append(argTypeNames[i]);
            if (i != argTypeNames.length-1)
                sb.append(',');
            i=i+1;
        }
        sb.append(')');
        return sb.toString();
    }


    /**
     * This method returns a list of ContrastMethods.  The first item is the
     * actual instrumented method; the rest are wrapper methods of the owner's
     * ancestors.
     *
     * @return the instrumented method followed by its ancestor wrappers
     */
    List<ContrastMethod> collectMethods() {
        // Callers treat every WrappedContrastMethod as inherited and any other entry as the method
        // itself.
        List<ContrastMethod> methods = new ArrayList<ContrastMethod>();
        methods.add(this); // start with us

        // getDeclaringClass returns owner, so this check guards the owner.ancestors read.
        if (getDeclaringClass() != null) {
            for (String superClassName : owner.ancestors) {
                methods.add(new WrappedContrastMethod(superClassName, this));
            }
        }
        return methods;
    }

    /*
     * Some static fields
     */
    private final static ContrastPolicy policy = Contrast.getPolicy();
    /**
     * Internal name "java/lang/Throwable", used as the catch type of the handler.
     */
    private final static String throwableName = Type.getInternalName(Throwable.class);

    private static final ApplicationManager appManager = ApplicationManager.get();
    private final static Logger logger = Logger.getLogger(MethodInstrumenter.class);
}
