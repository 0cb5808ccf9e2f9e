/*
 * Receives calls from rewritten ColdFusion bytecode and turns them into agent state. When an
 * application tag starts, startScope uses reflection to read the app path and servlet application
 * from the ColdFusion context. It fills in the matching ColdFusionApplication (version, root,
 * display name, path), makes it current and starts the request on it. When the template loader
 * creates an instance, processNewTemplate adds that template to whichever application is current,
 * so it records nothing until startScope has set a ColdFusionApplication as current. Both methods
 * are static and log failures instead of throwing into the host code.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.coldfusion;

import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.ApplicationManager;
import com.telrenix.contrast.runtime.HttpManager;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.Sensor;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.apps.Language;
import com.telrenix.contrast.runtime.agent.apps.coldfusion.ColdFusionApplication;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.util.ObjectShare;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * <p>
 * Intended to be invoked from ASM instrumented code.  Do not obfuscate.
 * </p>
 */
@DontObfuscate
public class ColdFusionController {

    private static final Object[] EMPTY_ARGS = new Object[0];
    /**
     * Shared argument arrays for reflective calls, reused so no array is built per call; ROOT_ARGS
     * asks getRealPath for "/".
     */
    private static final Object[] ROOT_ARGS = { "/" };

    private static final Logger LOG = LoggerFactory.getLogger(ColdFusionController.class);
    private static ApplicationManager applicationManager = ApplicationManager.get();
    private static final HttpManager httpManager = HttpManager.get();

    /**
     * Intended to be invoked from ASM instrumented code.  Do not obfuscate.
     */
    @Sensor public static void startScope(String appName, Object context) {
        // An empty name returns without touching the current application, unlike a null context
        // below, which clears it.
        if (StringUtil.isEmpty(appName)) {
            LOG.debug("Received empty app name!");
            return;
        }
        if (context == null) {
            LOG.debug("Received a null context! Exiting app scope.");
            applicationManager.current(null);
            return;
        }

        try {
            Class contextClass = context.getClass();

            // getDeclaredMethod and getDeclaredField only see members declared on the context's
            // own class, not inherited ones; a miss throws and ends in the outer catch.
            String appPath = (String)contextClass.getDeclaredMethod("getApplicationPath", ObjectShare.EMPTY_CLASS_ARRAY).invoke(context, EMPTY_ARGS);

            Field applicationField = contextClass.getDeclaredField("application");
            applicationField.setAccessible(true);

            Object application = applicationField.get(context);

            LOG.debug("In CF context of app={},path={} [obj={}]", appName, appPath, application);

            if (StringUtil.isEmpty(appPath) || application == null) {
                LOG.debug("Not enough data passed in context - leaving.");
                return;
            }

            HttpRequest request = httpManager.currentRequest();
            if (request == null) {
                LOG.debug("No HTTP request during context setting - leaving.");
                return;
            }

            // The cast expects the manager to return a ColdFusionApplication for this language; a
            // wrong type or null result throws and lands in the outer catch.
            ColdFusionApplication app = (ColdFusionApplication)applicationManager.findApplicationByName(appName, Language.ColdFusion);

            // if the platform version is not yet known, look it up
            if (!app.isVersionKnown()) {
                // Nested try, so a missing scope entry or a short version string is only logged
                // and the app is still resolved below.
                try {
                    // The same get Method is invoked on server and cf, so Method.invoke requires
                    // each of them to be an instance of hiddenScope's class.
                    Object hiddenScope = contextClass.getDeclaredField("hiddenScope").get(context);
                    Method getMethod = hiddenScope.getClass().getDeclaredMethod("get", Object.class);
                    Object server = getMethod.invoke(hiddenScope, "SERVER");
                    Object cf = getMethod.invoke(server, "COLDFUSION");
                    app.setRootPath((String) getMethod.invoke(cf, "ROOTDIR"));
                    // productVersion should be something like {major},{minor},{servicePack},{build}
                    String[] productVersion = ((String)getMethod.invoke(cf, "PRODUCTVERSION")).split(",");
                    // Example: "11,0,5,1234" gives major 11, minor 0, service pack 5 and build
                    // 1234. Fewer than four parts throw ArrayIndexOutOfBoundsException after the
                    // earlier setters have already run.
                    app.setMajorVersion(productVersion[0]);
                    app.setMinorVersion(productVersion[1]);
                    app.setServicePack(productVersion[2]);
                    app.setBuild(productVersion[3]);
                } catch (Exception e) {
                    LOG.error("Problem looking up ColdFusion platform version", e);
                }
            }

            app.setDisplayName(appName);
            app.setResolvedPath(appPath);

            // Get the app path relative to the servlet root.
            final String realServletRoot = getWebRoot(application);
            LOG.debug("getRealServletRoot: " + realServletRoot);
            // Example: appPath "/srv/www/shop" with web root "/srv/www" gives "/shop". With a null
            // or not-shorter root, the part from the last slash is used: "/a/b/shop" gives "/shop"
            // and "/a/b/" gives "/". A path with no slash at all is kept whole.
            if (realServletRoot != null && realServletRoot.length() < appPath.length()) {
                app.setPath(appPath.substring(realServletRoot.length()));
            } else if (appPath.indexOf('/') != -1) {
                // fallback: take from the last slash
                String path = appPath.substring(appPath.lastIndexOf('/'));
                if (!path.startsWith("/")) {
                    path = "/" + path;
                }
                app.setPath(path);
            } else {
                app.setPath(appPath);
            }

            // The app is marked resolved and made current before onRequestStart receives the
            // request.
            app.setResolved(true);
            applicationManager.current(app);
            app.onRequestStart(request);
        } catch (Exception e) {
            // Reflective failures are logged and swallowed so the instrumented doStartTag returns
            // normally; a failure before the app is made current leaves the current application
            // unchanged.
            LOG.error("Problem getting app context", e);
        }
    }

    /**
     * Intended to be invoked from ASM instrumented code.  Do not obfuscate.
     * Records a template just instantiated by ColdFusion in the current app. arg1 is the
     * template's path; line 0 marks the template as loaded without claiming a covered line.
     */
    @Sensor public static void processNewTemplate(Object newInstance, Object arg1) {
        Application app = applicationManager.current();
        // A template loaded while no ColdFusion app is current, or with a null path, is dropped.
        if (app instanceof ColdFusionApplication && arg1 != null) {
            ((ColdFusionApplication) app).addTemplate(arg1.toString(), 0);
        }
    }

    /**
     * Returns what the servlet application's own getRealPath reports for "/", or null when the
     * lookup throws. The caller treats null as no root and falls back to cutting at the last
     * slash.
     */
    private static String getWebRoot(Object application) {
        String realServletRoot = null;
        try {
            realServletRoot = (String)application.getClass().getDeclaredMethod("getRealPath", String.class).invoke(application, ROOT_ARGS);
        } catch (Exception e) {
            LOG.error("Problem getting web root", e);
        }
        return realServletRoot;
    }
}
