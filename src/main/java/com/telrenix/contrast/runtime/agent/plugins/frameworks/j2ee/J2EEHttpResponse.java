/*
 * Wraps a servlet response object behind the agent's HttpResponse model and reads its status,
 * content type and character encoding by reflection on the wrapped object. Sensor callbacks record
 * the first OutputStream or PrintWriter the application retrieves. print and println then adjust
 * the captured text according to that mechanism and to container traits. Those traits are derived
 * once, on the first print or println of any instance, from the current request's server version
 * string. They are kept in static flags shared by all instances.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee;

import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.HttpManager;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.Sensor;
import com.telrenix.contrast.runtime.agent.httphooks.ResponseEndHandler;
import com.telrenix.contrast.runtime.model.HttpResponse;
import com.telrenix.contrast.runtime.util.ObjectShare;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

@DontObfuscate
public class J2EEHttpResponse extends HttpResponse {

        /**
         * The servlet response is held only weakly, so this wrapper does not keep it reachable.
         * Once it has been collected, the reflective getters fail inside their catch blocks and
         * return their fallback values.
         */
        public J2EEHttpResponse(Object servletResponse) {
                super();
                this.responseRef = new WeakReference<Object>(servletResponse);
                outputMechanism = null;
        }

        @Override
        public Object /*OutputStream/PrintWriter*/ getOutputMechanism() {
                return outputMechanism;
        }

        @Override
        public int getStatus() {
                // -1 is returned when the call fails for any reason other than a missing method,
                // including when the weakly held response has been collected and the
                // NullPointerException is caught below.
                int status = -1;
                try {
                        Object response = responseRef.get();
                        status = (Integer) response.getClass().getMethod("getStatus", ObjectShare.EMPTY_CLASS_ARRAY)
                                        .invoke(response, ObjectShare.EMPTY_OBJ_ARRAY);
                        // A getStatus result of 0 is reported as 200. Any other value, including
                        // error codes, passes through unchanged.
                        if (status == 0) { // default to 200 if undefined
                                status = 200;
                        }
                } catch (NoSuchMethodException nme) {
                        // A response class with no public getStatus falls back to
                        // getInnerResponseStatus, which reads the wrapped object's own "response"
                        // field.
                        log.warn("No getStatus() method on servlet response class {}. Trying inner response class.", responseRef.get().getClass().getName());
                        // trying inner response class...
                        status = getInnerResponseStatus();
                } catch (Exception e) { // catch everything
                        log.error("Problem reading response status code", e);
                }
                return status;
        }

        @Override
        public void println() {
                // Container traits are detected lazily on the first write, because they depend on
                // the server version of the request that is current at that moment.
                if (!analyzed) {
                        detectContainer();
                }
                if (outputMechanism == null) {
                        super.println();
                        return;
                }
                // Writers consult respectsLineSeparator and streams consult
                // respectsPrintlnNewline. When the relevant flag is false, the newline is forced
                // to \r\n instead of the inherited println.
                if (outputMechanism instanceof PrintWriter) {
                        if (respectsLineSeparator) {
                                super.println();
                        } else {
                                super.print("\r\n");
                        }
                } else { // OutputStream
                        if (respectsPrintlnNewline) {
                                super.println();
                        } else {
                                super.print("\r\n");
                        }
                }
        }

        @Override
        public void print(String s) {
                if (!analyzed) {
                        detectContainer();
                }
                if (outputMechanism == null) {
                        // no callbacks involved
                        super.print(s);
                        return;
                }
                // A PrintWriter handles characters itself, so the text is passed through with no
                // encoding step.
                if (outputMechanism instanceof PrintWriter) {
                        super.print(s);
                        return;
                }
                // OutputStream
                if (respectsCharsetEncoding) {
                        // The stream path only prints text directly when the container is known to
                        // apply the response character encoding. Otherwise the text is turned into
                        // bytes here and handed to write.
                        super.print(s);
                } else {
                        // have to encode manually, using the response's declared encoding
                        String encoding = getCharacterEncoding();
                        byte[] bytes;
                        try {
                                // A null encoding from the response, or one the JVM does not
                                // support, falls back to the platform default charset. For
                                // example, with "UTF-8" the string "é" becomes two bytes.
                                bytes = encoding != null ? s.getBytes(encoding) : s.getBytes();
                        } catch (UnsupportedEncodingException e) {
                                log.warn("Unsupported response character encoding {}", encoding);
                                bytes = s.getBytes();
                        }
                        write(bytes);
                }
        }

        /**
         * analyzed is set before probing, so a failed probe is not retried and the static defaults
         * stay: line separators and println newlines respected, charset encoding not. A missing
         * current request throws inside the try and is caught the same way, and a null version
         * also leaves the defaults.
         */
        private void detectContainer() {
                analyzed = true;
                try {
                        String version = httpManager.currentRequest(false).getServerVersionInfo();
                        log.info("Detected server version to be: {}", version);
                        if (version != null) {
                                // Trace for a version whose text after the slash starts with "6.":
                                // isTomcat456 is true, so encodeContent and isBinaryContentType
                                // both give false. isCharsetRespected also gives false because
                                // none of its prefixes match. Newlines are then forced to \r\n and
                                // stream output is encoded by hand.
                                respectsLineSeparator = encodeContent(version);
                                respectsPrintlnNewline = isBinaryContentType(version);
                                respectsCharsetEncoding = isCharsetRespected(version);
                        }
                } catch (RuntimeException e) { // catch everything
                        log.error("Problem analyzing server version for traints", e);
                }
                if (!respectsLineSeparator) {
                        log.info("Container doesn't respect line separator - forcing to \\r\\n");
                } else {
                        log.info("Container respects line separators");
                }
                if (!respectsCharsetEncoding) {
                        log.info("Container doesn't respect ServletResponse.setCharacterEncoding() on ServletOutputStream - autocorrecting.");
                } else {
                        log.info("Container respects ServletResponse.setCharacterEncoding() on ServletOutputStream.");
                }
        }

        /**
         * True only when the version matches none of isTomcat456, isJBoss and isCharsetSupported.
         * Its result becomes respectsLineSeparator.
         */
        private boolean encodeContent(String version) {
                return !isTomcat456(version) && !isJBoss(version) && !isCharsetSupported(version);
        }

        private boolean isCharsetSupported(String version) {
                return version.startsWith("WebLogic Server 10.3") || version.startsWith("WebLogic Server 11");
        }

        /**
         * Its result becomes respectsPrintlnNewline. It is false for exactly the versions that
         * isTomcat456 or isJBoss accept.
         */
        private boolean isBinaryContentType(String version) {
                return !isTomcat456(version) && !isJBoss(version);
        }

        /**
         * Its result becomes respectsCharsetEncoding. Any one of the three prefix checks is enough
         * to make it true.
         */
        private boolean isCharsetRespected(String version) {
                return isJetty9(version) || isTomcat5(version) || isWebLogic(version);
        }

        private boolean isWebLogic(String version) {
                return version.startsWith("WebLogic");
        }

        private boolean isJetty9(String version) {
                return version.startsWith("jetty/9");
        }

        private boolean isJBoss(String version) {
                return version.startsWith("JBoss Web") || version.startsWith("JBossWeb");
        }

        private boolean isTomcat5(String version) {
                return version.startsWith("Apache Tomcat/5");
        }

        /**
         * Takes the text after the first '/', which the prefix check guarantees exists, and tests
         * for a 4., 5. or 6. major version. A version ending in "/6.0.35" yields "6.0.35" and
         * true.
         */
        private boolean isTomcat456(String version) {
                if (!version.startsWith("Apache Tomcat/"))
                        return false;
                try {
                        // break the version up
                        String number = version.substring(version.indexOf('/') + 1);
                        log.debug("Version number: " + number);
                        return (number.startsWith("4.") || number.startsWith("5.") || number.startsWith("6."));
                } catch (Exception e) {
                        log.error("Problem looking at version " + version);
                }
                return false;
        }

        /**
         * Reads a field named response declared on the concrete class itself (getDeclaredField
         * does not search superclasses), forces it accessible and calls that object's public
         * getStatus. A null field or any failure yields 200, and unlike getStatus a 0 from this
         * path is returned as is.
         */
        private int getInnerResponseStatus() {
                try {
                        Object response = responseRef.get();
                        Field f = response.getClass().getDeclaredField("response");
                        f.setAccessible(true);
                        response = f.get(response);
                        if (response != null) {
                                return ((Integer) response.getClass().getMethod("getStatus", ObjectShare.EMPTY_CLASS_ARRAY)
                                                .invoke(response, ObjectShare.EMPTY_OBJ_ARRAY)).intValue();
                        }
                        log.warn("Null response in facade, assuming 200.");
                } catch (Exception e) {
                        log.warn("Couldn't resolve inner class. Assuming status is 200", e);
                }
                return 200;
        }
        
        @Override
        public String getContentType() {
                // Any failure here, including a collected response, is logged and yields null.
                String contentType = null;
                try {
                        Object response = responseRef.get();
                        contentType = (String) response.getClass().getMethod("getContentType", ObjectShare.EMPTY_CLASS_ARRAY)
                                        .invoke(response, ObjectShare.EMPTY_OBJ_ARRAY);
                } catch (Exception e) { // catch everything
                        log.error("Problem reading response content type", e);
                }
                return contentType;
        }
        
        @Override
        public String getCharacterEncoding() {
                // A null result here makes print fall back to the platform default charset when it
                // encodes stream output by hand.
                String characterEncoding = null;
                try {
                        Object response = responseRef.get();
                        characterEncoding = (String) response.getClass().getMethod("getCharacterEncoding", ObjectShare.EMPTY_CLASS_ARRAY)
                                        .invoke(response, ObjectShare.EMPTY_OBJ_ARRAY);
                } catch (Exception e) { // catch everything
                        log.error("Problem reading response character encoding", e);
                }
                return characterEncoding;
        }

        // ///////////////////////////////////////////////////////////////////
        // sensor callbacks
        // ///////////////////////////////////////////////////////////////////

        @Sensor
        public void onOutputStreamRetrieved(OutputStream os) {
                // Only the first retrieved stream or writer is kept, and a later retrieval of
                // either kind leaves it unchanged. print and println therefore keep handling
                // output according to the type of the first mechanism.
                if (!trackOutput) {
                        return;
                }
                if (outputMechanism == null) {
                        outputMechanism = os;
                }
        }

        @Sensor
        public void onWriterRetrieved(PrintWriter pw) {
                if (!trackOutput) {
                        return;
                }
                if (outputMechanism == null) {
                        outputMechanism = pw;
                }
        }

        /**
         * Identity comparison, so only the exact captured object matches. While nothing has been
         * captured, only a null candidate matches.
         */
        @Sensor
        public boolean isOutputWriter(Object candidate) {
                return outputMechanism == candidate;
        }

        // ///////////////////////////////////////////////////////////////////
        // static class data
        // ///////////////////////////////////////////////////////////////////

        private static boolean analyzed = false;
        /**
         * These trait flags are static, so the first detection applies to every response in the
         * JVM. The initial values shown here are what remains when detection fails or the version
         * is null.
         */
        private static boolean respectsCharsetEncoding = false;
        private static boolean respectsLineSeparator = true;
        private static boolean respectsPrintlnNewline = true;
        // Output is captured only while response scanning is on (contrast.scanresponses).
        private static final boolean trackOutput = !ResponseEndHandler.responseScanningDisabled;

        private static final HttpManager httpManager = HttpManager.get();
        private static final Logger log = LoggerFactory.getLogger(J2EEHttpResponse.class);

        // ///////////////////////////////////////////////////////////////////
        // instance data
        // ///////////////////////////////////////////////////////////////////

        WeakReference<Object> responseRef;
        // once the user starts writing set this
        Object outputMechanism;
}
