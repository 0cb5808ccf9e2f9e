package com.telrenix.contrast.runtime;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.cache.ReferenceCache;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Maintains a map of callables and runnables that are submitted to an async executor.
 * When the JVM later starts executing such a job, this class copies the submitting thread's
 * context into the current request, response, identity map and trace map of the running thread.
 *
 */
@DontObfuscate
public class ContextManager {
	
	/**
	 * Both managers are fetched once when this class initializes and are reused by every sensor.
	 */
	private static IdentityTagManager identityTags = IdentityTagManager.get();
	private static HttpManager httpManager = HttpManager.get();

    /**
     * Get the single ContextManager instance.
     */
    public static ContextManager get() { 
    	return instance;
    }
    
    private ContextManager() {} 

    @com.telrenix.contrast.runtime.agent.Sensor
    public void onCallableCreated(Callable<?> obj) {
        // This snapshot is taken at construction and stays in place if the job is never submitted
        // through a sensor.
        contexts.put(obj, captureContext());
    }

    /**
     * Called by Callable sensor when executor starts to execute a Callable job.
     *
     * @param obj
     */
    @com.telrenix.contrast.runtime.agent.Sensor
    public void onCallableStarted(Callable<?> obj) {
        RequestContext context = contexts.get(obj);
        // Without a stored snapshot, the running thread's request, response and maps are left as
        // they are.
        if (context != null) {
           httpManager.currentRequest(context.getRequest());
           httpManager.currentResponse(context.getResponse());
           identityTags.currentIdentityMap(context.getTaintedStrings());
           identityTags.currentTraceMap(context.getTraces());
        }
    }

    @com.telrenix.contrast.runtime.agent.Sensor
    public void onCallableSubmitted(Callable<?> obj) {
        // This overwrites any snapshot taken when the job was created, so the job sees the
        // submitting thread's state.
        contexts.put(obj, captureContext());
    }

    @com.telrenix.contrast.runtime.agent.Sensor
    public void onCallablesSubmitted(Collection<Callable<?>> objs) {
        // A null or empty collection records nothing.
        if ((objs != null) && !objs.isEmpty()) {
            for (Callable<?> obj : objs) {
                contexts.put(obj, captureContext());
            }
        }
    }

    @com.telrenix.contrast.runtime.agent.Sensor
    public void onCallableEnded(Callable<?> obj) {
        // The entry is dropped when the job ends. Keys are weak, so entries that are never removed
        // can still be collected along with their job.
        contexts.remove(obj);
    }

    @com.telrenix.contrast.runtime.agent.Sensor
    public void onRunnableCreated(Runnable obj) {
        contexts.put(obj, captureContext());
    }

    @com.telrenix.contrast.runtime.agent.Sensor
    public void onRunnableStarted(Runnable obj) {
        RequestContext context = contexts.get(obj);
        if (context != null) {
            httpManager.currentRequest(context.getRequest());
            httpManager.currentResponse(context.getResponse());
            
            // captureContext fills the tainted strings only when tagging is enabled, so the
            // identity map is copied only under the same condition.
            if (IdentityTagManager.isIdentityTaggingEnabled()) {
                identityTags.currentIdentityMap(context.getTaintedStrings());
            }
            identityTags.currentTraceMap(context.getTraces());
        }
    }

    @com.telrenix.contrast.runtime.agent.Sensor
    public void onRunnableSubmitted(Runnable obj) {
        contexts.put(obj, captureContext());
    }

    @com.telrenix.contrast.runtime.agent.Sensor
    public void onRunnableEnded(Runnable obj) {
        contexts.remove(obj);
    }

    /**
     * Capture the current request and response from the HttpManager and the identity and trace maps from the IdentityTagManager.
     */
    RequestContext captureContext() {
        RequestContext context = new RequestContext();
        // Finding the request and response may load classes (PlayApplication), and loading a class creates Runnables:
        // their capture on this thread skips the lookup, else the captures never end.
        if (capturing.get() == null) {
            capturing.set(Boolean.TRUE);
            try {
                context.setRequest(httpManager.currentRequest(false));
                context.setResponse(httpManager.currentResponse());
            } finally {
                capturing.remove();
            }
        }
        
        if (IdentityTagManager.isIdentityTaggingEnabled()) {
            context.setTaintedStrings(identityTags.currentIdentityMap());
        }
        context.setTraces(identityTags.currentTraceMap());
        return context;
    }

    // This is a map from Callable/Runnable objects to
    // internal RequestContext objects that store the ThreadLocal variables that
    // need to be lifted from the thread that submitted the asynchronous job and
    // copied into the thread that runs the asynchronous job.
    //
    // Keys are held weakly and compared by identity.
    //
    private Map<Object, RequestContext> contexts = new ReferenceCache<Object, RequestContext>(
    1000,
    0.75F,
    10,
    ReferenceCache.ReferenceType.WEAK,
    ReferenceCache.ReferenceType.STRONG,
    EnumSet.range(ReferenceCache.Option.IDENTITY_COMPARISONS,
                  ReferenceCache.Option.IDENTITY_COMPARISONS));

    private static ContextManager instance = new ContextManager();

    // set while this thread looks up the request and response for a capture
    private static final ThreadLocal<Boolean> capturing = new ThreadLocal<Boolean>();
    
}
