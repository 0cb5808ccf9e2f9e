/*
 * Static helpers for rule providers. Each reportFinding overload forwards to the five-argument
 * version, which builds a Trace and a Finding, attaches the current application and optionally the
 * current request, then fires a trace event and queues the report. prettifyMethod renders a
 * reflected method as source-like text: its declaring class header, then the method signature.
 */
package com.telrenix.contrast.runtime.policy.rules.providers;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.ApplicationManager;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.HttpManager;
import com.telrenix.contrast.runtime.TraceEvent;
import com.telrenix.contrast.runtime.agent.ContrastEngine;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.plugins.security.Finding;
import com.telrenix.contrast.runtime.model.Trace;
import com.telrenix.contrast.runtime.policy.ContrastPolicy;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Contains common functionality for rule providers
 * to use.  Please add functionality to this class
 * with restraint.
 *
 */
@DontObfuscate
public class ProviderUtil {

    /**
     * Only static members, so instances are never needed.
     */
    private ProviderUtil() {
    }

    /*
     * Called by plugins to report a single security finding.
     */
    public static void reportFinding(String ruleId, String evidence, long hash) {
        // Evidence only: properties are null and the current request is attached.
        reportFinding(ruleId, evidence, hash, null, true);
    }

    /**
     * Properties only, with null evidence; FormTagWatcher reports through this overload with a
     * CRC32 of rule ID and normalized URI.
     */
    public static void reportFinding(String ruleId, Map<String, String> properties, long hash) {
        reportFinding(ruleId, null, hash, properties, true);
    }

    public static void reportFinding(String ruleId, String evidence, long hash, Map<String, String> properties) {
        reportFinding(ruleId, evidence, hash, properties, true);
    }

    /**
     * The hash is stored unchanged on the finding; includeRequest false leaves the request unset.
     */
    public static void reportFinding(String ruleId, String evidence, long hash, Map<String, String> properties, boolean includeRequest) {
        Trace trace = new Trace();
        trace.setEvidence(evidence);
        trace.setRuleId(ruleId);

        // The three checks return silently, with no report and no signal to the caller, when there
        // is no current application, no policy, or the rule ID is unknown to the policy.
        Application current = ApplicationManager.get().current();
        if (current == null) {
            return;
        }

        ContrastPolicy policy = Contrast.getPolicy();
        if (policy == null) {
            return;
        }

        if (policy.getRuleById(ruleId) == null) {
            return;
        }

        Finding finding = new Finding(ruleId, trace);
        finding.setApp(current);

        if (includeRequest) {
            finding.setRequest(httpManager.currentRequest());
        }

        finding.setHash(hash);
        finding.setProperties(properties);

        logger.debug("Adding finding for rule ID: " + ruleId);

        // The trace event is raised before the finding is queued.
        Contrast.traceOccurred(new TraceEvent(trace));
        ContrastEngine.queueReport(finding);
    }

    /*
     * Helper method for providing type information
     */
    public static String prettifyMethod(Method m) {
        Class<?> clazz = m.getDeclaringClass();
        StringBuilder sb = new StringBuilder();

        String separator = PrivilegedProperties.getSystemProperty("line.separator");

        // Each class annotation is emitted on its own line, by simple name only.
        Annotation[] classAnnotations = clazz.getAnnotations();
        for (Annotation ann : classAnnotations) {
            sb.append("@" + ann.annotationType().getSimpleName() + separator);
        }

        sb.append(modifiersToString(clazz.getModifiers()));
        sb.append("class ");
        sb.append(clazz.getSimpleName());

        Class<?> superClass = clazz.getSuperclass();
        // Object is omitted, and getSuperclass is null for interfaces.
        if (superClass != null && !superClass.equals(Object.class)) {
            sb.append(" extends ");
            sb.append(superClass.getSimpleName());
        }

        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces.length != 0) {
            sb.append(" implements ");

            // Names are joined with ", " and no separator follows the last one.
            for (int i = 0; i < interfaces.length; i++) {
                sb.append(interfaces[i].getSimpleName());
                if (i != interfaces.length - 1) {
                    sb.append(", ");
                }
            }
        }

        sb.append(" {");
        sb.append(separator);

        // Literal placeholder line standing in for the class's other members.
        sb.append("   ...");
        sb.append(separator);

        sb.append("   ");
        sb.append(modifiersToString(m.getModifiers()));
        sb.append(m.getReturnType().getSimpleName());
        sb.append(" ");
        sb.append(m.getName());
        sb.append("(");

        Class<?>[] paramTypes = m.getParameterTypes();
        Annotation[][] paramAnnotations = m.getParameterAnnotations();
        // For example, public static String clean(@Tag String, int) renders as "   public static
        // String clean(@Tag String, int)".
        for (int i = 0; i < paramTypes.length; i++) {
            Annotation[] annotations = paramAnnotations[i];
            for (int j = 0; j < annotations.length; j++) {
                sb.append("@" + annotations[j].annotationType().getSimpleName());
                sb.append(" ");
            }
            
            sb.append(paramTypes[i].getSimpleName());
            if (i != paramTypes.length - 1) {
                sb.append(", ");
            }
        }

        sb.append(")");

        return sb.toString();
    }

    /**
     * Only one access keyword is emitted, none for package-private, plus "static"; other modifiers
     * are ignored. PUBLIC|STATIC|FINAL gives "public static ".
     */
    private static String modifiersToString(int modifiers) {
        StringBuilder sb = new StringBuilder();
        if (Modifier.isPublic(modifiers)) {
            sb.append("public ");
        } else if (Modifier.isPrivate(modifiers)) {
            sb.append("private ");
        } else if (Modifier.isProtected(modifiers)) {
            sb.append("protected ");
        }

        if (Modifier.isStatic(modifiers)) {
            sb.append("static ");
        }

        return sb.toString();
    }

    /**
     * Looked up once when the class initializes; reportFinding reads the current request from it.
     */
    private final static HttpManager httpManager = HttpManager.get();

    private final static Logger logger = Logger.getLogger(ProviderUtil.class);
}
