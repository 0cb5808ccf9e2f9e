/*
 * Wraps a Play response object for the agent. The status is not read from Play: it stays 0 until
 * PlayController.onStatusSet, fired by the status advice, stores a value through setStatus. The
 * content type is read on demand by calling headers() on the wrapped object and taking the first
 * Content-Type value.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.play;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.model.HttpResponse;
import com.telrenix.contrast.runtime.util.ObjectShare;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * HttpResponse implementation for Play objects
 * 
 */
public class PlayHttpResponse extends HttpResponse
{
    /**
     * Held weakly, so the wrapper does not keep the Play response reachable; once it has been
     * collected, getContentType fails inside its try block and returns null.
     */
    private WeakReference<Object> targetRef;
    private int status;

    public PlayHttpResponse(Object response) {
        targetRef = new WeakReference<Object>(response);
        this.status = 0;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public Object getOutputMechanism() {
        return null;
    }

    @Override
    public String getCharacterEncoding() {
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public String getContentType() {
        try
        {
            Object target = targetRef.get();
            Class type = target.getClass();
            Map<String,String[]> headers = (Map<String, String[]>) type.getMethod("headers", ObjectShare.EMPTY_CLASS_ARRAY).invoke(target,
                    ObjectShare.EMPTY_OBJ_ARRAY);
            String[] values = headers.get("Content-Type");
            // The header lookup uses the exact key Content-Type; a missing or empty value array
            // gives null.
            if (values != null && values.length > 0) {
                return values[0];
            }
        }
        catch (Exception e)
        {
            logger.error("Problem reading content type", e);
        }
        return null;
    }

    public void setStatus(int status) {
        this.status = status;
    }
    
    private static final Logger logger = Logger.getLogger(PlayHttpResponse.class);
}
