package com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee;

import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.ApplicationManager;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.HttpManager;
import com.telrenix.contrast.runtime.agent.ContrastEngine;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.Sensor;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.apps.Language;
import com.telrenix.contrast.runtime.agent.apps.webprofile.WebApp;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;
import com.telrenix.contrast.runtime.container.ServerTarget;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.HttpResponse;
import com.telrenix.contrast.runtime.policy.rules.providers.HttpWatcher;
import com.telrenix.contrast.runtime.policy.rules.providers.RuleProvider;
import com.telrenix.contrast.runtime.util.BinaryScopeTracker;
import com.telrenix.contrast.runtime.util.ColdFusionUtil;
import com.telrenix.contrast.runtime.util.ObjectShare;
import com.telrenix.contrast.runtime.util.PlayDetector;
import com.telrenix.contrast.runtime.util.StringUtil;
import com.telrenix.contrast.runtime.util.config.PrivilegedReflection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * J2EE Controller. A generic controller for the common J2EE entry points into
 * the application (filters, servlets, servlet context listeners, servlet
 * request listeners). Servlet API objects are accessed through reflection.
 */
@DontObfuscate
public class J2EEController {
	
	private static J2EEController instance=null;
	
	/**
	 * Returns the shared controller, creating it on first use.
	 * @return
	 */
	public static J2EEController get() {
		// Created on the first call; later calls return the same instance.
		return (instance != null ? instance : (instance = new J2EEController())); 
	}
    
	@Sensor
	public void enterParameterResolutionScope() {
		parameterScope.enterScope();
	}
	
	@Sensor
	public void leaveParameterResolutionScope() {
		parameterScope.leaveScope();
	}
	
    /**
     * Depth of nested parameter-resolution calls; processParametersResolved only acts when this
     * reads 1.
     */
    private final BinaryScopeTracker parameterScope = new BinaryScopeTracker();
	
    /**
     * This sensor is hit when parameters have been resolved in the {@link ServletRequest}
     * object. This allows us to go retrieve any parameters that may have been otherwise
     * set by the app AFTER its request/etc. objects have been set up.
     * <p>
     * It only acts when the {@link #parameterScope} is entered once, so only the
     * outermost parameter resolution is handled, and only once per request.
     * <p>
     * Contrast's own event reporting is turned off while this runs via
     * {@link EventController#turnOffContrast()}.
     * @param servletRequest
     */
    @Sensor
    public void processParametersResolved(Object servletRequest) {
	    // Contrast is switched off for the whole body and back on in the finally block, so every
	    // early return below still re-enables it.
	    try {
	    	// block Contrast from re-entering itself
	    	EventController.turnOffContrast();
	    	
	    	// Nested resolution calls at a depth above 1 are ignored, so the copy happens only at
	    	// the outermost level.
	    	if (parameterScope.get()!=1) {
	    		return;
	    	}
	    	
	    	HttpRequest request = httpManager.currentRequest(false);
	    	// With no request on this thread, or parameters already copied, there is nothing to
	    	// do; this keeps the copy to once per request.
	    	if (request==null || request.isParametersResolved()) {
	    		return;
	    	}
	    	
	    	// the app has resolved its parameters, so copy them into our own model
	    	// once and mark them as resolved
	    	logger.debug("Detected the app asked for parameters. Adding to our own model.");
	    	Method method = servletRequest.getClass().getMethod("getParameterMap",ObjectShare.EMPTY_CLASS_ARRAY);
			PrivilegedReflection.makeAccessible(method, true);
			Map parameterMap = (Map)method.invoke(servletRequest, ObjectShare.EMPTY_OBJ_ARRAY);
			Map <String, String[]>settable = new HashMap<String,String[]>();
	    	for(String name : (Set <String>)parameterMap.keySet()) {
	    		String[]values = (String[])parameterMap.get(name);
	    		// Each values array is copied, so later changes the app makes to its own arrays do
	    		// not show in the model; the strings themselves are shared.
	    		String[]values2 = new String[values.length];
	    		System.arraycopy(values, 0, values2, 0, values.length);
	    		settable.put(new String(name),values2);
	    	}
	    	// This replaces the "=N/A" placeholder map set in setCurrentHttpRequest.
	    	request.setParameters(settable);
	    	request.resolvedParameters();
	    } catch (Throwable e) {
	    	logger.error("Problem resolving request parameters after app did",e);
		} finally {
	    	EventController.turnOnContrast();
	    }
    }
	
	@Sensor
	public void enterHttpScope() {
		httpScope.enterScope();
	}
	
	@Sensor
	public void leaveHttpScope() {
		httpScope.leaveScope();
		// Request end is signalled only when the outermost HTTP scope is left and the depth is
		// back to 0.
		if (httpScope.get()==0) {
			httpManager.onRequestEnd();
		}
	}
    
    /**
     * Set up any watchers of this request, define app, do the logic common to all
     * receivers of a {@link ServletRequest}.
     * @param servletRequest
     * @param servletResponse
     */
    @Sensor
    public void processHttpRequest(Object servletRequest, Object servletResponse) {
    	try {
	    	// block Contrast from re-entering itself
	    	EventController.turnOffContrast();
	    	
    		// The URL line is built before the depth check, so nested entries are logged too with
    		// their depth, e.g. "[URL 2] /shop/cart".
    		StringBuilder sb = new StringBuilder();
    		sb.append("[URL ");
    		sb.append(httpScope.get());
    		sb.append("] ");
    		// A failure to read the URI only changes the log text to " (null) "; it does not stop
    		// request setup.
    		try {
	    		Method method = servletRequest.getClass().getMethod("getRequestURI",ObjectShare.EMPTY_CLASS_ARRAY);
	    		PrivilegedReflection.makeAccessible(method, true);
	    		String str = (String)method.invoke(servletRequest, ObjectShare.EMPTY_OBJ_ARRAY);
	    		sb.append(str);
    		} catch (Throwable e) {
    			sb.append(" (null) ");
    		}
    		// This trace is written only when the configured log level is 1 or lower.
    		if (Contrast.currentConfig().getLogLevel() <= 1) {
	    		logger.debug(">>> ");
    			logger.debug(sb.toString());
    		}

	    	
	    	// Only the outermost HTTP entry (depth 1) sets up the request; nested filters or
	    	// servlets in the same request return here.
	    	if (httpScope.get()!=1) {
	    		return;
	    	}
	    	
	    	// adds a HttpRequest and a HttpResponse to request and response scope
	    	HttpRequest request = setCurrentHttpRequest(servletRequest,servletResponse);
	    	
			// ColdFusion and Play apps already have the request and response models on the thread,
			// but they are not linked to an Application here.
			if(ColdFusionUtil.isColdFusion()||PlayDetector.isPlayApp()){
				return;
			}

	    	String appPath = request.getContextPath();
	    	// A context path that does not start with "/" falls back to the root app, e.g. ""
	    	// gives "/", while "/shop" stays "/shop".
	    	String appName = (appPath.startsWith(rootPath)?appPath:rootPath);
			logger.debug("Detected app context path to be {}, appName={}",appPath,appName);
            
            // Link the thread to the app found for this path
			Application app = applicationManager.findApplicationByPath(appName, Language.Java);
        	applicationManager.current(app);
        	app.onRequestStart(request);

        	// If the app path is not known yet, try resolving it now
        	if (app.getResolvedPath()==null
        			&&app instanceof WebApp) {
        		// A failed lookup is only logged; the app is still marked resolved below.
        		if (!resolveAppPath(app,servletRequest)) {
        			logger.error("Failed to immediately resolve app path for {}", appName);
        		} else {
	    			try {
			    		// web.xml is read only after a path was found; when the file cannot be
			    		// read, readWebXml returns null and that null is passed to the rule
			    		// providers.
			    		String buffer = readWebXml(((Application)app).getResolvedPath());
			    		((WebApp)app).notifyRuleProviders(buffer);
	    			} catch (Exception e) {
	    				logger.error("Problem parsing web.xml",e);
	    			}
	    		}
	    		logger.debug("Marking app {} as resolved.",appName);
	    		app.setResolved(true);
	    	}
	    	
	    	// This is the response that setCurrentHttpRequest registered above.
	    	HttpResponse response = httpManager.currentResponse();
    		// The manager learns of the request before the response, and of both only after the
    		// app has been set up.
    		httpManager.onRequestStart(request);
        	httpManager.onResponseStart(request,response);
	    } catch (Exception e) {
	    	logger.error("Error adding HTTP tracking to thread: {}", e.getMessage(), e);
			e.printStackTrace();
		} finally {
	    	EventController.turnOnContrast();
	    }
    }
    
	public void enterHttpResponseHeaderScope() {
		responseHeaderScope.enterScope();
	}
	
	public void leaveHttpResponseHeaderScope() {
		responseHeaderScope.leaveScope();
	}
	
	/**
	 * Builds the J2EE request model from the servlet request by reflection and registers it, along
	 * with a response wrapper, as the current request and response on httpManager. Reflection
	 * failures outside the session block propagate to the caller.
	 */
	public HttpRequest setCurrentHttpRequest(Object servletRequest,Object servletResponse) throws Exception {
		
		// get a J2EE HTTP Request object
    	HttpRequest request = new J2EEHttpRequest();
        request.reset();

        Method contextPathGetter = servletRequest.getClass().getMethod("getContextPath", ObjectShare.EMPTY_CLASS_ARRAY);
        PrivilegedReflection.makeAccessible(contextPathGetter, true);
        String str = (String)contextPathGetter.invoke(servletRequest,ObjectShare.EMPTY_OBJ_ARRAY);
        // Copies the string so the model does not hold the container's instance; null stays null.
        str = (String)(str!=null ? new String(str):null);
        request.setContextPath(str);
        
        Method methodGetter = servletRequest.getClass().getMethod("getMethod", ObjectShare.EMPTY_CLASS_ARRAY);
        PrivilegedReflection.makeAccessible(methodGetter, true);
        str = (String)methodGetter.invoke(servletRequest,ObjectShare.EMPTY_OBJ_ARRAY);
        str =(String)(str!=null ? new String(str):null);
        request.setMethod(str);
            
        Method queryStringGetter = servletRequest.getClass().getMethod("getQueryString", ObjectShare.EMPTY_CLASS_ARRAY);
        PrivilegedReflection.makeAccessible(queryStringGetter, true);
        str = (String)queryStringGetter.invoke(servletRequest,ObjectShare.EMPTY_OBJ_ARRAY);
        str     = (String)(str!=null ? new String(str):null);
        request.setQueryString(str);
                
        Method uriGetter = servletRequest.getClass().getMethod("getRequestURI",ObjectShare.EMPTY_CLASS_ARRAY);
        PrivilegedReflection.makeAccessible(uriGetter, true);
        str = (String)uriGetter.invoke(servletRequest, ObjectShare.EMPTY_OBJ_ARRAY);
        // getRequestURI has to return non-null here; a null ends the whole setup with an
        // exception.
        str = new String(str);
        request.setUri(str);
        
        // set the version
        Method protocolGetter = servletRequest.getClass().getMethod("getProtocol", ObjectShare.EMPTY_CLASS_ARRAY);
        PrivilegedReflection.makeAccessible(protocolGetter, true);
        str = (String)protocolGetter.invoke(servletRequest, ObjectShare.EMPTY_OBJ_ARRAY);
        // Keeps the text from the slash on, e.g. "HTTP/1.1" gives idx 4 and "/1.1"; with no slash
        // the version is null. The Host header check below later replaces this value.
        int idx = (str!=null ? str.indexOf('/') : -1);
        if (idx != -1) {
        	str = new String(str.substring(idx));
        } else {
            str = null;
        }
        request.setVersion(str);
		
        Method secureGetter =  servletRequest.getClass().getMethod("isSecure", ObjectShare.EMPTY_CLASS_ARRAY);
        PrivilegedReflection.makeAccessible(secureGetter, true);
        // Read outside the session block, so the scheme is still set when that block fails.
        boolean isSecure    = (Boolean)secureGetter.invoke(servletRequest,ObjectShare.EMPTY_OBJ_ARRAY);
        
        // check the app server by calling session.
        try {
        	// getSession(true) makes the container create a session if the request has none.
        	Method sessionGetter = servletRequest.getClass().getMethod("getSession",ObjectShare.SINGLE_BOOLEAN_ARRAY);
        	PrivilegedReflection.makeAccessible(sessionGetter, true);
        	Object session = sessionGetter.invoke(servletRequest,ObjectShare.TRUE_OBJ_ARRAY);
            if (session != null) {
            	Method servletContextGetter = session.getClass().getMethod("getServletContext", ObjectShare.EMPTY_CLASS_ARRAY);
            	PrivilegedReflection.makeAccessible(servletContextGetter, true);
            	Object context = servletContextGetter.invoke(session,ObjectShare.EMPTY_OBJ_ARRAY);
                if (context != null) {
                    // set the server info
                	Method serverInfoGetter = context.getClass().getMethod("getServerInfo",ObjectShare.EMPTY_CLASS_ARRAY);
                	PrivilegedReflection.makeAccessible(serverInfoGetter, true);
                	String serverInfo = (String)serverInfoGetter.invoke(context,ObjectShare.EMPTY_OBJ_ARRAY);
                    request.setServerVersionInfo(serverInfo);

                    // coldfusion check
                    Method initParamGetter = context.getClass().getMethod("getInitParameter",ObjectShare.SINGLE_STRING_ARRAY);
                    PrivilegedReflection.makeAccessible(initParamGetter, true);
                    // Any non-null value of this init parameter tags the request as ColdFusion;
                    // only the presence of the key is recorded.
                    str = (String)initParamGetter.invoke(context,"cf.class.path");
                    if (str != null) {
                        request.getProperties().put("coldfusion", "");
                    }
                }
            }
        } catch (Exception e) {
        	// A failure here is logged, and setup continues without server info or the ColdFusion
        	// tag.
        	logger.error("Problem analyzing session/servlet context of app. Possibly misidentified ColdFusion app.",e);
        }
        request.setProtocol((isSecure ? "https" : "http"));
        

		// Process headers; names are looked up ignoring case, as HTTP defines them (Tomcat hands them on lower-cased)
		Map headers = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		Method headerNames = servletRequest.getClass().getMethod("getHeaderNames", ObjectShare.EMPTY_CLASS_ARRAY);
        PrivilegedReflection.makeAccessible(headerNames, true);
        Enumeration e = (Enumeration)headerNames.invoke(servletRequest,ObjectShare.EMPTY_OBJ_ARRAY);
        // getHeaders returns every value for a name, so repeated headers keep all their values in
        // order.
        Method headerGetter = servletRequest.getClass().getMethod("getHeaders",String.class);
        PrivilegedReflection.makeAccessible(headerGetter, true);
        boolean hostFound = false;
        while (e.hasMoreElements()) {
        	String headerName =(String)e.nextElement();
        	Enumeration e2 = (Enumeration)headerGetter.invoke(servletRequest, headerName);
        	// Header names are case-insensitive (Tomcat hands them over lower-cased).
        	if ("Host".equalsIgnoreCase(headerName)) {
        		hostFound = true;
        	}
        	List valueList = new ArrayList(25);
        	while (e2.hasMoreElements()) {
        		str = (String)e2.nextElement();
        		valueList.add(new String(str));
        	}
     	   // A header with no values gives a zero-length array, not null.
     	   String[]values = (String[])valueList.toArray(new String[valueList.size()]);
    	   headers.put(
    			   new String(headerName),
    			   values);
        }
        request.setHeaders(headers);
        logger.debug("Just added " + headers.size() + " headers");
        
        // If no host header, then this is an HTTP 1.0
        if (hostFound) {
        	request.setVersion("1.1");
        } else {
        	request.setVersion("1.0");
        }

        // Placeholder parameters until the app resolves its own parameters
        Map parameters = new HashMap();
        // Placeholder that stays until processParametersResolved copies the app's own parameters.
        parameters.put("=N/A", ObjectShare.EMPTY_STRING_ARRAY); // mark as empty param
        request.setParameters(parameters);
        
        
        
        // The request is registered before the response; processHttpRequest reads the response
        // back from httpManager.
        J2EEController.httpManager.currentRequest(request);
        
		HttpResponse response = new J2EEHttpResponse(servletResponse);
		J2EEController.httpManager.currentResponse(response);

		return request;
        
	}
    
    /**
     * Reads the WEB-INF/web.xml file under the given app root.
     * @param webappRoot
     * @return the file contents, or null if it could not be read
     */
    private String readWebXml(String webappRoot) {
        FileInputStream fis = null; 
    	try {
			// For example, root "/opt/app" on a system with '/' as separator gives
			// "/opt/app/WEB-INF/web.xml".
			String realPath = webappRoot + File.separatorChar + "WEB-INF" + File.separatorChar + "web.xml";
			fis = new FileInputStream(realPath);
			byte []buffer = IOUtils.toByteArray(fis);
	        // Decodes with the platform default charset.
	        return new String(buffer);
	    } catch (IOException e){
	    	// ok, log a warning
	    	logger.warn("Problem reading web.xml file",e);
			return null;
	    } finally {
    		// Runs on every path, including when the stream was never opened and fis is still
    		// null.
    		IOUtils.closeQuietly(fis);
	    }
	}
	
    private static final String rootPath="/";
    private static final Object[] trueArgs = new Object[] { true };
    private static final Object[] slashArgs = new Object[] { rootPath };
    private static final ApplicationManager applicationManager = ApplicationManager.get();
    private static final HttpManager httpManager = HttpManager.get();
    
	/**
	 * Tries three sources for the app root, in order: request getRealPath("/"), the session's
	 * servlet context getRealPath("/"), then the server target. Returns false when there is no
	 * session or the last source gives an empty path. Reflection failures propagate.
	 */
	private boolean resolveAppPath(Application app, Object servletRequest) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, MalformedURLException {

		String appRoot=null;
		
    	Method realPathGetter;
		realPathGetter = servletRequest.getClass().getMethod("getRealPath",String.class);
		PrivilegedReflection.makeAccessible(realPathGetter, true);
		appRoot = (String)realPathGetter.invoke(servletRequest,slashArgs);
    	if (!StringUtil.isEmpty(appRoot)) {
    		logger.debug("Resolved app path to: {}", appRoot);
    		app.setResolvedPath(appRoot);
    	} else {
    		logger.debug("Real path root was empty. Trying getServletContext().getRealPath()");
    		// As in setCurrentHttpRequest, passing true lets the container create a session.
    		Method sessionGetter = servletRequest.getClass().getMethod("getSession", Boolean.TYPE);
    		PrivilegedReflection.makeAccessible(sessionGetter, true);
    		Object session = sessionGetter.invoke(servletRequest, trueArgs);
    		if (session==null) {
    			logger.debug("SESSION WAS EMPTY");
    			return false;
    		}
    		logger.debug("Real path root error, and session is not null");
    		Method servletContextGetter = session.getClass().getMethod("getServletContext", ObjectShare.EMPTY_CLASS_ARRAY);
    		PrivilegedReflection.makeAccessible(servletContextGetter, true);
    		Object context = servletContextGetter.invoke(session,ObjectShare.EMPTY_OBJ_ARRAY);
    		realPathGetter=context.getClass().getMethod("getRealPath",String.class);
    		PrivilegedReflection.makeAccessible(realPathGetter, true);
    		appRoot = (String)realPathGetter.invoke(context,slashArgs);
    		if (!StringUtil.isEmpty(appRoot)) {
    			logger.debug("Resolved app path from session context to: "+appRoot);
    			app.setResolvedPath(appRoot);
    		} else {
    			// let the server type find the app root from the servlet context
    			ServerTarget target = ContrastEngine.instance().getServerType().getTarget();
    			if (app instanceof WebApp) {
    				((WebApp)app).setReflectTarget(context);
    			}
    			appRoot = target.findAppRoot(context);
    			// The path is stored even when empty, before the emptiness check.
    			app.setResolvedPath(appRoot);
    			if (StringUtil.isEmpty(appRoot)) {
    				// there was an app path we couldn't resolve
    	    		return false;
    			}
    		}
    	}
    	    	
    	return true;
    	
	}

    /**
     * Call when the app has called {@link ServletRequest#getReader()} or
     * {@link ServletRequest#getInputStream()}. This method takes note of the
     * returned object so later reads can be matched to this request.
     * @param reader
     */
	@Sensor
	public void onGetInputCalled(Object reader) {
		try {
	    	EventController.turnOffContrast();
			J2EEHttpRequest request = (J2EEHttpRequest)httpManager.currentRequest(false);
			// Only the first reader or stream obtained in a request is kept; later ones are logged
			// and ignored.
			if (request != null && request.inputMechanism==null) {
				request.inputMechanism = reader;
				logger.debug("Assigning input mechanism: {}",reader);
			} else {
				logger.debug("Ignoring input mechanism: {}", reader);
			}
		} catch (Throwable e) {
			logger.debug("Problem capturing input reading mechanism", e);
		} finally {
	    	EventController.turnOnContrast();
		}
	}
	
    /**
     * Call when the app has called {@link ServletResponse#getOutputStream()} or
     * {@link ServletResponse#getWriter()}. This method takes note of the
     * returned object so later writes can be matched to this response.
     * @param outputObj
     */
	@Sensor
	public void onGetOutputCalled(Object outputObj) {
		try {
	    	EventController.turnOffContrast();
	    	J2EEHttpResponse response = (J2EEHttpResponse)httpManager.currentResponse();
			// The same first-wins rule applies to the response's output object.
			if (response != null && response.outputMechanism==null) {
				response.outputMechanism = outputObj;
				logger.debug("Assigning output mechanism: {}",outputObj);
			} else {
				logger.debug("Ignoring output mechanism: {}", outputObj);
			}
		} catch (Throwable e) {
			logger.debug("Problem capturing output writing mechanism", e);
		} finally {
	    	EventController.turnOnContrast();
		}
	}

	/**
	 * Passes a set header to each provider's response watcher and then to the response model. Any
	 * Throwable is logged, not rethrown.
	 */
	@Sensor
	public void processResponseHeader(String headerName,String headerValue) {
		try {

			EventController.turnOffContrast();

			if (logger.isDebugEnabled()) {
				logger.debug(">> processResponseHeader() {}",responseHeaderScope.get());
				
			}
			
			// Header events nested inside another header call (depth above 1) are dropped, so each
			// header is handled once.
			if (responseHeaderScope.get()!=1) {
				return;
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("Response Header written out: {}={}",headerName,headerValue);
			}
			
			HttpRequest request = httpManager.currentRequest(false);
			Collection<RuleProvider> set = (request != null ? request.getResponseProviders() : null);

			// With no providers, the response model below is not told about the header either.
			if (set == null || set.size()==0) {
				if (logger.isDebugEnabled()) {
					logger.debug("Couldn't find providers");
				}
				return;
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("Handing off response headers to provider set ({})",set.hashCode());
			}
			for(RuleProvider p : set) {
				HttpWatcher container = p.getResponseWatcher();
				if (container != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("Handing off response header to "+container.getClass().getName());
					}
					container.onHeaderSet(headerName,headerValue);
				}
			}
			
	    	// Providers are notified before the response model.
	    	HttpResponse response = httpManager.currentResponse();
			if (response != null) {
				response.onHeaderSet(headerName,headerValue);
			}

		} catch (Throwable t) {
			logger.error("Problem processing header",t);
		} finally {
			EventController.turnOnContrast();
		}
	}

	/**
	 * Works like processResponseHeader for long date values, but the response model is not
	 * notified.
	 */
	public void processResponseDateHeader(String headerName, long headerValue) {
		try {

			EventController.turnOffContrast();

			logger.debug(">> processResponseDateHeader()");
			
			if (responseHeaderScope.get()!=1) {
				return;
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("Response Date Header written out: "+headerName+"="+headerValue);
			}
			
			HttpRequest request = httpManager.currentRequest(false);
			Collection<RuleProvider> set = (request != null ? request.getResponseProviders() : null);
			
			// An empty provider set only makes the loop below do nothing.
			if (set == null) {
				// there simply won't be any
				return;
			}
			
			
			logger.debug("Handing off response headers to provider set ("+set.hashCode()+")");
			
			for(RuleProvider p : set) {
				HttpWatcher container = p.getResponseWatcher();
				if (container != null) {
					logger.debug("Handing off response date header to "+container.getClass().getName());
					container.onDateHeaderSet(headerName,headerValue);
				}
			}
			
		} catch (Throwable t) {
			logger.error("Problem processing header (long)",t);
		} finally {
			EventController.turnOnContrast();
		}
	}

	@Sensor
	public void processResponseIntHeader(String headerName, int headerValue) {
		try {

			EventController.turnOffContrast();

			logger.debug(">> processResponseIntHeader()");
			
			if (responseHeaderScope.get()!=1) {
				return;
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("Response Integer Header written out: "+headerName+"="+headerValue);
			}
			
			HttpRequest request = httpManager.currentRequest(false);
			Collection<RuleProvider> set = (request != null ? request.getResponseProviders() : null);
			if (set == null) {
				// there simply won't be any
				return;
			}
			for(RuleProvider p : set) {
				HttpWatcher container = p.getResponseWatcher();
				if (container != null) {
					logger.debug("Handing off response int header to "+container.getClass().getName());
					container.onIntHeaderSet(headerName,headerValue);
				}
			}
			
		} catch (Throwable t) {
			logger.error("Problem processing header (long)",t);
		} finally {
			EventController.turnOnContrast();
		}
	}
	
	@Sensor
	public void processResponseCookieAdded(Object cookie) {
		// Logged before Contrast is turned off, unlike the other steps here.
		logger.debug(">> processResponseCookieAdded()");
		try {
			
			EventController.turnOffContrast();

			if (responseHeaderScope.get()!=1) {
				return;
			}
			
			if (cookie==null) {
				logger.debug("Null cookie added - ignoring");
				return;
			}
			
			// Name and value are read by reflection; a reflection failure lands in one of the
			// catch blocks below and the cookie is skipped.
			String name = (String)cookie.getClass().getMethod("getName",ObjectShare.EMPTY_CLASS_ARRAY).invoke(cookie,ObjectShare.EMPTY_OBJ_ARRAY);
			String value = (String)cookie.getClass().getMethod("getValue",ObjectShare.EMPTY_CLASS_ARRAY).invoke(cookie,ObjectShare.EMPTY_OBJ_ARRAY);
			// the cookie value may be a session secret, so only its name is logged
			logger.debug("Cookie being added: "+name);
			HttpRequest request = httpManager.currentRequest(false);
			Collection<RuleProvider> set = (request != null ? request.getResponseProviders() : null);
			
			if (set == null) {
				// there simply won't be any
				return;
			}
			
			
			logger.debug("Handing off response headers to provider set ("+set.hashCode()+")");
			
			for(RuleProvider p : set) {
				HttpWatcher container = p.getResponseWatcher();
				if (container != null) {
					logger.debug("Handing off cookie to "+container.getClass().getName());
					container.onCookieAdded(name,value);
				}
			}
			
		} catch (SecurityException e) {
			logger.debug("Couldn't use reflection to inspect cookie [1]",e);
		} catch (NoSuchMethodException e) {
			logger.debug("Couldn't use reflection to inspect cookie [2]",e);
		} catch (InvocationTargetException e) {
			logger.debug("Couldn't use reflection to inspect cookie [3]",e);
		} catch (IllegalAccessException e) {
			logger.debug("Couldn't use reflection to inspect cookie [4]",e);
		} finally {
			EventController.turnOnContrast();
		}
	}
	
	/**
     * If the app has just started reading input data (inside {@link ServletInputStream}
     * or {@link BufferedReader}), then start the clock on when we have to stop
     * collecting input data.
     */
    @Sensor
    public static void enterReadingScope() {
    	// With no request on the thread, the read is not tracked.
    	J2EEHttpRequest request = (J2EEHttpRequest)httpManager.currentRequest(false);
    	if (request != null) {
    		request.enterReadingScope();
    	}
    }

    /**
     * If the app has just stopped reading input data, then
     * stop the clock for when to stop collecting input data
     * for this request. 
     */
    @Sensor
    public static void leaveReadingScope() {
    	J2EEHttpRequest request = (J2EEHttpRequest)httpManager.currentRequest(false);
    	if (request != null) {
    		request.leaveReadingScope();
    	}
    }
    
    /**
     * Client has read an int from the {@link ServletInputStream}. According
     * to the contract of {@link InputStream#read()}, this means it read ONE
     * BYTE from the stream. Capture that byte for body analysis.
     * @param result
     * @param mechanism
     */
    @Sensor
    public static void onInputStreamRead(int result, Object mechanism) {

    	// end of stream, nothing was read
    	if (result==-1) {
    		return;
    	}
    	
    	// Reads from any object other than the request's input mechanism give null and are not
    	// captured.
    	J2EEHttpRequest request = getRequestForInput(mechanism);

    	if (request != null &&
    			(request.isCapturingInFile() ||
    					request.isCapturingInMemory())) {
    		// Per the InputStream contract, result holds the byte value, 0 to 255.
    		request.onBytesRead(result);
    	}
    }
    
    
    /**
     * Client has read data from the {@link ServletInputStream}.
     * @param result
     * @param mechanism
     * @param data
     */
    @Sensor
    public static void onInputStreamRead(int result, Object mechanism, byte[]data) {
    	// A result of 0 or -1 (end of stream) means there is nothing new to capture.
    	if (data!=null && result>0) {
        	J2EEHttpRequest request = getRequestForInput(mechanism);
        	if (request != null && 
        			(request.isCapturingInFile() ||
        					request.isCapturingInMemory())) {
        		// result is the number of bytes read; the bounds passed with it are the whole
        		// array, 0 to data.length.
        		request.onBytesRead(result,data,0,data.length);
        	}
    	}
    }

    
    /**
     * Client has read data from the {@link ServletInputStream} into part
     * of a buffer.
     * @param result
     * @param mechanism
     * @param data
     * @param offset
     * @param length
     */
    @Sensor
    public static void onInputStreamRead(int result, Object mechanism, byte[]data,int offset, int length) {
    	if (data!=null && result>0) {
        	J2EEHttpRequest request = getRequestForInput(mechanism);
        	if (request != null && 
        			(request.isCapturingInFile() ||
        					request.isCapturingInMemory())) {
    			// The caller's offset and length are passed through together with the count
    			// actually read.
    			request.onBytesRead(result,data,offset,length);
        	}
    	}
    }
    
	/**
	 * Returns the current J2EE request if the given object is (or becomes)
	 * its input mechanism, otherwise null.
	 * @param o
	 * @return
	 */
	private static J2EEHttpRequest getRequestForInput(Object o) {
		HttpRequest temp = httpManager.currentRequest(false);
		if (temp!=null && temp instanceof J2EEHttpRequest) {
			J2EEHttpRequest request = (J2EEHttpRequest)temp;
			// The first object to read claims the request, even if onGetInputCalled never ran for
			// it.
			if (request.inputMechanism == null) {
				request.inputMechanism = o;
			} else if (request.inputMechanism != o) {
				return null;
			}
			return request;
		} else {
			return null;
		}
	}

    @Sensor
    public final BinaryScopeTracker httpResponseScope = new BinaryScopeTracker();
    @Sensor
    public final BinaryScopeTracker httpRequestScope = new BinaryScopeTracker();
    /**
     * Depth of nested HTTP entry points: 1 is the outermost, and a return to 0 ends the request.
     */
    private final BinaryScopeTracker httpScope = new BinaryScopeTracker();
	private final BinaryScopeTracker responseHeaderScope = new BinaryScopeTracker();

	private final static Logger logger = LoggerFactory.getLogger(J2EEController.class);
	
}
