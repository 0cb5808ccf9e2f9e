/*
 * Builds an agent HttpRequest from a Play request object by calling its uri(), method(), version()
 * and headers() methods reflectively, each with a fixed fallback when the call fails. The
 * constructor splits the query string off the URI and fills in the request fields, with a fixed
 * context path "/" and protocol "http". The Play object is kept so that clone can build a fresh
 * wrapper and then copy this instance's current field values over it.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.play;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.util.ObjectShare;

import java.util.HashMap;
import java.util.Map;

/**
 * Contrast Play request wrapper
 * 
 */
public class PlayHttpRequest extends HttpRequest {

    /**
     * Kept only so that clone can wrap the same Play request again.
     */
    private Object target;

    public PlayHttpRequest(Object request) {
        this.target = request;
        Class type = request.getClass();

        String uri = readUri(type, request);
        // readUri can still return null if uri() itself returns null, hence this second fallback
        // to /.
        if (uri == null) {
            uri = "/";
        }
        String qs = "";
        // Only the first ? splits: /users?id=5&x=a?b gives uri /users and query string id=5&x=a?b;
        // with no ? the query string stays empty.
        int x = uri.indexOf('?');
        if (x != -1) {
            qs = uri.substring(x+1);
            uri = uri.substring(0, x);
        }
        
        setUri(uri);
        setQueryString(qs);
        setMethod(readMethodName(type, request));
        setContextPath("/");
        setVersion(readVersion(type, request));
        setHeaders(readHeaders(type, request));
        setProtocol("http");
        setVersion("1.1");
    }

    @SuppressWarnings("unchecked")
    private static String readMethodName(Class<?> type, Object request) {
        // GET is the fallback when method() cannot be called; a successful call's result is used
        // as it is.
        String method = "GET";
        try
        {
            method = (String) type.getMethod("method", ObjectShare.EMPTY_CLASS_ARRAY).invoke(request,
                    ObjectShare.EMPTY_OBJ_ARRAY);
        }
        catch (Exception e)
        {
            logger.warn("Couldn't get method from request - returning GET", e);
        }
        return method;
    }

    private static String readVersion(Class<?> type, Object request) {
        String version = "1.1";
        try
        {
            version = (String) type.getMethod("version", ObjectShare.EMPTY_CLASS_ARRAY).invoke(request,
                    ObjectShare.EMPTY_OBJ_ARRAY);
        }
        catch (Exception e)
        {
            logger.warn("Couldn't get version from request - assuming 1.1", e);
        }
        return version;
    }

    @SuppressWarnings("unchecked")
    private static String readUri(Class<?> type, Object request) {
        String uri = "/";
        try
        {
            uri = (String) type.getMethod("uri", ObjectShare.EMPTY_CLASS_ARRAY).invoke(request, ObjectShare.EMPTY_OBJ_ARRAY);
        }
        catch (Exception e)
        {
            logger.warn("Couldn't get URI from request - assuming /", e);
        }
        return uri;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String[]> readHeaders(Class<?> type, Object request) {
        // An empty map is the fallback; a successful result is cast to a map of string arrays
        // without checking its entry types.
        Map<String, String[]> headers = new HashMap<String, String[]>();
        try
        {
            headers = (Map<String, String[]>) type.getMethod("headers", ObjectShare.EMPTY_CLASS_ARRAY).invoke(request,
                    ObjectShare.EMPTY_OBJ_ARRAY);
        }
        catch (Exception e)
        {
            logger.warn("Couldn't get headers from request - returning empty map", e);
        }
        return headers;
    }

    @Override
    public Object getInputMechanism() {
        // No input object is exposed for Play requests, and isInputMechanism matches no object.
        return null;
    }

    @Override
    public boolean isInputMechanism(Object obj) {
        return false;
    }
    
    @Override
    public HttpRequest clone() {
        // The copy is first built from the same Play object, re-reading it reflectively; every
        // field is then overwritten with this instance's values, so changes made after
        // construction carry over. The properties map is cloned before it is set.
        HttpRequest request = new PlayHttpRequest(this.target);

        request.setPort(port);
        request.setVersion(version);
        request.setContextPath(contextPath);
        request.setHeaders(headers);
        request.setParameters(parameters);
        request.setQueryString(queryString);
        request.setUri(uri);
        request.setProtocol(protocol);
        request.setMethod(method);
        request.setNormalizedUri(normalizedUri);
        request.setProperties((HashMap) properties.clone());
    
        return request;
    }

    private static final Logger logger = Logger.getLogger(PlayHttpRequest.class);
}
