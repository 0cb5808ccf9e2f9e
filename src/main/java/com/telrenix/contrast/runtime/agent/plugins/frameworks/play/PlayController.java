/*
 * Receives calls injected into Play classes and turns them into the agent's request, response and
 * application records. onRequestReceived registers a PlayHttpRequest with the HttpManager and
 * finds or registers a PlayApplication with the ApplicationManager. onControllerEnter attaches a
 * PlayHttpResponse built from the controller context, onStatusSet records status codes on that
 * response, and onControllerExit ends the request when the outermost controller call returns. A
 * static scope tracker shared by the enter and exit sensors lets nested controller calls pass
 * through, so only the outermost pair does work. Each sensor that does work switches Contrast off
 * on entry and back on in a finally block or before returning.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.play;

import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.ApplicationManager;
import com.telrenix.contrast.runtime.HttpManager;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.Sensor;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.apps.Language;
import com.telrenix.contrast.runtime.agent.apps.play.PlayApplication;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.HttpResponse;
import com.telrenix.contrast.runtime.util.BinaryScopeTracker;
import com.telrenix.contrast.runtime.util.ObjectShare;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * Sensors to intercept Play http requests
 * 
 */
@DontObfuscate
public class PlayController
{
    /**
     * Shared by the enter and exit sensors: every enter call enters a scope and every exit call
     * leaves one, and work is done only when get() reads 1, the outermost controller call. Calls
     * must come in matched pairs or the reading stays off from then on.
     */
    private static BinaryScopeTracker scopeTracker = new BinaryScopeTracker();

    private static final Logger logger = Logger.getLogger(PlayController.class);

    @Sensor
    public static void onControllerEnter(Class<?> controller) {
        // Switched off before the scope check, so both the nested path and the outer path below
        // must switch it back on, and each of them does.
        EventController.turnOffContrast();
        // The scope is entered even for nested calls, because onControllerExit leaves one scope
        // for every call, nested or not.
        scopeTracker.enterScope();
        // nested controller calls turn Contrast back on and return here
        if (scopeTracker.get() != 1) {
            EventController.turnOnContrast();
            return;
        }
        try
        {
            logger.debug("onController enter w/ context" + controller);
            HttpResponse currentResponse = httpManager.currentResponse();
            // A response is built only when the HttpManager holds none, so an existing response is
            // kept rather than replaced.
            if (currentResponse == null)
            {
                logger.debug("Setting up Play response..");
                // buildResponse logs and returns null if reflection fails, and that null is still
                // handed to the manager.
                currentResponse = buildResponse(controller);
                httpManager.currentResponse(currentResponse);
                logger.debug("Play response configured!");
            }
        }
        catch (Exception e)
        {
            logger.error("Couldn't parse Play request", e);
            return;
        }
        finally {
            EventController.turnOnContrast();
        }
    }
    
    @Sensor
    public static void onControllerExit() {
        EventController.turnOffContrast();
        logger.debug("Exiting controller [scope=" + scopeTracker.get() + "]");
        try
        {
            // Exit work runs only for the outermost call; nested exits go straight to the finally
            // block, which still leaves their scope.
            if (scopeTracker.get() != 1) {
                return;
            }
            HttpRequest cur = httpManager.currentRequest(false);
            // The end event is sent only when a current request is found.
            if (cur != null) {
                logger.info("Received end request event");
                httpManager.onRequestEnd();
            }
        }
        catch (Exception e)
        {
            logger.error("Problem issuing onControllerExit event", e);
            return;
        }
        finally {
            // Leaving the scope in finally keeps the count balanced on every path, including the
            // early return for nested calls and a failing onRequestEnd.
            scopeTracker.leaveScope();
            EventController.turnOnContrast();
        }
    }
    
    @Sensor
    public static void onRequestReceived(Class<?> controller, Object httpRequest) {
        try
        {
            EventController.turnOffContrast();
            logger.debug("Hit request obj: " + httpRequest.getClass().getName());
            
            // Stays null unless this call creates the request, and that decides below whether the
            // application is told about it.
            PlayHttpRequest request = null;
            HttpRequest currentRequest = httpManager.currentRequest(false);
            // A request that is already registered is kept; a parse failure is logged here without
            // stopping application discovery below.
            if (currentRequest == null)
            {
                try
                {
                    request = new PlayHttpRequest(httpRequest);
                    httpManager.currentRequest(request);
                    httpManager.onRequestStart(request);
                }
                catch (Exception e)
                {
                    logger.error("Couldn't parse Play request", e);
                }
            }
            // Discovery runs even if request creation failed, but the new application gets
            // onRequestStart only when this same call created the request.
            if (applicationManager.current() == null)
            {
                try
                {
                    Application application = findOrCreateApplication(controller);
                    if (request != null) {
                        application.onRequestStart(request);
                    }
                    applicationManager.current(application);
                }
                catch (Exception e)
                {
                    logger.error("Couldn't discover Play app", e);
                }
            }
        }
        catch (Exception e)
        {
            logger.warn("Problem encountered during Controller processing", e);
            return;
        }
        finally {
            EventController.turnOnContrast();
        }
    }

    @Sensor
    public static void onStatusSet(int status) {
        EventController.turnOffContrast();
        try
        {
            // With no response attached yet, for example a status set before onControllerEnter,
            // the value is dropped. The cast expects the response that buildResponse made; a
            // response of another type makes it throw, which the catch below logs.
            HttpResponse response = httpManager.currentResponse();
            if (response != null) {
                ((PlayHttpResponse) response).setStatus(status);
            }
        }
        catch (Exception e)
        {
            logger.error("Problem handling status being set", e);
            return;
        }
        finally {
            EventController.turnOnContrast();
        }
    }
    
    /**
     * Only logs; the request end is signalled from onControllerExit.
     */
    @Sensor
    public static void onRequestCompletion() {
        logger.debug("Request completed");
    }

    /**
     * Returns our HttpResponse subclass wrapping the current Play response
     */
    private static HttpResponse buildResponse(Class<?> controllerClass) {
        PlayHttpResponse response = null;
        try
        {
            // Reads the response in two reflective steps on the class passed from the injected
            // code: its static current() gives a context object, and response() called on that
            // object gives the Play response.
            Object currentObj = controllerClass.getMethod("current", ObjectShare.EMPTY_CLASS_ARRAY).invoke(null,
                    ObjectShare.EMPTY_OBJ_ARRAY);
            Object playResponse = controllerClass.getMethod("response", ObjectShare.EMPTY_CLASS_ARRAY).invoke(
                    currentObj, ObjectShare.EMPTY_OBJ_ARRAY);
            response = new PlayHttpResponse(playResponse);
        }
        catch (Exception e)
        {
            logger.error("Problem reading response in Play processing", e);
        }
        // Null when either reflective call fails, since the exception is logged and not rethrown.
        return response;
    }
    
    /**
     * Finds the registered Play application, or creates one if necessary
     * 
     * @param controllerClass class exposing a static application() method
     * @return the corresponding application
     * @throws Exception
     */
    private static Application findOrCreateApplication(Class<?> controllerClass) throws Exception
    {
        Application app = null;
        // The Play application object comes from the static application() of the passed class; its
        // path() File is used only for the display name and the resolved path.
        Object playApplication = controllerClass.getMethod("application", ObjectShare.EMPTY_CLASS_ARRAY).invoke(null, ObjectShare.EMPTY_OBJ_ARRAY);
        File path = (File) playApplication.getClass().getMethod("path", ObjectShare.EMPTY_CLASS_ARRAY).invoke(playApplication, ObjectShare.EMPTY_OBJ_ARRAY);
        // Lookup and registration use the fixed path "/" with Language.Play, so every call looks
        // for the same entry whatever directory the application lives in.
        String playPath = "/";
        app = applicationManager.findApplicationByPath(playPath, Language.Play, false);

        // The lookup is repeated while holding the application collection's lock, and creation
        // happens inside the same block, so a thread that missed the unlocked lookup checks again
        // before creating its own application.
        synchronized(applicationManager.getApplications()) {
            if (app == null) {
                app = applicationManager.findApplicationByPath(playPath, Language.Play, false);
            }
            if (app == null) {
                app = new PlayApplication();

                String resolvedPath = path.getPath();
                app.setDisplayName(readAppName(resolvedPath));
                app.setPath(playPath);
                app.setResolvedPath(resolvedPath);
                app.setResolved(true);
                app.setResolvedPath(resolvedPath);
                app.setLanguage(Language.Play);
                applicationManager.registerApplication(app);
            }
        }
        return app;
    }
    
    /**
     * Takes the name from build.sbt in the application directory: each trimmed line starting with
     * name is split on :=, the right side is trimmed, and one leading and one trailing double
     * quote are removed, so name := "shop" gives shop. A later matching line overrides an earlier
     * one, and a line with no := is skipped.
     */
    private static String readAppName(String appPath) {
        File appDir = new File(appPath);
        File buildSbt = new File(appDir, "build.sbt");
        String appName = null;
        if (buildSbt.exists()) {
            FileReader reader = null;
            try {
                 reader = new FileReader(buildSbt);
                 List<String> lines = IOUtils.readLines(reader);
                 for (String line : lines) {
                     line = line.trim();
                     if (line.startsWith("name")) {
                         String[] segments = line.split(":=");
                         if (segments.length <= 1) {
                             continue;
                         }
                         appName = segments[1].trim();
                         if (appName.startsWith("\"")) {
                             appName = appName.substring(1);
                         }
                         if (appName.endsWith("\"")) {
                             appName = appName.substring(0, appName.length()-1);
                         }
                     }
                 }
            } catch (IOException e) {
                logger.error("Problem reading app name", e);
            }
        } 
        // When nothing was found, for example no build.sbt, no matching line or a read error, the
        // last element of the directory path is used, so apps/shop gives shop.
        if (StringUtil.isEmpty(appName)) {
            appName = appDir.getName();
            logger.warn("Can't find any application name in build.sbt  - defaulting to directory name: " + appName);
        }
        return appName;
    }

    /**
     * Singleton managers shared by all sensors; the current request, response and application are
     * held in them, not in this class.
     */
    private static ApplicationManager applicationManager = ApplicationManager.get();
    private static HttpManager httpManager = HttpManager.get();
}
