/*
 * Decides, for each class being transformed, whether the architecture instrumentation applies. For
 * a non-interface class it checks the ancestor set against six tracked types. When any of them
 * matches, it records the adapter on the change result and returns an ArchitectureClassAdapter
 * carrying the six flags. Otherwise the incoming visitor is returned as is, so this plugin does
 * not rewrite the class.
 */
package com.telrenix.contrast.runtime.agent.plugins.architecture;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.agent.plugins.NewClassEventListener;

import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.Set;

public class ArchitectureClassListener extends NewClassEventListener {
    private static final String STATEMENT_CLASS = "java/sql/Statement";
    private static final String INITIAL_CONTEXT_CLASS = "javax/naming/InitialContext";
    private static final String DIR_CONTEXT_CLASS = "javax/naming/directory/DirContext";

    /**
     * No work is done on this event; selection happens in createClassVisitor.
     */
    @Override
    public void onNewClass(String arg0, ClassLoader arg1, ProtectionDomain arg2) {

    }

    @Override
    public ClassVisitor createClassVisitor(ClassVisitor cv, InstrumentationContext ctx) {
        final int classFlags = ctx.getFlags();

        // Interfaces never get the adapter, even when they extend a tracked type.
        if (Modifier.isInterface(classFlags)) {
            return cv;
        } else {
            // Names are compared in internal slash form, as in java/sql/Statement, so a class
            // counts only when the ancestor set holds that exact form.
            Set<String> parents = ctx.getAncestors();

            boolean hasNamingContext = parents.contains(INITIAL_CONTEXT_CLASS);
            boolean hasLdap = parents.contains(DIR_CONTEXT_CLASS);
            boolean hasApacheHttp = parents.contains(APACHE_HTTP_CLIENT_CLASS);
            boolean hasCommonsHttpClient = parents.contains(APACHE_COMMONS_CLIENT_CLASS);
            boolean hasCommonsHttpMethod = parents.contains(APACHE_COMMONS_METHOD_CLASS);
            boolean hasStatement = parents.contains(STATEMENT_CLASS);

            // One matching ancestor is enough; for example, a class implementing
            // java/sql/Statement gets hasStatement true and the other five false.
            if (hasNamingContext || hasLdap || hasCommonsHttpClient || hasCommonsHttpMethod
                                 || hasApacheHttp || hasStatement) {
                ctx.getChanger().addAdapter("ArchitectureClassAdapter");
                ArchitectureClassAdapter archCv = new ArchitectureClassAdapter(cv, ctx);
                archCv.setHasCommonsHttpClient(hasCommonsHttpClient);
                archCv.setHasCommonsHttpMethod(hasCommonsHttpMethod);
                archCv.setHasApacheHttp(hasApacheHttp);
                archCv.setHasLdap(hasLdap);
                archCv.setHasStatement(hasStatement);
                archCv.setHasNamingContext(hasNamingContext);

                return archCv;
            } else {
                return cv;
            }
        }

    }

    /**
     * Static fields initialize in text order, so this prefix must stay above the three names built
     * from it, or they would start with the text null.
     */
    private final static String APACHE_PREFIX = new String(new char[] { 'o', 'r', 'g', '/', 'a', 'p', 'a', 'c', 'h',
                                                                'e', '/' });
    // Internal names of the Apache HTTP client classes, built on the prefix above
    private final static String APACHE_HTTP_CLIENT_CLASS = APACHE_PREFIX + "http.client.HttpClient".replace('.', '/');
    /**
     * For example, the replace turns commons.httpclient.HttpClient into
     * commons/httpclient/HttpClient, giving org/apache/commons/httpclient/HttpClient.
     */
    private final static String APACHE_COMMONS_CLIENT_CLASS = APACHE_PREFIX
                                                              + "commons.httpclient.HttpClient".replace('.', '/');
    private final static String APACHE_COMMONS_METHOD_CLASS = APACHE_PREFIX
                                                              + "commons.httpclient.HttpMethod".replace('.', '/');
}
