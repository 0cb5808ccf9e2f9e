/*
 * Chooses bytecode rewriters for servlet-container classes and filters agent events for the J2EE
 * framework. instrumentClass checks the class name and its ancestor set from the
 * InstrumentationContext in a fixed order, wraps the visitor with at most one ClassVisitor, and
 * records that adapter's name on the context's ChangeResult. shouldInstrument answers true only
 * for classes loaded from a location under /web-inf/lib. checkEvent decides whether an event from
 * the http4 or http6 source matches a parameter of the current request.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.HttpManager;
import com.telrenix.contrast.runtime.agent.ChangeResult;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.FrameworkInstrumentation;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.PluginException;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.http.ServletHttpVisitor;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.input.InputParamVisitor;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.input.InputStreamReadVisitor;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.response.ResponseHeaderClassVisitor;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.response.ResponseWriterClassVisitor;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.response.ServletOutputStreamClassVisitor;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee.response.JspWriterClassVisitor;
import com.telrenix.contrast.runtime.agent.httphooks.ResponseEndHandler;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.SourceEvent;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.Set;

public class J2EEFrameworkPlugin extends FrameworkInstrumentation {

        // ///////////////////////////////////////////////////////////////////
        // code adaptation
        // ///////////////////////////////////////////////////////////////////

        @Override
        public ClassVisitor instrumentClass(ClassVisitor cv, InstrumentationContext ctx) {
                // Ancestor names are in internal slash form (javax/servlet/...), while cn is
                // compared in dotted form below, so each check uses the notation that matches its
                // source.
                Set<String> ancestors = ctx.getAncestors();
                ChangeResult changeResult = ctx.getChanger();
                String cn = ctx.getClassName();

                // The branches are exclusive and tried in order, so a class that matches several
                // (for example a servlet that also extends a response type) gets only the first
                // visitor. Interfaces are logged and returned unwrapped.
                if (Modifier.isInterface(ctx.getFlags())) {
                        log.trace("Ignoring interface {}", cn);
                } else if (isServletTarget(ctx)) {
                        changeResult.addAdapter("ServletDispatcherAdapter");
                        cv = new ServletHttpVisitor(cv, ctx);
                } else if (ancestors.contains("javax/servlet/http/HttpServletResponse")) {
                        changeResult.addAdapter("ResponseAdapter");
                        cv = new ResponseHeaderClassVisitor(cv, ctx);
                } else if (ancestors.contains("javax/servlet/http/HttpServletRequest")) {
                        changeResult.addAdapter("HttpServletRequestAdapter");
                        cv = new InputParamVisitor(cv, ctx);
                } else if (ancestors.contains("javax/servlet/ServletInputStream")) {
                        changeResult.addAdapter("ServletInputStreamAdapter");
                        cv = new InputStreamReadVisitor(cv, ctx);
                } else if (!ResponseEndHandler.responseScanningDisabled) {
                        // The class is matched by its own dotted name or by ancestry, so both the
                        // base PrintWriter and its subclasses get the writer visitor.
                        if (cn.equals("java.io.PrintWriter") || ancestors.contains("java/io/PrintWriter")) {
                                changeResult.addAdapter("PrintWriterAdapter");
                                cv = new ResponseWriterClassVisitor(cv, ctx);
                        } else if (cn.equals("javax.servlet.ServletOutputStream") || ancestors.contains("javax/servlet/ServletOutputStream")) {
                                log.debug("Adding ServletOutputStreamAdapter to chain for "+ cn);
                                // Unlike the other branches, the adapter name recorded here is the
                                // visitor's simple class name rather than a fixed string.
                                changeResult.addAdapter(ServletOutputStreamClassVisitor.class.getSimpleName());
                                cv = new ServletOutputStreamClassVisitor(cv, ctx);
                        } else if (cn.equals("weblogic.servlet.jsp.JspWriterImpl")) {
                                changeResult.addAdapter("WebLogicJspWriterAdapter");
                                cv = new JspWriterClassVisitor(cv, ctx);
                        }
                }

                // When no branch matched, the visitor passed in is returned as is and the class is
                // left unchanged.
                return cv;
        }

        /**
         * A class is a servlet target when its dotted name is the faces servlet or HttpServlet, or
         * when its ancestors include HttpServlet or javax/servlet/Filter. Servlet filters
         * therefore get the same dispatcher visitor as servlets.
         */
        private boolean isServletTarget(InstrumentationContext ctx) {
                String className = ctx.getClassName();
                boolean b1 = facesServletClassName.equals(className) || "javax.servlet.http.HttpServlet".equals(className);
                Set<String> ancestors = ctx.getAncestors();
                boolean b2 = ancestors.contains(httpServletClassName) || ancestors.contains("javax/servlet/Filter");
                return b1 || b2;
        }

        // ///////////////////////////////////////////////////////////////////
        // sensor callbacks
        // ///////////////////////////////////////////////////////////////////

        @Override
        public boolean checkEvent(SourceEvent event, String type, int line) throws PluginException {
                // Events from any source other than http4 and http6 always pass. For those two,
                // the event is accepted only if the current request (looked up with false, so none
                // is created) has resolved, non-empty parameters and the event names at least one
                // parameter.
                String sourceId = event.getSource().getId();
                if (!"http4".equals(sourceId) && !"http6".equals(sourceId)) {
                        return true;
                }
                HttpRequest req = httpManager.currentRequest(false);
                if (req == null || !req.isParametersResolved()) {
                        return false;
                }

                Map<?, ?> params = req.getParameters();
                if (params == null || params.isEmpty()) {
                        return false;
                }
                String[] eventParams = event.getParameters();
                if (eventParams == null || eventParams.length == 0) {
                        return false;
                }
                
                // For GET, the first event parameter is searched for as a name followed by '=' in
                // the raw query string. For eventParams[0] "id" and query "a=1&id=5", the text
                // "id=" is found and the result is true. A null query string gives false.
                if ("GET".equals(req.getMethod())) {
                        // have to compare event data to query string :-(
                        return req.getQueryString() != null && req.getQueryString().contains(eventParams[0] + '=');
                }
                // For other methods the event is accepted when the parameter map holds a non-null
                // value under the first event parameter name.
                return params.get(eventParams[0]) != null;
        }

        /**
         * The code source location is lowercased before the test:
         * "file:/srv/app/WEB-INF/lib/x.jar" becomes ".../web-inf/lib/x.jar" and matches. A missing
         * protection domain, code source or location at any step gives false.
         */
        @Override
        public boolean shouldInstrument(String cn, ClassLoader cl, ProtectionDomain pd) {
                if (pd == null) {
                        return false;
                }
                CodeSource cs = pd.getCodeSource();
                if (cs == null) {
                        return false;
                }
                URL url = cs.getLocation();
                if (url == null) {
                        return false;
                }
                return url.toString().toLowerCase().contains("/web-inf/lib");
        }

        // ///////////////////////////////////////////////////////////////////
        // static data
        // ///////////////////////////////////////////////////////////////////

        public static final String httpServletClassName = "javax/servlet/http/HttpServlet";
        /**
         * Dotted form, compared against the class name. httpServletClassName above is in slash
         * form and is compared against ancestor names.
         */
        public static final String facesServletClassName = "javax.faces.webapp.FacesServlet";

        /**
         * Shared manager, used by checkEvent to read the current request without creating one.
         */
        private static final HttpManager httpManager = HttpManager.get();
        private static final Logger log = LoggerFactory.getLogger(J2EEFrameworkPlugin.class);

}
