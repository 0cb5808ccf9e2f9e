/*
 * Classifies each wrapped method once, in the constructor, from its name, its argument types and
 * the owner class's inheritance flags, and stores the result in callType. When AdviceAdapter later
 * calls onMethodEnter, callType selects one emit method. That method pushes the needed locals or
 * constants and emits an INVOKESTATIC whose descriptor is built from the reflected EventController
 * method. Each match also marks the change result shared through the class adapter.
 */
package com.telrenix.contrast.runtime.agent.plugins.architecture;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Opcodes;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.plugins.architecture.controller.EventController;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;

/**
 * Instruments SQL statement, LDAP, URL and Apache HTTP client methods with
 * calls to EventController. These calls indicate a component at the
 * destination point.
 */
@SuppressWarnings("unused")
public class ArchitectureMethodAdapter extends AdviceAdapter {
    MethodVisitor methodVisitor;
    ArchitectureClassAdapter classAdapter;

    String methodName;
    String methodDescriptor;
    String ownerClassName;

    // Access flags of the owner class and of this method
    int classAccess;
    int methodAccess;

    /**
     * Always true for methods wrapped by ArchitectureClassAdapter, which already drops abstract
     * and native ones.
     */
    boolean isRealCode;
    /**
     * Stays null when no check in the constructor matches, and onMethodEnter then adds nothing.
     */
    CallType callType;
    /**
     * Parsed once from the descriptor; the emit methods use its length and class names to pick
     * which local slot holds the request object.
     */
    Type[] argumentTypes;

    /**
     * Names of public methods on EventController; each is resolved by reflection below to build
     * the call descriptor, so renaming one there requires the same change here.
     */
    private static final String APACHE_HTTP_TRACE = "traceApacheHttpExecute";
    private static final String APACHE_COMMONS_TRACE = "traceApacheCommonsExecute";
    private static final String DATABASE_TRACE = "traceDatabaseStatement";
    private static final String URL_TRACE = "traceURLOpen";
    private static final String LDAP_TRACE = "traceLdap";

    protected ArchitectureMethodAdapter(ArchitectureClassAdapter classAdapter, String name, int classAccess, MethodVisitor mv,
                                        int access, String methodname, String desc) {
        super(AsmTypes.asmApiVersion(), mv, access, methodname, desc);
        this.methodName = methodname;
        this.classAdapter = classAdapter;
        this.methodVisitor = mv;
        this.methodDescriptor = desc;
        this.ownerClassName = name;
        this.methodAccess = access;
        this.classAccess = classAccess;
        this.isRealCode = !(Modifier.isAbstract(access) || Modifier.isNative(access));
        this.callType = null;
        this.argumentTypes = Type.getArgumentTypes(desc);

        // Detect SQL execute calls in initialization so we don't have to
        // repeat them in onMethodEnter
        if (classAdapter.hasStatement && StringUtil.contains(SQL_EXECUTE_METHODS, methodname)) {
            LOG.debug("Statement method detected on {}.{}() [isRealCode={}]", name, methodname, isRealCode);
            classAdapter.changeResult.changed();
            classAdapter.changeResult.addChange("Marked as LDAP call");
            callType = CallType.StatementCall;
        }

        // Only a constructor with exactly one java.util.Hashtable argument matches; emitLdapTrace
        // then passes that Hashtable from slot 1.
        if (classAdapter.hasLdap &&
                CONSTRUCTOR_NAME.equals(methodname) &&
                argumentTypes.length == 1 &&
                argumentTypes[0].getClassName().equals("java.util.Hashtable")) {
            LOG.debug("LDAP method detected on {}.{}()", name, methodname);
            classAdapter.changeResult.changed();
            classAdapter.changeResult.addChange("Marked as LDAP call");
            callType = CallType.LdapCall;
        }

        // Any execute with at least one argument matches here; the argument types are checked
        // later in emitApacheHttpTrace, which may still emit nothing.
        if (classAdapter.hasApacheHttp && (argumentTypes.length > 0) && methodname.equals("execute")) {
            LOG.debug("Http invoke method detected on {}.{}()", name, methodname);
            classAdapter.changeResult.changed();
            classAdapter.changeResult.addChange("Marked as Apache HTTP call");
            callType = CallType.ApacheHttpCall;
        }

        if (classAdapter.hasCommonsHttpClient && (argumentTypes.length > 0) && methodname.equals("executeMethod")) {
            LOG.debug("Http invoke method detected on {}.{}()", name, methodname);
            classAdapter.changeResult.changed();
            classAdapter.changeResult.addChange("Marked as Apache Commons HTTP call");
            callType = CallType.ApacheCommonsHttpCall;
        }

        // Shares the ApacheCommonsHttpCall type with executeMethod; emitApacheCommonsTrace tells
        // them apart by method name.
        if (classAdapter.hasCommonsHttpMethod && (argumentTypes.length > 0) && methodname.equals("execute")) {
            LOG.debug("Http invoke method detected on {}.{}()", name, methodname);
            classAdapter.changeResult.changed();
            classAdapter.changeResult.addChange("Marked as Apache Commons HTTP call");
            callType = CallType.ApacheCommonsHttpCall;
        }

        // Matched by owner name rather than by ancestors: openConnection declared in java/net/URL
        // itself, with any argument list.
        if (Type.getInternalName(URL.class).equals(ownerClassName) && OPEN_CONNECTION_METHOD.equals(methodname)) {
            classAdapter.changeResult.changed();
            classAdapter.changeResult.addChange("Marked as WebService call");
            callType = CallType.HttpCall;
        }
    }

    /**
     * AdviceAdapter calls this at the start of the body, and in constructors after the super or
     * this constructor call, so the inserted trace runs before the method's own code and, in a
     * constructor, once the object is initialized.
     */
    @Override
    protected void onMethodEnter() {
        LOG.trace("ArchitecturePlugin entering onMethodEnter() {}", getMethodName());

        // If we've identified a call (indicated by callType not being null) and
        // the code is meaningful (not abstract or native)...
        if (isRealCode && callType != null) {
            LOG.debug("{}, eventType={}", methodName, callType.toString());

            // Exactly one emit method runs per method, chosen by callType.
            if (callType.equals(CallType.StatementCall)) {
                LOG.debug("Adding SQL call to {}", getMethodName());
                emitDatabaseStatementTrace();
            }else if (callType.equals(CallType.HttpCall)) {
                LOG.debug("Adding HTTP call to {}", getMethodName());
                emitUrlOpenTrace();
            }else if (callType.equals(CallType.ApacheHttpCall)) {
                LOG.debug("Adding Apache HTTP call to {}", getMethodName());
                emitApacheHttpTrace();
            }else if (callType.equals(CallType.ApacheCommonsHttpCall)) {
                LOG.debug("Adding Apache HTTP call to {}", getMethodName());
                emitApacheCommonsTrace();
            }else if (callType.equals(CallType.LdapCall)) {
                LOG.debug("Adding LDAP call to {}", getMethodName());
                emitLdapTrace();
            }

            super.onMethodEnter();
            // only trace at the most verbose log level
            if (Contrast.currentConfig().getLogLevel() <= 0)
                LOG.trace("ArchitecturePlugin leaving onMethodEnter() for " + getMethodName() +
                         "(eventType=");
        } else {
            super.onMethodEnter();
            // only trace at the most verbose log level
            if (Contrast.currentConfig().getLogLevel() <= 0)
                LOG.trace("ArchitecturePlugin leaving method " + getMethodName() +
                         "(eventType=null)");
        }
    }

    private String getMethodName() {
        return this.methodName;
    }

    /**
     * Slot 1 is the single Hashtable argument of the matched constructor, slot 0 being this, so
     * the environment table is what traceLdap receives.
     */
    private void emitLdapTrace() {
        this.visitIntInsn(Opcodes.ALOAD, 1);

        this.visitMethodInsn(Opcodes.INVOKESTATIC,
                Type.getInternalName(EventController.class),
                LDAP_TRACE,
                Type.getMethodDescriptor(LDAP_TRACE_METHOD));
    }

    /**
     * Slot numbers assume an instance method, where slot 0 is this and each reference argument
     * takes one slot. For execute() the HttpMethod itself is the receiver; for
     * executeMethod(HttpMethod) it is slot 1; for executeMethod(HostConfiguration, HttpMethod) it
     * is slot 2.
     */
    private void emitApacheCommonsTrace() {
        // get the correct parameter
        if (methodName.equals("execute")) {
            // execute() is an instance method of the HTTP method- need to load this
            this.visitIntInsn(Opcodes.ALOAD, 0);
        } else if (argumentTypes.length == 1) {
            // public StatusLine executeMethod(HttpMethod)
            this.visitIntInsn(Opcodes.ALOAD, 1);
        } else if (argumentTypes.length == 2) {
            // Two includes the parameters
            // public StatusLine executeMethod(HostConfiguration, HttpMethod)
            // we'll need the second parameter
            if (Modifier.isPublic(methodAccess)) {
                this.visitIntInsn(Opcodes.ALOAD, 2);
            }
        }

        this.visitMethodInsn(Opcodes.INVOKESTATIC,
                Type.getInternalName(EventController.class),
                APACHE_COMMONS_TRACE,
                Type.getMethodDescriptor(APACHE_COMMONS_TRACE_METHOD));
    }

    /**
     * Type.getClassName gives dotted names, which is why the prefix here uses dots. Examples:
     * execute(HttpUriRequest) loads slot 1; execute(HttpHost, HttpRequest, HttpContext) loads slot
     * 2; execute(HttpHost, HttpUriRequest) matches neither test, because argument 1 must be
     * exactly HttpRequest, so nothing is emitted.
     */
    private void emitApacheHttpTrace() {
        final int requestIndex;

        //we expect something like:
        //CloseableHttpResponse execute(HttpUriRequest param1)
        //HttpResponse execute(HttpHost param1, HttpRequest param2)

        if (argumentTypes[0].getClassName().equals(APACHE_HTTP_REQUEST_CLASS)) {
            //HttpUriRequest contains the url we need:
            requestIndex = 1;
        } else if (argumentTypes.length > 1 && argumentTypes[1].getClassName().equals(
                APACHE_HTTP_REQUEST_LEGACY_CLASS)) {
            //HttpRequest is the second parameter
            //a third HttpContext parameter may follow but is not used
            requestIndex = 2;
        }else {
            //we can not detect the URL of the request we're currently executing
            LOG.debug("Unrecognized execute() signature of Apache HTTP connection class. Cancelling instrumentation.");
            // Returning here leaves the method body with no inserted call; reading
            // argumentTypes[0] above cannot go out of range because the constructor matched only
            // execute methods with at least one argument.
            return;
        }

        //now load the right variable
        this.visitIntInsn(Opcodes.ALOAD, requestIndex);

        this.visitMethodInsn(Opcodes.INVOKESTATIC,
                Type.getInternalName(EventController.class),
                APACHE_HTTP_TRACE,
                Type.getMethodDescriptor(APACHE_HTTP_TRACE_METHOD));
    }

    /**
     * traceURLOpen receives the URL instance itself, which is the receiver of openConnection.
     */
    private void emitUrlOpenTrace() {
        // get this
        this.visitIntInsn(Opcodes.ALOAD, 0);

        this.visitMethodInsn(Opcodes.INVOKESTATIC,
                Type.getInternalName(EventController.class),
                URL_TRACE,
                Type.getMethodDescriptor(URL_TRACE_METHOD));
    }

    /**
     * Pushes seven values in the order of traceDatabaseStatement's parameters, since the call
     * descriptor comes from that reflected method and a different count or order would fail
     * bytecode verification.
     */
    private void emitDatabaseStatementTrace() {
        final boolean isStatic;

        //first parameter: method name
        this.visitLdcInsn(methodName);
        //second parameter: this (or null in case of static methods)

        isStatic = Modifier.isStatic(methodAccess);
        // A static method has no receiver in slot 0, so null takes its place; isStatic is also
        // handed to the helpers below because argument slots then start at 0 instead of 1.
        if (isStatic) {
            //null
            this.visitInsn(Opcodes.ACONST_NULL);
        }else {
            this.visitIntInsn(Opcodes.ALOAD, 0);
        }

        //third argument is the owner of the method as a class object
        AsmTypes.pushClassLiteral(this, ownerClassName, classAccess);

        //fourth argument are the arguments
        AsmTypes.pushBoxedArgsArray(this, isStatic, Type.getArgumentTypes(methodDescriptor));

        //the fifth argument specify the parameter types
        AsmTypes.pushClassArray(this, classAccess, isStatic, Type.getArgumentTypes(methodDescriptor));

        //the sixth parameter is null
        this.visitInsn(Opcodes.ACONST_NULL);

        //the seventh parameter is a boxed return type
        AsmTypes.pushBoxedReturnType(this, classAccess, methodDescriptor);


        this.visitMethodInsn(Opcodes.INVOKESTATIC,
                Type.getInternalName(EventController.class),
                DATABASE_TRACE,
                Type.getMethodDescriptor(DATABASE_TRACE_METHOD));
    }

    /**
     * Dotted form, matching Type.getClassName; it must stay above the two class names that use it,
     * since static fields initialize in text order.
     */
    private final static String APACHE_PACKAGE_PREFIX = new String(new char[] { 'o', 'r', 'g', '.', 'a', 'p', 'a', 'c',
                                                                       'h', 'e', '.' });

    private final static String APACHE_HTTP_REQUEST_CLASS = APACHE_PACKAGE_PREFIX + "http.client.methods.HttpUriRequest";
    private final static String APACHE_HTTP_REQUEST_LEGACY_CLASS = APACHE_PACKAGE_PREFIX + "http.HttpRequest";
    private final static String OPEN_CONNECTION_METHOD = "openConnection";
    private final static String CONSTRUCTOR_NAME = "<init>";

    private final static String[] SQL_EXECUTE_METHODS = new String[] { "executeQuery", "executeUpdate" };

    // ------------------------------------------------------- Trace Methods ---

    private final static Method APACHE_COMMONS_TRACE_METHOD = ReflectionUtil.findPublicMethod(EventController.class,
            APACHE_COMMONS_TRACE);

    /**
     * Each lookup runs once when this class loads; Type.getMethodDescriptor on the result gives
     * the exact descriptor for the emitted INVOKESTATIC.
     */
    private final static Method APACHE_HTTP_TRACE_METHOD = ReflectionUtil.findPublicMethod(EventController.class,
            APACHE_HTTP_TRACE);

    private final static Method LDAP_TRACE_METHOD = ReflectionUtil.findPublicMethod(EventController.class, LDAP_TRACE);

    private final static Method DATABASE_TRACE_METHOD = ReflectionUtil.findPublicMethod(EventController.class,
            DATABASE_TRACE);

    private final static Method URL_TRACE_METHOD = ReflectionUtil.findPublicMethod(EventController.class,
            URL_TRACE);

    private final static Logger LOG = LoggerFactory.getLogger(ArchitectureMethodAdapter.class);

}
