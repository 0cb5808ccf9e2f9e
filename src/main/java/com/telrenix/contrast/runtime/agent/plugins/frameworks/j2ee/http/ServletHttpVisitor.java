/*
 * Chooses which methods of a class being instrumented get wrapped in an HTTP scope by
 * HttpScopeAdvice, which enters the scope, passes the request and response to the controller, and
 * leaves the scope on return or when an exception escapes. Methods are matched by name and
 * argument types: service() with a request/response pair, doFilter() with request, response and
 * FilterChain, and, only when the class is javax.faces.webapp.FacesServlet, any method whose
 * arguments are exactly ServletRequest and ServletResponse. Each match marks the shared
 * ChangeResult as changed and records and logs a message before the advice wraps the next
 * visitor's method visitor.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.http;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.agent.ChangeResult;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.util.AsmTypes;

public class ServletHttpVisitor extends ClassVisitor {

    private ChangeResult changer;
    private InstrumentationContext context;
    /**
     * True only when the visited class is FacesServlet itself; it is set once at construction and
     * enables the name-independent hook branch.
     */
    private boolean facesServlet;

    public ServletHttpVisitor(ClassVisitor cv, InstrumentationContext c) {
        super(AsmTypes.asmApiVersion(), cv);
        changer = c.getChanger();
        context = c;
        facesServlet = "javax.faces.webapp.FacesServlet".equals(c.getClassName());
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The downstream method visitor is obtained first so the advice can wrap it; an unmatched
        // method gets it back unchanged.
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        Type args[] = Type.getArgumentTypes(desc);
        if (isServiceOrFilter(name, args)) {
            String message = "Adding HTTP tracking for type: " + context.getClassName() + "." + name + "()";
            changer.changed();
            changer.addChange(message);
            logger.debug(message);
            mv = new HttpScopeAdvice(name, mv, access, name, desc);
        } else if (facesServlet && isFacesHookSignature(args)) {
            String message = "Added HTTP tracking (FacesServlet hook) to " + context.getClassName() + "." + name
                    + "()";
            changer.changed();
            changer.addChange(message);
            logger.debug(message);
            mv = new HttpScopeAdvice(name, mv, access, name, desc);
        }
        return mv;
    }

    /**
     * Only the exact name and arity pairs count, service with two arguments or doFilter with
     * three; anything else, such as a three-argument service, returns false without looking at
     * types.
     */
    private boolean isServiceOrFilter(String name, Type[] args) {
        if ("service".equals(name) && args.length == 2) {
            if (isServletRequestPair(args)) {
                changer.addChange("Marked as service() call");
                return true;
            }
        } else if ("doFilter".equals(name) && args.length == 3) {
            if (isFilterSignature(args)) {
                changer.addChange("Marked as filter() call");
                return true;
            }
        }
        return false;
    }

    /**
     * Both arguments must come from the same family, HttpServletRequest with HttpServletResponse
     * or ServletRequest with ServletResponse; a mixed pair such as ServletRequest with
     * HttpServletResponse is rejected.
     */
    private boolean isServletRequestPair(Type[] argArray) {
        boolean found = false;
        String cls1 = argArray[0].getClassName();
        String cls2 = argArray[1].getClassName();

        if (cls1.equals("javax.servlet.http.HttpServletRequest")
                && cls2.equals("javax.servlet.http.HttpServletResponse")) {
            found = true;
        } else if (cls1.equals("javax.servlet.ServletRequest") && cls2.equals("javax.servlet.ServletResponse")) {
            found = true;
        }
        return found;
    }

    /**
     * The length check is needed here because this matcher runs without a prior arity check,
     * unlike the other two, which rely on isServiceOrFilter having counted the arguments.
     */
    private boolean isFacesHookSignature(Type[] args) {
        if (args.length != 2) {
            return false;
        }
        String cls1 = args[0].getClassName();
        String cls2 = args[1].getClassName();

        if (cls1.equals("javax.servlet.ServletRequest") && cls2.equals("javax.servlet.ServletResponse")) {
            return true;
        }

        return false;
    }

    private boolean isFilterSignature(Type[] argArray) {
        String cls1 = argArray[0].getClassName();
        String cls2 = argArray[1].getClassName();
        String cls3 = argArray[2].getClassName();

        if (cls1.equals("javax.servlet.ServletRequest") && cls2.equals("javax.servlet.ServletResponse")
                && cls3.equals("javax.servlet.FilterChain")) {
            return true;
        }
        return false;
    }

    private static final Logger logger = LoggerFactory.getLogger(ServletHttpVisitor.class);
}
