/*
 * Records taint-tracking events for instrumented calls. Source sensors mark objects as holding
 * untrusted data. Propagation sensors copy an object's trace onto the objects derived from it, and
 * tag sensors add tag ranges. Trigger and scope sensors test calls against policy rules and queue
 * findings. Every tracked object maps to its Trace in the shared, weak-keyed trackedTraces cache,
 * which the source, propagation, tagging and trigger paths all read or write. Per-thread state
 * lives in scope trackers, a method-scope stack and the scoped-rule registry. Most entry points
 * return early while the thread is already in the tracker scope and enter it themselves, so this
 * class's own work is not recorded. policyInitialized must run first, since it supplies the policy
 * and the propagator array the other calls depend on.
 */
package com.telrenix.contrast.runtime.agent.plugins.security.controller;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.ApplicationManager;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.ContrastEvent;
import com.telrenix.contrast.runtime.EventWriter;
import com.telrenix.contrast.runtime.FrameworkRegistry;
import com.telrenix.contrast.runtime.HttpManager;
import com.telrenix.contrast.runtime.IdentityTagManager;
import com.telrenix.contrast.runtime.TraceEvent;
import com.telrenix.contrast.runtime.agent.ContrastEngine;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.Sensor;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.cache.ReferenceCache;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.FrameworkInstrumentation;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.PluginException;
import com.telrenix.contrast.runtime.agent.plugins.security.Finding;
import com.telrenix.contrast.runtime.agent.services.reporting.ConfidenceLevel;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.model.InvalidTagRangeException;
import com.telrenix.contrast.runtime.model.MethodEvent;
import com.telrenix.contrast.runtime.model.ModelException;
import com.telrenix.contrast.runtime.model.PropagationEvent;
import com.telrenix.contrast.runtime.model.SourceEvent;
import com.telrenix.contrast.runtime.model.TagEvent;
import com.telrenix.contrast.runtime.model.TagRanges;
import com.telrenix.contrast.runtime.model.Trace;
import com.telrenix.contrast.runtime.model.UniqueMethod;
import com.telrenix.contrast.runtime.policy.ContrastPolicy;
import com.telrenix.contrast.runtime.policy.Propagator;
import com.telrenix.contrast.runtime.policy.rules.Event;
import com.telrenix.contrast.runtime.policy.rules.Parameter;
import com.telrenix.contrast.runtime.policy.rules.ParameterList;
import com.telrenix.contrast.runtime.policy.rules.Rule;
import com.telrenix.contrast.runtime.policy.sources.DynamicSource;
import com.telrenix.contrast.runtime.policy.sources.UntrustedDataSource;
import com.telrenix.contrast.runtime.util.BinaryScopeTracker;
import com.telrenix.contrast.runtime.util.ConsoleLog;
import com.telrenix.contrast.runtime.util.IOUtil;
import com.telrenix.contrast.runtime.util.ListParser;
import com.telrenix.contrast.runtime.util.ObjectShare;
import com.telrenix.contrast.runtime.util.SslConfigChecker;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.ClassDefinition;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

@DontObfuscate
public class EventController {

    // weak keys, strong values, identity comparison of keys
    private static ReferenceCache<Object, Trace> trackedTraces = new ReferenceCache<Object, Trace>(10000, 0.75F, 10,
            ReferenceCache.ReferenceType.WEAK, ReferenceCache.ReferenceType.STRONG,
            EnumSet.range(ReferenceCache.Option.IDENTITY_COMPARISONS, ReferenceCache.Option.IDENTITY_COMPARISONS));

    /**
     * Stack index at which a sensor's caller shows up in Thread.getStackTrace(), measured once
     * when the class loads. enterMethodScope reads stack[frameDepth], and source and provider
     * events use it as their stack depth, adding frames where a call passes through extra methods.
     */
    private static int frameDepth = determineFrameDepthForPlatform();

    /**
     * Collects the events of scoped rules, keyed by scope name, which is the rule id. Every static
     * method works through the single instance below, which holds a separate map for each thread.
     */
    protected static class ScopeTraceRegistry extends ThreadLocal {
        /**
         * The one shared instance is a ThreadLocal, so traces() hands each thread its own map and
         * scopes never mix across threads.
         */
        private static ScopeTraceRegistry instance = new ScopeTraceRegistry();
        @Override
        protected Object initialValue() {
            // Created on each thread's first get(), so no thread ever sees a null map.
            return new HashMap<String, Trace>();
        }

        @SuppressWarnings("unchecked")
        private Map<String, Trace> traces() {
            return (Map<String, Trace>) get();
        }

        private ScopeTraceRegistry() {
        }

        public static Trace getTrace(String scopeName) {
            return instance.findTrace(scopeName);
        }

        private Trace findTrace(String scopeName) {
            return traces().get(scopeName);
        }

        public static void addEvent(String scopeName, MethodEvent e) {
            instance.putEvent(scopeName, e);
        }

        /**
         * The first event under a scope name creates its Trace, and each later event under that
         * name is appended to the same Trace.
         */
        private void putEvent(String scopeName, MethodEvent e) {
            Trace t = null;
            t = traces().get(scopeName);
            if (t == null) {
                t = new Trace();
                traces().put(scopeName, t);
            }
            t.addEvent(e);
        }

        public static void clearTrace(String scopeName) {
            instance.discardTrace(scopeName);
        }

        /**
         * Drops the whole scope, so the next event under that name starts a new Trace.
         */
        private void discardTrace(String scopeName) {
            traces().remove(scopeName);
        }
    }

    /**
     * True when sensors should stay quiet on this thread: the controller is disabled, sampling has
     * switched sensors off, or the thread is already inside the tracker scope. Most trace methods
     * below use these same three tests as their guard.
     */
    public static boolean isInScope() {
        return !enabled || samplingScope.inScope() || tracker.inScope();
    }

    @Sensor
    public static void turnOffContrast() {
        // allows the thread scope to be maintained but this thread to be
        // ignored.
        tracker.enterScope();
    }

    @Sensor
    public static void turnOnContrast() {
        // allows the thread scope to be undone and this thread to be not
        // ignored.
        tracker.leaveScope();
    }

    /**
     * Indicates if this thread is currently inside the tracker scope, i.e. ignored by Contrast. This call uses
     * a thread local variable to render its assessment quickly.
     */
    public static boolean isOn() {
        return tracker.inScope();
    }

    /**
     * Sets the sampling scope to a fixed value instead of nesting it, so one activateSensors call
     * (which sets 0) clears it however many times this ran.
     */
    public static void deactivateSensors() {
        samplingScope.set(1);
    }

    public static void activateSensors() {
        samplingScope.set(0);
    }

    /**
     * Finds this method's own frame in the current stack and returns the index just after it,
     * which is its caller's frame. On a JVM where getStackTrace itself is frame 0, this method is
     * frame 1 and the result is 2. A sensor that takes a stack the same way, when called straight
     * from instrumented code, then finds that code at index 2.
     */
    @Sensor
    private static int determineFrameDepthForPlatform() {

        StackTraceElement[] stack = Thread.currentThread().getStackTrace();

        for (int i = 0; i < stack.length; i++) {
            if (stack[i].getClassName().equals(EventController.class.getName())
                    && stack[i].getMethodName().equals("determineFrameDepthForPlatform")) {
                return i + 1;
            }
        }

        // ConsoleLog is used here instead of log. This runs from the initializer of frameDepth,
        // which comes before log in textual order, so log is still null at this point.
        ConsoleLog.logError("Failed to calculate framedepth for platform, should not happen. Returning 2 and continuing.");

        return 2;

    }

    /**
     * Pushes a BeginScope event for the rule onto this thread's method-scope stack and announces
     * it. isInMethodScope and findLastMethodEventInStack see the scope until leaveMethodScope pops
     * it. Any exception is logged and not rethrown.
     */
    public static void enterMethodScope(String methodName, String methodSignature, int modifiers, Object self,
            Class declaringClass, Object[] arguments, Class[] argumentTypes, Class returnType, String scopeId,
            String ruleId) {
        if (!enabled || samplingScope.inScope() || tracker.inScope()) {
            return;
        }

        try {

            // Entered before any work, so calls made while building the event hit the tracker test
            // above and return instead of recording.
            tracker.enterScope();

            StackTraceElement[] stack = Thread.currentThread().getStackTrace();

            StackTraceElement el = null;
            if (el == null) {
                el = stack[frameDepth];
            }

            UniqueMethod uniqueMethod = new UniqueMethod(declaringClass.getName(), methodName, methodSignature,
                    modifiers);

            Rule rule = policy.getRuleById(ruleId);
            MethodEvent event = new MethodEvent(rule, uniqueMethod, self, arguments, null);
            event.setTimestamp(System.currentTimeMillis());
            event.setThreadDesc(Thread.currentThread());
            event.setStack(stack);
            event.setType(MethodEvent.Type.BeginScope);
            event.setScopeName(scopeId);

            // A log level of 1 or lower turns on per-event debug output; the same test gates debug
            // logging throughout this class.
            if (Contrast.currentConfig().getLogLevel() <= 1) {
                log.debug("[SCOPE] Entering " + event + " (for scope: " + scopeId + ")");
            }
            // The event is on the stack before eventOccurred runs.
            methodScope.get().push(event);
            Contrast.eventOccurred(new ContrastEvent(event));

        } catch (Exception e) {
            log.error("Error beginning method scope " + e.getMessage());
        } finally {
            tracker.leaveScope();
        }
    }

    /**
     * Pops the top event whatever scopeId is passed, so enters and leaves must stay balanced. An
     * empty stack leaves nothing to pop, and the call returns without change.
     */
    public static void leaveMethodScope(String scopeId) {
        if (!enabled || samplingScope.inScope() || tracker.inScope()) {
            return;
        }

        try {
            tracker.enterScope();
            Stack<MethodEvent> scope = methodScope.get();
            if (scope.isEmpty()) {
                return;
            }
            MethodEvent e = scope.pop();
            if (Contrast.currentConfig().getLogLevel() <= 1) {
                log.debug("[SCOPE] Exiting scope of " + e + " (for scope=" + scopeId + ")");
            }
        } finally {
            tracker.leaveScope();
        }
    }

    /**
     * Searches the whole stack of this thread, so open scopes of other rules above or below do not
     * hide a match. Names are compared with equals, so scopeId must match the id given to
     * enterMethodScope exactly.
     */
    public static boolean isInMethodScope(String scopeId) {
        for (MethodEvent me : methodScope.get()) {
            if (me.getScopeName().equals(scopeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A Stack iterates from bottom to top, so this returns the earliest pushed event with that
     * scope name that is still open, not the most recent one. Returns null when no such scope is
     * open.
     */
    public static MethodEvent findLastMethodEventInStack(String scopeName) {
        for (MethodEvent me : methodScope.get()) {
            if (me.getScopeName().equals(scopeName)) {
                return me;
            }
        }
        return null;
    }

    /**
     * Applies the tag ranges in tags to each tracked object named by targets. targets is a
     * comma-separated list of R (the return value), O (the receiver) and P followed by a parameter
     * number or *. With deep set, the objects ObjectGraphCollector reaches from each target are
     * added as well. Each collected object that has a trace gets a new TagEvent with the parsed
     * ranges, appended to that trace.
     */
    public static void traceTagging(String methodName, String methodSignature, int modifiers, Object self,
            Class declaringClass, Object[] arguments, Class[] argumentTypes, Object returnValue, Class returnClass, String tags,
            String targets, boolean deep) {

        // Also skipped while enterPropagatorScope has the propagation scope open, so no tags are
        // applied in the middle of a propagation.
        if (!enabled || samplingScope.inScope() || tracker.inScope() || propagationScope.inScope()) {
            return;
        }

        try {

            tracker.enterScope();

            List<Object> objList = null;

            // collect the objects of all comma separated targets into one list
            int targetStartIndex = 0;
            // Example: targets "R,P2" has length 4. The first comma is at 1, giving "R". The next
            // search from 2 finds no comma, so the end is 4 and the segment is "P2". The start
            // then moves to 5, which ends the loop. A trailing comma also ends the loop, without
            // producing an empty segment.
            int indexOfNextComma = targets.indexOf(',');
            int length = targets.length();
            if (indexOfNextComma == -1) {
                indexOfNextComma = length;
            }

            do {
                String target = targets.substring(targetStartIndex, indexOfNextComma);
                if (target.length() == 0) {
                    // an empty segment names no target
                } else if ('R' == target.charAt(0) && returnValue != null) {
                    // The return value itself is added only if it already has a trace. Deep
                    // collection below runs whether or not the value itself is tracked.
                    if (isTracked(returnValue)) {
                        objList = appendObject(objList, returnValue);
                    }

                    if (deep) {
                        Set<Object> taggedSet = collectTagged(returnValue);
                        objList = appendAll(objList, taggedSet);
                    }
                } else if ('O' == target.charAt(0) && self != null) {
                    if (isTracked(self)) {
                        objList = appendObject(objList, self);
                    }
                    if (deep) {
                        Set<Object> taggedSet = collectTagged(self);
                        objList = appendAll(objList, taggedSet);
                    }
                } else if ('P' == target.charAt(0)) {
                    int parmIndex = -1;
                    // Only the one digit after P is read, so "P2" selects arguments[1] and
                    // parameter numbers run from 1 to 9.
                    if (Character.isDigit(target.charAt(1))) {
                        parmIndex = Integer.parseInt(target.substring(1, 2)) - 1;
                        if (parmIndex <= arguments.length) {
                            if (arguments[parmIndex] != null) {
                                if (isTracked(arguments[parmIndex])) {
                                    objList = appendObject(objList, arguments[parmIndex]);
                                }
                                if (deep) {
                                    Set<Object> taggedSet = collectTagged(arguments[parmIndex]);
                                    objList = appendAll(objList, taggedSet);
                                }
                            }
                        }
                    }
                    // P* targets every parameter
                    else if ('*' == target.charAt(1)) {
                        for (Object parm : arguments) {
                            if (parm != null) {
                                if (isTracked(parm)) {
                                    objList = appendObject(objList, parm);
                                }
                                if (deep) {
                                    Set<Object> taggedSet = collectTagged(parm);
                                    objList = appendAll(objList, taggedSet);
                                }
                            }
                        }
                    }
                }
                targetStartIndex = indexOfNextComma + 1;
                indexOfNextComma = targets.indexOf(',', targetStartIndex);
                if (indexOfNextComma == -1) {
                    indexOfNextComma = length;
                }

            } while (targetStartIndex < length);

            // None of the targets is tracked, so no stack is captured and no event is made.
            if ((objList == null) || objList.isEmpty()) {
                return;
            }

            // With stack saving set to None, events share an empty stack instead of paying for a
            // capture.
            StackTraceElement[] stack = Contrast.currentConfig().getSaveStacks() == ContrastConfig.SaveStacktraces.None
                    ? ObjectShare.EMPTY_STACKTRACE_RAW
                    : Thread.currentThread().getStackTrace();

            UniqueMethod uniqueMethod = new UniqueMethod(declaringClass.getName(), methodName, methodSignature,
                    modifiers);

            long timestamp = System.currentTimeMillis();
            Thread currentThread = Thread.currentThread();
            // add the elements of collected object arrays to the list as well
            int i = 0;
            // Walks an array copy taken once. Elements appended to objList here are therefore not
            // walked again, and the list is never changed under a running iterator. The elements
            // of an object-array target are tagged as separate objects in the loop below.
            for (Object[] objMap = objList.toArray(); i < objMap.length; i++) {
                Object obj = objMap[i];
                Class objClass = obj.getClass();
                if (objClass.isArray() && !objClass.getComponentType().isPrimitive()) {
                    Object[] arrayObj = (Object[]) obj;
                    for (Object singleElement : arrayObj) {
                        objList.add(singleElement);
                    }
                }
            }

            // Objects without a trace are skipped; tagging never starts tracking an object.
            for (Object object : objList) {

                Trace trc = getTrace(object);

                if (trc == null) {
                    continue;
                }
                TagEvent event = new TagEvent(uniqueMethod, self, arguments, returnValue);
                event.setTimestamp(timestamp);
                event.setThreadDesc(currentThread);
                event.setStack(stack);
                // updateTags seeds the event from the trace's existing tags, and the ranges parsed
                // from tags against this object's length are then added on top.
                event.updateTags(trc);
                event.getTagRanges().addAll(ListParser.parseTagRanges(tags, EventHelper.getLength(object)));

                // With identity tagging on, the same tags are also stored against the identity
                // found from this object's hash and the hash kept on its trace. Source events that
                // _trackObject later creates for that identity pick these tags up.
                if (IdentityTagManager.isIdentityTaggingEnabled()) {

                    int objOneHash = object.hashCode();
                    Integer residentId = identityTagManager.getIdentity(objOneHash, trc.getIdentitySourceHash());
                    int len2 = EventHelper.getLength(object);

                    identityTagManager.applyTags(residentId, tags, len2);
                }
                trc.addEvent(event);

                if (Contrast.currentConfig().getLogLevel() <= 1) {
                    log.debug("\tTRACE " + event);
                }

                Contrast.eventOccurred(new ContrastEvent(event));

            }

        } catch (Exception t) {
            // Any failure is logged with the declaring class and dropped, so the instrumented call
            // itself carries on.
            log.error("WARNING: Problem tracing call from " + declaringClass, t);
        } finally {
            tracker.leaveScope();
        }
    }

    /**
     * Each call uses a new ObjectGraphCollector and returns a new set, so no state carries over
     * between calls.
     */
    private static Set<Object> collectTagged(Object taggedRoot) {
        return new ObjectGraphCollector().collectObjects(taggedRoot);
    }

    /**
     * The list is allocated only when the first object arrives, so calls with no tracked targets
     * create no list. Callers must keep the returned reference, because it may be a new list.
     */
    private static List<Object> appendObject(List<Object> tagged, Object obj) {
        if (tagged == null) {
            tagged = new ArrayList<Object>();
        }
        tagged.add(obj);
        return tagged;
    }

    /**
     * Uses the same lazy allocation as appendObject. An empty set still creates the list, which
     * the isEmpty test after the target loop handles.
     */
    private static List<Object> appendAll(List<Object> tagged, Set<Object> taggedSet) {
        if (tagged == null) {
            tagged = new ArrayList<Object>();
        }
        tagged.addAll(taggedSet);
        return tagged;
    }

    public static int getFrameDepth() {
        return frameDepth;
    }

    /**
     * Per-thread stack of BeginScope events, pushed by enterMethodScope and popped by
     * leaveMethodScope. Each thread starts with an empty Stack.
     */
    public static ThreadLocal<Stack<MethodEvent>> methodScope = new ThreadLocal<Stack<MethodEvent>>() {

        protected Stack<MethodEvent> createStack() {
            return new Stack<MethodEvent>();
        }

        @Override
        protected Stack<MethodEvent> initialValue() {
            return createStack();
        }

    };

    /**
     * Pairs with leaveUntrustedDataScope. trackObject records a non-provider source only while
     * this scope's value is exactly 1.
     */
    public static void enterUntrustedDataScope() {
        untrustedDataScope.enterScope();
    }

    public static void leaveUntrustedDataScope() {
        untrustedDataScope.leaveScope();
    }

    /**
     * Entry point for source sensors. When the gates allow it, the object chosen by targets is
     * marked as untrusted and gets a new trace. The provider id skips the enabled, sampling,
     * tracker and untrusted-scope tests, but still needs a current application. Any exception from
     * _trackObject is logged and not rethrown.
     */
    @Sensor
    public static void trackObject(String methodName, String methodSignature, int modifiers, Object self,
            Class declaringClass, Object[] arguments, Class[] argumentTypes, Object returnValue, Class<?> returnClass,
            String id, String targets) {

        int untrustedScope = untrustedDataScope.get();
        boolean inProvider = PROVIDER_EVENT_ID.equals(id);

        // Example: enabled, not sampled, outside the tracker scope and with the untrusted scope at
        // 1, the call goes on. The same call with the scope at 2 returns here, unless id equals
        // PROVIDER_EVENT_ID.
        if (!((enabled && !samplingScope.inScope() && !tracker.inScope() && untrustedScope == 1) || inProvider)) {
            // Principle: We need to ignore any events that might be generated
            // if we're not
            // doing instrumentation work.
            return;
        }

        // Do not track objects while no application is current
        if (applicationManager.current() == null) {
            return;
        }

        // Sources whose id starts with cfscope count only when the receiver's class name ends in
        // UrlScope or FormScope. A null receiver skips this filter.
        if (id.startsWith("cfscope") && self != null) {
            String name = self.getClass().getName();
            if (!name.endsWith("UrlScope") && !name.endsWith("FormScope")) {
                return;
            }
        }

        try {
            tracker.enterScope();
            // Provider events are given one more frame of depth than other sources when
            // _trackObject reads the stack.
            _trackObject(methodName, methodSignature, modifiers, self, declaringClass, arguments,
                    argumentTypes, returnValue, returnClass, id,
                    (inProvider ? frameDepth + 2 : frameDepth + 1), targets);
        } catch (Exception t) {
            log.error("WARNING: Problem tracking call from " + declaringClass, t);
        } finally {
            tracker.leaveScope();
        }
    }

    /**
     * Picks the object to track from targets: O for the receiver, P<n> for argument n counted from
     * 1, anything else for objectToTrack. Arrays, collections, maps and map entries are walked
     * element by element, and the container itself is then recorded as a source. The method builds
     * a SourceEvent carrying the source's tags over the object's length, lets each framework veto
     * it, and adds identity tags. It then stores a new Trace for the object in trackedTraces,
     * replacing any trace the object had.
     */
    public static void _trackObject(String methodName, String methodSignature, int modifiers, Object self,
            Class declaringClass, Object[] arguments, Class[] argumentTypes, Object objectToTrack,
            Class<?> returnClass, String id, int frameDepth, String targets) throws Exception {

        Object objectToTrack2 = objectToTrack;

        // Unlike traceTagging, the whole text after P is parsed here, so "P12" selects
        // arguments[11].
        if ("O".equals(targets)) {
            objectToTrack2 = self;
        } else if (!StringUtil.isEmpty(targets) && targets.startsWith("P")) {
            objectToTrack2 = arguments[Integer.parseInt(targets.substring(1)) - 1];
        }

        // A length of zero, as EventHelper measures it, leaves nothing to tag, so no event is
        // made.
        int objectAmount = EventHelper.getLength(objectToTrack2);
        if (objectAmount == 0) {
            return;
        }

        if (policy == null) {
            return;
        }

        // If this is an array of objects then track all the objects as well
        if (objectToTrack2.getClass().isArray() && !objectToTrack2.getClass().getComponentType().isPrimitive()) {
            Object[] objArray = (Object[]) objectToTrack2;
            if (Contrast.currentConfig().getLogLevel() <= 1) {
                log.debug("\tTRACK ARRAY " + objectToTrack2 + "(" + objArray.length + ")");
            }
            for (Object currentObj : objArray) {
                if (currentObj != null) {
                    _trackObject(methodName, methodSignature, modifiers, self, declaringClass, arguments, argumentTypes,
                            currentObj, currentObj.getClass(), id, frameDepth + 1, targets);
                }
            }
        } else if (objectToTrack2 instanceof Collection) {
            if (Contrast.currentConfig().getLogLevel() <= 1) {
                log.debug("\tTRACK COLLECTION " + objectToTrack2);
            }
            for (Object currentObj : (Collection) objectToTrack2) {
                if (currentObj != null) {
                    _trackObject(methodName, methodSignature, modifiers, self, declaringClass, arguments, argumentTypes,
                            currentObj, currentObj.getClass(), id, frameDepth + 1, targets);
                }
            }
        } else if (objectToTrack2 instanceof Map) {
            if (Contrast.currentConfig().getLogLevel() <= 1) {
                log.debug("\tTRACK MAP " + objectToTrack2);
            }
            // Keys and values are both walked, each one in its own call.
            Map mapObj = (Map) objectToTrack2;
            Set keys = mapObj.keySet();
            for (Object currentKey : keys) {
                if (currentKey != null) {
                    _trackObject(methodName, methodSignature, modifiers, self, declaringClass, arguments, argumentTypes,
                            currentKey, currentKey.getClass(), id, frameDepth + 1, targets);
                }
            }
            Collection values = mapObj.values();
            for (Object currentValue : values) {
                if (currentValue != null) {
                    _trackObject(methodName, methodSignature, modifiers, self, declaringClass, arguments, argumentTypes,
                            currentValue, currentValue.getClass(), id, frameDepth + 1, targets);
                }
            }
        } else if (objectToTrack2 instanceof Map.Entry) {
            if (Contrast.currentConfig().getLogLevel() <= 1) {
                log.debug("\tTRACK MAPENTRY " + objectToTrack2);
            }
            Map.Entry entryObj = (Map.Entry) objectToTrack2;
            Object key = entryObj.getKey();
            Object value = entryObj.getValue();
            if (key != null) {
                _trackObject(methodName, methodSignature, modifiers, self, declaringClass, arguments, argumentTypes,
                        key, key.getClass(), id, frameDepth + 1, targets);
            }
            if (value != null) {
                _trackObject(methodName, methodSignature, modifiers, self, declaringClass, arguments, argumentTypes,
                        value, value.getClass(), id, frameDepth + 1, targets);
            }
        }

        String callingClassName = declaringClass.getName();

        UniqueMethod uniqueMethod = new UniqueMethod(callingClassName, methodName, methodSignature, modifiers);

        StackTraceElement[] stack = Contrast.currentConfig().getSaveStacks() == ContrastConfig.SaveStacktraces.None
                ? ObjectShare.EMPTY_STACKTRACE_RAW
                : Thread.currentThread().getStackTrace();

        // Sources are looked up in the policy by id. An unknown id drops the event unless it is
        // the provider id, for which a source is built below.
        UntrustedDataSource s = policy.getSourceById(id);

        // if no source is defined, do not create the event.

        if (s == null) {

            if (!PROVIDER_EVENT_ID.equals(id)) {
                return;
            }

            // Else, invent one.

            List<String> argumentTypeNames = new ArrayList<String>();
            for (Class cl : argumentTypes) {
                argumentTypeNames.add(cl.getName());
            }
            // The invented source needs a real frame to take its name from, so a stack is captured
            // even when stack saving is off.
            if (stack.length == 0) {
                stack = Thread.currentThread().getStackTrace();
            }
            // The frame at frameDepth supplies the class and method the invented source is named
            // after, with the instrumented method's argument types as its signature.
            StackTraceElement element = stack[frameDepth];
            s = new UntrustedDataSource(element.getClassName(), element.getMethodName(),
                    argumentTypeNames.toArray(ObjectShare.EMPTY_STRING_ARRAY));

        }

        SourceEvent event = new SourceEvent(s, uniqueMethod, self, arguments, objectToTrack, targets);
        event.setTimestamp(System.currentTimeMillis());
        event.setThreadDesc(Thread.currentThread());
        event.setStack(stack);
        // Uses the depth passed in, which grows by one with each recursive call, so the event
        // still points at the same caller frame.
        event.overrideStackDepth(frameDepth);

        // Both the source's own tags and its projected tags are laid over the object's whole
        // length, objectAmount.
        event.addTags(s.getTags(), objectAmount);
        event.addTags(s.getProjectedTags(), objectAmount);

        // check for specialized instrumentation
        for (FrameworkInstrumentation framework : frameworkRegistry.getFrameworks()) {
            try {
                if (!framework.checkEvent(event, targets, objectAmount)) {
                    return;
                }
            } catch (PluginException t) {
                log.error("WARNING: Problem applying FrameworkSupporter.onSourceEventCreation to " + objectToTrack2, t);
            }
        }

        int secondObjHash = 0;
        int secondObjHash2 = 0;
        int residentId = 0;
        // The identity is keyed by two hashes: one taken from the tracked target and one from the
        // source's identity targets. Each identity target overwrites secondObjHash2, so only the
        // last one listed counts, and with none listed it stays 0. Tags stored for that identity
        // by earlier calls are added to this event.
        if (IdentityTagManager.isIdentityTaggingEnabled()) {
            String[] identityTargets = s.getIdentityTargets();
            secondObjHash = 0;
            if ("O".equals(targets)) {
                secondObjHash = self.hashCode();
            } else if ("R".equals(targets)) {
                secondObjHash = objectToTrack.hashCode();
            } else {
                secondObjHash = arguments[Integer.parseInt(targets.substring(1)) - 1].hashCode();
            }

            if (identityTargets != null) {
                for (String idTarget : identityTargets) {
                    if ("O".equals(idTarget)) {
                        secondObjHash2 = self.hashCode();
                    } else if ("R".equals(idTarget)) {
                        secondObjHash2 = objectToTrack.hashCode();
                    } else {
                        secondObjHash2 = arguments[Integer.parseInt(idTarget.substring(1)) - 1].hashCode();
                    }
                }
            }

            residentId = identityTagManager.getIdentity(secondObjHash, secondObjHash2);
            Set<String> tags = identityTagManager.getTags(residentId);
            if (tags != null) {
                event.addTags(tags.toArray(ObjectShare.EMPTY_STRING_ARRAY), objectAmount);
            }

        }

        // A new Trace every time, so tracking an object again starts its history over with this
        // source event.
        Trace trace = new Trace();
        trace.addEvent(event);

        // The second hash is kept on the trace so that traceTagging can reach the same identity
        // from the traced object.
        if (IdentityTagManager.isIdentityTaggingEnabled()) {
            trace.setIdentitySourceHash(secondObjHash2);
            identityTagManager.applyTags(residentId, s.getProjectedTags(), objectAmount);
            // add the trace infos to the map
            identityTagManager.addTrace(residentId, trace);
        }

        // add the event to the cache

        trackedTraces.put(objectToTrack2, trace);

        if (Contrast.currentConfig().getLogLevel() <= 1) {
            log.debug("\tTRACK OBJECT " + event.toShortString());
            EventWriter.writeTrackObject(trace, uniqueMethod, event.getStack());
        }

        // Sets the object's tracked field, if its class has one, once the trace is stored.
        markTrackedField(objectToTrack2);

        Contrast.eventOccurred(new ContrastEvent(event));

    }

    /**
     * traceTrigger returns at once while the scope for its rule id is open, so a trigger does not
     * fire for calls made inside its own rule's scope.
     */
    public static void enterTriggerScope(String ruleId) {
        triggerScope.enterScope(ruleId);
    }

    public static void leaveTriggerScope(String ruleId) {
        triggerScope.leaveScope(ruleId);
    }

    public static boolean isInTriggerScope(String ruleId) {
        return triggerScope.inScope(ruleId);
    }

    public static boolean isInPropagationScope() {
        return propagationScope.get() > 1;
    }

    /**
     * Decides whether a call to a sink matches event eventToFilterOnIndex of the rule's pattern
     * and, if so, queues a Finding. The checks run in this order: receiver tracking, receiver
     * tags, parameters, the redirect special case, then the stack blacklist. The first check that
     * fails returns silently. Unlike the other sensors, it is gated only on the trigger scope for
     * this rule, and any Exception is swallowed.
     */
    public static void traceTrigger(String methodName, String methodSignature, int modifiers, Object self,
            Class declaringClass, Object[] arguments, Class[] argumentTypes, Object returnValue, Class returnClass,
            String id, int eventToFilterOnIndex) {

        if (triggerScope.inScope(id)) {
            return;
        }

        try {

            tracker.enterScope();

            if (policy == null) {
                return;
            }

            Rule r = policy.getRuleById(id);
            if (r == null || !r.isEnabled()) {
                return;
            }

            if (applicationManager.current() == null) {
                return;
            }

            // The index must be in range for the rule's pattern; otherwise the array access throws
            // and the catch below drops the call.
            Event patternEventToFilterOnByIndex = r.getEventPattern().getEvents()[eventToFilterOnIndex];

            Trace trace = null;
            boolean passesAllTagCheck = false;

            boolean invocationTargetMustBeInTrace = patternEventToFilterOnByIndex.objectRequiresTracking();

            if (invocationTargetMustBeInTrace) { // the object invoked upon
                                                 // must be tracked
                trace = getTrace(self);
                if (trace == null) {
                    return;
                }
                passesAllTagCheck = true; // trace was already looked up
            }

            // Participating objects' required and disallowed object tags...
            String[] requiredObjTags = patternEventToFilterOnByIndex.getRequiredObjectTags() != null ? patternEventToFilterOnByIndex
                    .getRequiredObjectTags() : ObjectShare.EMPTY_STRING_ARRAY;
            String[] disallowedObjTags = patternEventToFilterOnByIndex.getDisallowedObjectTags() != null ? patternEventToFilterOnByIndex
                    .getDisallowedObjectTags() : ObjectShare.EMPTY_STRING_ARRAY;

            // When the pattern lists tags, an untracked receiver still passes, because
            // doesTagCheckPass treats a null trace as passing. Only a receiver with tracked
            // history can fail here.
            boolean invocationTargetTagRequirementsExist = (requiredObjTags.length + disallowedObjTags.length) > 0;

            // When there are required or disallowed tags for the invocation object,
            // its tags must not violate them.
            if (invocationTargetTagRequirementsExist) {

                if (!passesAllTagCheck) {
                    trace = getTrace(self);
                }

                // Check tags of object trace next...
                if (!doesTagCheckPass(trace, requiredObjTags, disallowedObjTags, self)) {
                    return;
                }
            }

            ParameterList p = patternEventToFilterOnByIndex.getParameterList();
            // A parameter list that holds no parameters counts as having none at all.
            boolean isParmListDefined = p != null && p.getParameters().length > 0;

            boolean hasParmCriteriaBeenMet = true; // if there are no specific parameter constraints, then this check has succeeded
            if (isParmListDefined) {
                hasParmCriteriaBeenMet = false; // if parameters have been
                                                // defined, at least one
                                                // parameter must match
                for (Parameter param : p.getParameters()) {

                    // In And mode every parameter must match, and the first miss rejects the call.
                    // In Or mode any match is enough, and a later matching parameter replaces the
                    // trace of an earlier one.
                    boolean parmListModeIsAnd = p.getMode().equals(ParameterList.Mode.And);

                    // Each parameter checks one argument or, with index *, every argument. The
                    // first matching argument supplies the candidate trace for the finding.
                    ParameterMatch parameterMatch = matchParameterAcrossArgs(r, param, arguments);
                    boolean parm = parameterMatch != null && parameterMatch.isMatched();

                    if (parmListModeIsAnd) { // every parameter must match
                        if (!parm) {
                            return; // un-matched parameter found, so this alignment is rejected
                        } else {
                            hasParmCriteriaBeenMet = true;
                            // As in Or mode, each matching parameter replaces trace, so the trace
                            // reported is the one from the last parameter.
                            trace = parameterMatch.getTrace();
                        }
                    } else {
                        if (parm) {
                            hasParmCriteriaBeenMet = true; // any one parameter
                                                           // being matched
                                                           // will match this
                                                           // criteria
                            trace = parameterMatch.getTrace();
                        }
                    }
                }
            }

            /* Check if any parameter instructions have been defined AND matched OR
             * NO parameter criteria have been set to take effect.
             */
            if (hasParmCriteriaBeenMet || !isParmListDefined) {

                // an unvalidated redirect with a trace that lacks the cross-site tag is not reported
                if (!("unvalidated-redirect".equals(id) && trace != null && !trace.getTagRanges()
                        .getTagsAt(0).contains("cross-site"))) {

                    // The stack is captured once and used both for the blacklist test and as the
                    // trigger event's stack.
                    StackTraceElement[] stack = Thread.currentThread().getStackTrace();

                    if (!patternEventToFilterOnByIndex.isBlacklisted(stack)) {

                        // No tracked object took part, so the finding gets an empty trace at the
                        // rule's confidence level.
                        if (trace == null) {
                            trace = new Trace();
                            trace.level = r.getLevel();
                        }

                        UniqueMethod uniqueMethod = new UniqueMethod(declaringClass.getName(), methodName,
                                methodSignature, modifiers);

                        MethodEvent event = new MethodEvent(r, uniqueMethod, self, arguments, returnValue);
                        event.setTimestamp(System.currentTimeMillis());
                        event.setThreadDesc(Thread.currentThread());
                        event.setStack(stack);
                        event.setType(MethodEvent.Type.Trigger);
                        event.updateTags(trace);

                        try {

                            // The trigger event is added to summaryTrace, built from trace, and
                            // that is the trace the Finding carries.
                            Trace summaryTrace = new Trace(trace);
                            summaryTrace.addTriggerEvent(event);

                            if (Contrast.currentConfig().getLogLevel() <= 1) {
                                log.debug("\tTRACE " + event);
                                EventWriter.writeTriggerTripped(summaryTrace, uniqueMethod, id,
                                        event.getStack());
                            }

                            Finding summary = new Finding(id, summaryTrace);
                            summary.setApp(applicationManager.current());
                            summary.setRequest(httpManager.currentRequest(true));
                            // The hash is computed after the app and the request are set. A
                            // ModelException anywhere in this block is treated as a duplicate
                            // finding: nothing is queued, but the event below is still announced.
                            summary.calculateHash();

                            log.info("Added finding for rule ID: " + id);
                            Contrast.traceOccurred(new TraceEvent(summaryTrace));
                            ContrastEngine.queueReport(summary);

                        } catch (ModelException e) {
                            // duplicate event
                            log.info("Duplicate event detected for rule ID: " + id);
                        }

                        Contrast.eventOccurred(new ContrastEvent(event));
                    }
                }
            }
        } catch (Exception t) {
            // ignored
        } finally {
            tracker.leaveScope();
        }

    }

    /**
     * Checks the tags of the object's last event against the required and
     * disallowed object tags. A leading '?' on a tag name matches any existing
     * tag containing the rest of the name. A leading '+' on a disallowed tag
     * marks it as part of a group that is disallowed only when all of its tags
     * are present.
     * 
     * The check passes if at least one tag range satisfies all conditions.
     */
    public static boolean doesTagCheckPass(Trace objectTrace, String[] requiredObjTags, String[] disallowedObjTags,
            Object obj) {

        // A null trace passes, since an untracked object holds no disallowed tag.
        // matchParameterValue rejects untracked values that have required tags before calling in.
        if (objectTrace == null) {
            return true;
        }

        TagRanges tagRanges = objectTrace.getLastEvent().getTagRanges();
        String[] userRequiredTags = requiredObjTags;

        List<String> andTags = new ArrayList<String>();
        List<String> orTags = new ArrayList<String>();
        // Example: disallowed {"+a", "+b", "c"} gives the group {a, b}, which rejects a range only
        // when both are present, and c, which rejects a range on its own.
        for (String t : disallowedObjTags) {
            if (t.startsWith("+")) {
                andTags.add(t.substring(1));
            } else {
                orTags.add(t);
            }
        }
        String[] rAndTags = andTags.toArray(ObjectShare.EMPTY_STRING_ARRAY);
        String[] rOrTags = orTags.toArray(ObjectShare.EMPTY_STRING_ARRAY);

        // The object's length is dropped from the boundaries, so a boundary at the very end is
        // never tested by itself. Example: boundaries {0, 5, 10} on a value of length 10 leave 0
        // and 5 to test.
        Set<Integer> boundaries = tagRanges.getRangeBoundaries();
        int length = EventHelper.getLength(obj);
        boundaries.remove(length);
        // With no boundaries left and no required tags, there is nothing to violate and the check
        // passes. With required tags but no boundaries, the loop below never runs and the check
        // fails.
        if (boundaries.size() == 0 && requiredObjTags.length == 0) {
            return true;
        }

        ranges: for (Integer boundary : boundaries) {

            Set<String> resultTags = tagRanges.getTagsAt(boundary);

            // REQUIRED OBJECT TAGS
            // * '?' inside object tag interpreted here
            if (!matchesAllRequiredTags(resultTags, userRequiredTags)) {
                continue ranges; // this tag range does not satisfy req. tags
            }

            if (matchesAnyDisallowedOrTags(resultTags, rOrTags)) {
                continue ranges; // this tag range contains disallowed tag
            }

            if (matchesAllDisallowedAndTags(resultTags, rAndTags)) {
                continue ranges; // this tag range contains all disallowed '+' tags
            }

            return true;
        }

        // no tag range satisfied the conditions
        return false;

    }

    /*
     * Returns true if all required tags are contained in the resultTags
     */
    public static boolean matchesAllRequiredTags(Set<String> resultTags, String[] requiredTags) {

        if (requiredTags == null || requiredTags.length == 0) {
            return true;
        }

        // From here on at least one tag is required, so an empty or null set cannot satisfy it.
        if (resultTags == null || resultTags.isEmpty()) {
            return false;
        }

        for (String tag : requiredTags) {
            if (!hasTag(resultTags, tag)) {
                return false;
            }
        }

        return true;

    }

    /**
     * True when any single disallowed tag is present. Null or empty input on either side means
     * nothing is disallowed.
     */
    public static boolean matchesAnyDisallowedOrTags(Set<String> resultTags, String[] disallowedOrTags) {

        if (disallowedOrTags == null || disallowedOrTags.length == 0) {
            return false;
        }

        if (resultTags == null || resultTags.isEmpty()) {
            return false;
        }

        for (String tag : disallowedOrTags) {
            if (hasTag(resultTags, tag)) {
                return true;
            }
        }

        return false;

    }

    /**
     * True only when every tag of the '+' group is present. An empty group never matches, so it
     * can never reject a range.
     */
    public static boolean matchesAllDisallowedAndTags(Set<String> resultTags, String[] disallowedAndTags) {

        if (disallowedAndTags == null || disallowedAndTags.length == 0) {
            return false;
        }

        if (resultTags == null || resultTags.isEmpty()) {
            return false;
        }

        for (String tag : disallowedAndTags) {
            if (!hasTag(resultTags, tag)) {
                return false;
            }
        }

        return true;

    }

    /**
     * A plain name needs an exact member. A name starting with '?' matches any tag that contains
     * the rest, so "?sql" matches "sql-encoded". Tag names must be non-empty, since charAt(0) is
     * read first.
     */
    public static boolean hasTag(Set<String> tagSet, String tagName) {
        if (tagName.charAt(0) != '?') {
            return tagSet.contains(tagName);
        }
        for (String available : tagSet) {
            if (available.contains(tagName.substring(1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds an Event-type event to this thread's scoped trace for rule id and announces it. It
     * records even when no scoped trace exists yet, which is how a scope's trace normally starts.
     * traceEvent adds to that trace afterwards, and traceEndScope judges and clears it.
     */
    public static void traceBeginScope(String methodName, String methodSignature, int modifiers, Object self,
            Class declaringClass, Object[] arguments, Class[] argumentTypes, Object returnValue, Class returnClass,
            String id) {
        if (!enabled || samplingScope.inScope() || tracker.inScope()) {
            return;
        }

        try {
            tracker.enterScope();

            if (policy == null) {
                return;
            }

            Rule r = policy.getRuleById(id);

            if (!r.isEnabled()) {
                return;
            }

            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            UniqueMethod uniqueMethod = new UniqueMethod(declaringClass.getName(), methodName, methodSignature,
                    modifiers);

            MethodEvent event = new MethodEvent(r, uniqueMethod, self, arguments, returnValue);
            event.setTimestamp(System.currentTimeMillis());
            event.setThreadDesc(Thread.currentThread());
            event.setType(MethodEvent.Type.Event);
            event.setStack(stack);
            event.setRule(r);

            if (Contrast.currentConfig().getLogLevel() <= 1) {
                log.debug("\tTRACE " + event);
            }

            ScopeTraceRegistry.addEvent(id, event);
            Contrast.eventOccurred(new ContrastEvent(event));

        } catch (Throwable t) {
            log.error("WARNING: Unexpected exception: " + t.getMessage(), t);
        } finally {
            tracker.leaveScope();
        }
    }

    public static void traceEvent(String methodName, String methodSignature, int modifiers, Object self,
            Class declaringClass, Object[] arguments, Class[] argumentTypes, Object returnValue, Class returnClass,
            String id) {
        if (!enabled || samplingScope.inScope() || tracker.inScope()) {
            return;
        }

        try {
            tracker.enterScope();

            if (policy == null) {
                return;
            }

            Rule r = policy.getRuleById(id);
            if (!r.isEnabled()) {
                return;
            }

            // Events outside an open scope are ignored. Without a non-empty trace from
            // traceBeginScope for this rule on this thread, nothing is recorded.
            Trace trc = ScopeTraceRegistry.getTrace(id);

            if (trc == null || trc.getEvents().size() == 0) {
                return;
            }

            StackTraceElement[] stack = Thread.currentThread().getStackTrace();

            UniqueMethod uniqueMethod = new UniqueMethod(declaringClass.getName(), methodName, methodSignature,
                    modifiers);

            MethodEvent event = new MethodEvent(r, uniqueMethod, self, arguments, returnValue);
            event.setTimestamp(System.currentTimeMillis());
            event.setThreadDesc(Thread.currentThread());
            event.setType(MethodEvent.Type.Event);
            event.setStack(stack);
            event.setRule(r);

            if (Contrast.currentConfig().getLogLevel() <= 1) {
                log.debug("\tTRACE " + event);
            }

            ScopeTraceRegistry.addEvent(id, event);
            Contrast.eventOccurred(new ContrastEvent(event));

        } catch (Throwable t) {
            log.error("WARNING: Unexpected exception: " + t.getMessage(), t);
        } finally {
            tracker.leaveScope();
        }
    }

    /**
     * Appends an EndScope event and asks the rule whether the collected events complete it. If
     * they do, a Finding for the whole scoped trace is queued. The scoped trace is cleared in the
     * finally block whatever happens, so each scope is judged only once.
     */
    public static void traceEndScope(String methodName, String methodSignature, int modifiers, Object self,
            Class declaringClass, Object[] arguments, Class[] argumentTypes, Object returnValue, Class returnClass,
            String id) {
        if (!enabled || samplingScope.inScope() || tracker.inScope()) {
            return;
        }

        try {
            tracker.enterScope();

            if (policy == null) {
                return;
            }

            Rule r = policy.getRuleById(id);

            if (!r.isEnabled()) {
                return;
            }

            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            UniqueMethod uniqueMethod = new UniqueMethod(declaringClass.getName(), methodName, methodSignature,
                    modifiers);

            MethodEvent event = new MethodEvent(r, uniqueMethod, self, arguments, returnValue);
            event.setTimestamp(System.currentTimeMillis());
            event.setThreadDesc(Thread.currentThread());
            event.setType(MethodEvent.Type.EndScope);
            event.setStack(stack);
            event.setRule(r);

            ScopeTraceRegistry.addEvent(id, event);

            if (Contrast.currentConfig().getLogLevel() <= 1) {
                log.debug("\tTRACE " + event);
            }

            // The trace fetched here already includes the EndScope event just added, so the rule
            // sees the closing call.
            Trace trc = ScopeTraceRegistry.getTrace(id);

            if (r.eventsCompleteRule(trc)) {
                Finding summary = new Finding(id, trc);
                summary.setRequest(httpManager.currentRequest(true));
                summary.calculateHash();

                log.info("Added finding on scope closure for rule ID: " + id);

                Contrast.traceOccurred(new TraceEvent(summary.getTrace()));
                ContrastEngine.queueReport(summary);
            }

            Contrast.eventOccurred(new ContrastEvent(event));

        } catch (Exception t) {
            log.error("Problem in end scope event", t);
        } finally {
            try {
                // Runs even after an early return or a failure, so a disabled rule or an exception
                // still discards the scope. Its own failures are ignored so that leaveScope below
                // still runs.
                ScopeTraceRegistry.clearTrace(id);
            } catch (Exception e) {
            }
            tracker.leaveScope();
        }

    }

    /**
     * Opens the scope that makes traceTagging return early; it pairs with leavePropagatorScope.
     */
    public static void enterPropagatorScope() {
        propagationScope.enterScope();
    }

    public static void leavePropagatorScope() {
        propagationScope.leaveScope();
    }

    /**
     * Propagates from the parameters that the indexed propagator selects to the receiver. Their
     * traces are copied onto self under a new PropagationEvent, and self's tracked field is set.
     * Stacks are captured only when all stacks are saved; otherwise the event's stack stays null.
     */
    public static void traceP2O(String methodName, String methodSignature, int modifiers, Object self,
            Class declaringClass, Object[] arguments, Class[] argumentTypes, Object returnValue, Class returnClass,
            int index, int[] targets) {
        try {

            tracker.enterScope();

            if ((declaringClass == String.class) && isTracked(self)) {
                // an already tracked String is left alone
                return;
            }

            // index selects from the array cached by policyInitialized. Before that call the array
            // is null, and the lookup ends in the Throwable handler below.
            Propagator propagator = propagators[index];
            boolean aggressiveSaveStacks = Contrast.currentConfig().getSaveStacks() == ContrastConfig.SaveStacktraces.All;
            UniqueMethod uniqueMethod = new UniqueMethod(declaringClass.getName(), methodName, methodSignature,
                    modifiers);
            StackTraceElement[] stack = null;
            if (aggressiveSaveStacks) {
                stack = Thread.currentThread().getStackTrace();
            }

            PropagationEvent event = new PropagationEvent(propagator, uniqueMethod, self, arguments, returnValue);
            event.setTimestamp(System.currentTimeMillis());
            event.setThreadDesc(Thread.currentThread());
            event.setStack(stack);

            Object[] propArray = EventHelper.selectPropagatingParams(propagator, arguments);
            EventHelper.copyEvents(propArray, self, event, trackedTraces);
            Contrast.eventOccurred(new ContrastEvent(event));

            markTrackedField(self);

        } catch (InvalidTagRangeException e) {
            // A bad tag range costs only this one propagation and is logged at debug level.
            log.debug("Invalid tag range exception", e);
        } catch (Throwable t) {
            log.error("WARNING: Unexpected exception: " + t.getMessage(), t);
        } finally {
            tracker.leaveScope();
        }
    }

    /**
     * Sets the boolean field named by TRACKED_FIELD_NAME on the object by reflection, for the JDK
     * types listed. File, PrintWriter and BufferedReader must match exactly, so their subclasses
     * are skipped, while the string types are tested with instanceof. A class without the field,
     * or a field that cannot be set, is skipped quietly.
     */
    private static void markTrackedField(Object obj) {

        // Nothing is marked unless SslConfigChecker reports that the tracked field is supported.
        if (!SslConfigChecker.isTrackedSupported()) {
            return;
        }

        try {

            Class c = obj.getClass();

            if (c.equals(File.class)) {
                Field f = File.class.getDeclaredField(TRACKED_FIELD_NAME);
                f.set(obj, true);
            } else if (obj instanceof String) {
                Field f = String.class.getDeclaredField(TRACKED_FIELD_NAME);
                f.set(obj, true);
            } else if (obj instanceof StringBuffer) {
                Field f = StringBuffer.class.getDeclaredField(TRACKED_FIELD_NAME);
                f.set(obj, true);
            } else if (obj instanceof StringBuilder) {
                Field f = StringBuilder.class.getDeclaredField(TRACKED_FIELD_NAME);
                f.set(obj, true);
            } else if (c.equals(PrintWriter.class)) {
                Field f = PrintWriter.class.getDeclaredField(TRACKED_FIELD_NAME);
                f.set(obj, true);
            } else if (c.equals(BufferedReader.class)) {
                Field f = BufferedReader.class.getDeclaredField(TRACKED_FIELD_NAME);
                f.set(obj, true);
            }
        } catch (IllegalAccessException e) {
            // ignore
        } catch (NoSuchFieldException e) {
            // ignore
        } catch (NoSuchFieldError e) {

        }
    }

    /**
     * Copies the traces of the selected parameters onto the returned object, then marks that
     * object. An already tracked String result is left alone, tested here on the return class.
     */
    public static void traceP2R(String methodName, String methodSignature, int modifiers, Object self,
            Class declaringClass, Object[] arguments, Class[] argumentTypes, Object objectToPropagateTo,
            Class returnClass, int index, int[] targets) {
        try {

            tracker.enterScope();

            if ((returnClass == String.class) && isTracked(objectToPropagateTo)) {
                // an already tracked String is left alone
                return;
            }

            Propagator propagator = propagators[index];
            boolean aggressiveSaveStacks = Contrast.currentConfig().getSaveStacks() == ContrastConfig.SaveStacktraces.All;
            UniqueMethod uniqueMethod = new UniqueMethod(declaringClass.getName(), methodName, methodSignature,
                    modifiers);
            StackTraceElement[] stack = null;
            if (aggressiveSaveStacks) {
                stack = Thread.currentThread().getStackTrace();
            }

            PropagationEvent event = new PropagationEvent(propagator, uniqueMethod, self, arguments, objectToPropagateTo);
            event.setTimestamp(System.currentTimeMillis());
            event.setThreadDesc(Thread.currentThread());
            event.setStack(stack);

            Object[] propArray = EventHelper.selectPropagatingParams(propagator, arguments);
            EventHelper.copyEvents(propArray, objectToPropagateTo, event, trackedTraces);

            if (Contrast.currentConfig().getLogLevel() <= 1) {
                log.debug("\tTRACE " + event.toShortString());
            }

            Contrast.eventOccurred(new ContrastEvent(event));

            markTrackedField(objectToPropagateTo);

        } catch (InvalidTagRangeException e) {
            log.debug("Invalid tag range exception", e);
        } catch (Throwable t) {
            log.error("WARNING: Unexpected exception: " + t.getMessage(), t);
        } finally {
            tracker.leaveScope();
        }
    }

    /**
     * Copies the receiver's trace onto the returned object. An index of -1 (PROVIDER_EVENT_INDEX)
     * builds an O2R propagator with command ALL and the provider id instead of reading the cached
     * array, and counts one more stack frame for the event.
     */
    public static void traceO2R(String methodName, String methodSignature, int modifiers, Object self,
            Class declaringClass, Object[] arguments, Class[] argumentTypes, Object objectToPropagateTo,
            Class returnClass, int index) {
        try {

            tracker.enterScope();

            if (returnClass == String.class) {
                // an already tracked String is left alone
                if (isTracked(objectToPropagateTo)) {
                    return;
                }
            }

            int myPropagatorIndex = index;
            int myFrameDepth = frameDepth;
            Propagator propagator = null;

            if (myPropagatorIndex == -1) {
                propagator = new Propagator();
                propagator.setType(Propagator.Type.O2R);
                propagator.setCommand(Propagator.Command.ALL);
                propagator.setId(PROVIDER_EVENT_ID);
                myFrameDepth = myFrameDepth + 1;
            } else {
                propagator = propagators[index];
            }

            boolean aggressiveSaveStacks = Contrast.currentConfig().getSaveStacks() == ContrastConfig.SaveStacktraces.All;
            UniqueMethod uniqueMethod = new UniqueMethod(declaringClass.getName(), methodName, methodSignature,
                    modifiers);
            StackTraceElement[] stack = null;
            if (aggressiveSaveStacks) {
                stack = Thread.currentThread().getStackTrace();
            }

            PropagationEvent event = new PropagationEvent(propagator, uniqueMethod, self, arguments, objectToPropagateTo);
            event.setTimestamp(System.currentTimeMillis());
            event.setThreadDesc(Thread.currentThread());
            event.setStack(stack);
            event.overrideStackDepth(myFrameDepth);

            EventHelper.copyEvents(self, objectToPropagateTo, event, trackedTraces);

            if (Contrast.currentConfig().getLogLevel() <= 1) {
                log.debug("\tTRACE " + event.toShortString());
            }

            Contrast.eventOccurred(new ContrastEvent(event));

            markTrackedField(objectToPropagateTo);

        } catch (InvalidTagRangeException e) {
            log.debug("Invalid tag range exception", e);
        } catch (Throwable t) {
            log.error("WARNING: Unexpected exception: " + t.getMessage(), t);
        } finally {
            tracker.leaveScope();
        }
    }

    /**
     * Copies the receiver's trace onto the selected parameters. The parameters are marked first
     * and then copied to.
     */
    public static void traceO2P(String methodName, String methodSignature, int modifiers, Object self,
            Class declaringClass, Object[] arguments, Class[] argumentTypes, Object objectToPropagateTo,
            Class returnClass, int index) {
        try {

            tracker.enterScope();

            Propagator propagator = propagators[index];

            boolean aggressiveSaveStacks = Contrast.currentConfig().getSaveStacks() == ContrastConfig.SaveStacktraces.All;
            UniqueMethod uniqueMethod = new UniqueMethod(declaringClass.getName(), methodName, methodSignature,
                    modifiers);
            StackTraceElement[] stack = null;
            if (aggressiveSaveStacks) {
                stack = Thread.currentThread().getStackTrace();
            }

            PropagationEvent event = new PropagationEvent(propagator, uniqueMethod, self, arguments, objectToPropagateTo);
            event.setTimestamp(System.currentTimeMillis());
            event.setThreadDesc(Thread.currentThread());
            event.setStack(stack);

            Object[] operatedOn = EventHelper.selectPropagatingParams(propagator, arguments);

            if (operatedOn != null) {
                for (Object operated : operatedOn) {
                    markTrackedField(operated);
                }
            }

            EventHelper.copyEvents(self, operatedOn, event, trackedTraces);

            if (Contrast.currentConfig().getLogLevel() <= 1) {
                log.debug("\tTRACE " + event.toShortString());
            }

            Contrast.eventOccurred(new ContrastEvent(event));

        } catch (InvalidTagRangeException e) {
            log.debug("Invalid tag range exception", e);
        } catch (Throwable t) {
            log.error("WARNING: Unexpected exception: " + t.getMessage(), t);
        } finally {
            tracker.leaveScope();
        }
    }

    /**
     * Copies the selected parameters' traces onto the returned object and then onto the receiver,
     * all under one event.
     */
    public static void traceP2A(String methodName, String methodSignature, int modifiers, Object self,
            Class declaringClass, Object[] arguments, Class[] argumentTypes, Object objectToPropagateTo,
            Class returnClass, int index, int[] targets) {
        try {

            tracker.enterScope();

            Propagator propagator = propagators[index];

            boolean aggressiveSaveStacks = Contrast.currentConfig().getSaveStacks() == ContrastConfig.SaveStacktraces.All;
            UniqueMethod uniqueMethod = new UniqueMethod(declaringClass.getName(), methodName, methodSignature,
                    modifiers);
            StackTraceElement[] stack = null;
            if (aggressiveSaveStacks) {
                stack = Thread.currentThread().getStackTrace();
            }
            PropagationEvent event = new PropagationEvent(propagator, uniqueMethod, self, arguments, objectToPropagateTo);
            event.setTimestamp(System.currentTimeMillis());
            event.setThreadDesc(Thread.currentThread());
            event.setStack(stack);
            Object[] src = EventHelper.selectPropagatingParams(propagator, arguments);

            EventHelper.copyEvents(src, objectToPropagateTo, event, trackedTraces);
            EventHelper.copyEvents(src, self, event, trackedTraces);
            if (Contrast.currentConfig().getLogLevel() <= 1) {
                log.debug("\tTRACE " + event.toShortString());
            }

            Contrast.eventOccurred(new ContrastEvent(event));

        } catch (InvalidTagRangeException e) {
            log.debug("Invalid tag range exception", e);
        } catch (Throwable t) {
            log.error("WARNING: Unexpected exception: " + t.getMessage(), t);
        } finally {
            tracker.leaveScope();
        }
    }

    /**
     * Copies the receiver's trace onto the returned object and then onto the selected parameters,
     * all under one event.
     */
    public static void traceO2A(String methodName, String methodSignature, int modifiers, Object self,
            Class declaringClass, Object[] arguments, Class[] argumentTypes, Object objectToPropagateTo,
            Class returnClass, int index) {
        try {

            tracker.enterScope();

            Propagator propagator = propagators[index];

            boolean aggressiveSaveStacks = Contrast.currentConfig().getSaveStacks() == ContrastConfig.SaveStacktraces.All;
            UniqueMethod uniqueMethod = new UniqueMethod(declaringClass.getName(), methodName, methodSignature,
                    modifiers);
            StackTraceElement[] stack = null;
            if (aggressiveSaveStacks) {
                stack = Thread.currentThread().getStackTrace();
            }

            PropagationEvent event = new PropagationEvent(propagator, uniqueMethod, self, arguments, objectToPropagateTo);
            event.setTimestamp(System.currentTimeMillis());
            event.setThreadDesc(Thread.currentThread());
            event.setStack(stack);

            Object[] src = EventHelper.selectPropagatingParams(propagator, arguments);

            EventHelper.copyEvents(self, objectToPropagateTo, event, trackedTraces);
            EventHelper.copyEvents(self, src, event, trackedTraces);
            if (Contrast.currentConfig().getLogLevel() <= 1) {
                log.debug("\tTRACE " + event.toShortString());
            }

            Contrast.eventOccurred(new ContrastEvent(event));

        } catch (InvalidTagRangeException e) {
            log.debug("Invalid tag range exception", e);
        } catch (Throwable t) {
            log.error("WARNING: Unexpected exception: " + t.getMessage(), t);
        } finally {
            tracker.leaveScope();
        }
    }

    /**
     * Records a propagation on the receiver itself, for calls that change it in place. Its trace
     * gets the event, or is deleted if the event leaves no tags. Untracked receivers and String
     * receivers are skipped.
     */
    public static void traceO2O(String methodName, String methodSignature, int modifiers, Object self,
            Class declaringClass, Object[] arguments, Class[] argumentTypes, Object objectToPropagateTo,
            Class returnClass, int index) {
        try {

            tracker.enterScope();

            if (!isTracked(self)) {
                return;
            }

            if (declaringClass == String.class) {
                return;
            }

            Propagator propagator = propagators[index];
            boolean aggressiveSaveStacks = Contrast.currentConfig().getSaveStacks() == ContrastConfig.SaveStacktraces.All;
            UniqueMethod uniqueMethod = new UniqueMethod(declaringClass.getName(), methodName, methodSignature,
                    modifiers);
            StackTraceElement[] stack = null;
            if (aggressiveSaveStacks) {
                stack = Thread.currentThread().getStackTrace();
            }

            PropagationEvent event = new PropagationEvent(propagator, uniqueMethod, self, arguments, objectToPropagateTo);
            event.setTimestamp(System.currentTimeMillis());
            event.setThreadDesc(Thread.currentThread());
            event.setStack(stack);
            recordPropagation(self, event);
            if (Contrast.currentConfig().getLogLevel() <= 1) {
                log.debug("\tTRACE " + event.toShortString());
            }
            Contrast.eventOccurred(new ContrastEvent(event));
        } catch (InvalidTagRangeException e) {
            log.debug("Invalid tag range exception", e);
        } catch (Throwable t) {
            log.error("WARNING: Unexpected exception: " + t.getMessage(), t);
        } finally {
            tracker.leaveScope();
        }
    }

    /**
     * Copies from the selected parameters and from the receiver onto the returned object. It runs
     * only when the receiver, or an argument at one of the zero-based target indexes, is tracked,
     * so untracked calls create no event.
     */
    public static void traceA2R(String methodName, String methodSignature, int modifiers, Object self,
            Class declaringClass, Object[] arguments, Class[] argumentTypes, Object objectToPropagateTo,
            Class returnClass, int index, int[] targets) {
        try {

            tracker.enterScope();

            if (!isTrackedArray(arguments, targets) && !isTracked(self)) {
                return;
            }

            if (returnClass == String.class && isTracked(objectToPropagateTo)) {
                // an already tracked String is left alone
                return;
            }

            Propagator p = propagators[index];
            boolean aggressiveSaveStacks = Contrast.currentConfig().getSaveStacks() == ContrastConfig.SaveStacktraces.All;
            UniqueMethod uniqueMethod = new UniqueMethod(declaringClass.getName(), methodName, methodSignature,
                    modifiers);
            StackTraceElement[] stack = null;
            if (aggressiveSaveStacks) {
                stack = Thread.currentThread().getStackTrace();
            }

            PropagationEvent event = new PropagationEvent(p, uniqueMethod, self, arguments, objectToPropagateTo);
            event.setTimestamp(System.currentTimeMillis());
            event.setThreadDesc(Thread.currentThread());
            event.setStack(stack);

            Object[] src = EventHelper.selectPropagatingParams(p, arguments);

            EventHelper.copyEvents(src, objectToPropagateTo, event, trackedTraces);
            EventHelper.copyEvents(self, objectToPropagateTo, event, trackedTraces);

            if (Contrast.currentConfig().getLogLevel() <= 1) {
                log.debug("\tTRACE " + event.toShortString());
            }

            Contrast.eventOccurred(new ContrastEvent(event));

        } catch (InvalidTagRangeException e) {
            log.debug("Invalid tag range exception", e);
        } catch (Throwable t) {
            log.error("WARNING: Unexpected exception: " + t.getMessage(), t);
        } finally {
            tracker.leaveScope();
        }
    }

    /**
     * Copies in all four directions between the parameters, the receiver and the returned object
     * under one event, in the order shown. It uses the same tracked test as traceA2R.
     */
    public static void traceA2A(String methodName, String methodSignature, int modifiers, Object self,
            Class declaringClass, Object[] arguments, Class[] argumentTypes, Object objectToPropagateTo,
            Class returnClass, int index, int[] targets) {
        try {

            tracker.enterScope();

            if (!isTrackedArray(arguments, targets) && !isTracked(self)) {
                return;
            }

            Propagator p = propagators[index];
            boolean aggressiveSaveStacks = Contrast.currentConfig().getSaveStacks() == ContrastConfig.SaveStacktraces.All;
            UniqueMethod uniqueMethod = new UniqueMethod(declaringClass.getName(), methodName, methodSignature,
                    modifiers);
            StackTraceElement[] stack = null;
            if (aggressiveSaveStacks) {
                stack = Thread.currentThread().getStackTrace();
            }

            PropagationEvent event = new PropagationEvent(p, uniqueMethod, self, arguments, objectToPropagateTo);
            event.setTimestamp(System.currentTimeMillis());
            event.setThreadDesc(Thread.currentThread());
            event.setStack(stack);

            Object[] src = EventHelper.selectPropagatingParams(p, arguments);

            EventHelper.copyEvents(src, objectToPropagateTo, event, trackedTraces);
            EventHelper.copyEvents(src, self, event, trackedTraces);
            EventHelper.copyEvents(self, objectToPropagateTo, event, trackedTraces);
            EventHelper.copyEvents(self, src, event, trackedTraces);

            if (Contrast.currentConfig().getLogLevel() <= 1) {
                log.debug("\tTRACE " + event.toShortString());
            }

            Contrast.eventOccurred(new ContrastEvent(event));

        } catch (InvalidTagRangeException e) {
            log.debug("Invalid tag range exception", e);
        } catch (Throwable t) {
            log.error("WARNING: Unexpected exception: " + t.getMessage(), t);
        } finally {
            tracker.leaveScope();
        }
    }

    /**
     * Must run before the sensors fire. It sets the policy read by sources, triggers and scoped
     * rules, and the propagator array that the trace methods index into. Calling it again replaces
     * both.
     */
    public static void policyInitialized(ContrastPolicy p) {
        policy = p;
        propagators = p.getCachedPropagators();
    }

    /**
     * Watches calls that take exactly one argument. When that argument is tracked, the declaring
     * class and method are registered as a new dynamic source carrying the argument's tags. Any
     * other call is only logged at trace level.
     */
    public static void traceDynamicSource(String methodName, Object selfReference, Class declaringClass,
            Object[] arguments, Class[] argumentTypes, Class returnClass, String ruleId) {

        tracker.enterScope();
        try {

            if (arguments.length == 1 && isTracked(arguments[0])) {
                if (log.isDebugEnabled()) {
                    log.debug("DETECTED and EXECUTING dynamic source call from " + declaringClass.getName() + "."
                            + methodName + "()");
                }
                Trace t = getTrace(arguments[0]);

                registerDynamicSource(ruleId, declaringClass, methodName, t != null ? t.getTags() : null);
            } else {
                if (Contrast.currentConfig().getLogLevel() <= 0) {
                    log.trace("DETECTED and IGNORING dynamic source call from " + declaringClass.getName() + "."
                            + methodName + "()");
                }
            }
        } catch (Throwable t) {
            log.error("WARNING: Unexpected exception: " + t.getMessage(), t);
        } finally {
            tracker.leaveScope();
        }
    }

    /**
     * Remembers which app, class, loader and method keys are already registered, so a key seen
     * before is not added again.
     */
    private static Map<String, Integer> dynamicSourceKeys = new ConcurrentHashMap<String, Integer>();

    /**
     * Suffix appended to the rule id so that each new dynamic source gets a distinct id; it starts
     * at 1.
     */
    private static int dynamicSourceCounter = 1;

    private static final Logger log = Logger.getLogger(EventController.class);

    /** Defaults to off */
    @Sensor
    public static boolean enabled = false;
    /**
     * Per-thread scope the sensors enter while doing their own work; the guards return early while
     * it is open.
     */
    @Sensor
    public static BinaryScopeTracker tracker = new BinaryScopeTracker();
    /**
     * Switched by deactivateSensors and activateSensors; while it is set, the guarded sensors
     * record nothing.
     */
    @Sensor
    public static BinaryScopeTracker samplingScope = new BinaryScopeTracker();
    /**
     * Opened around propagator work by enterPropagatorScope; traceTagging and isInPropagationScope
     * read it.
     */
    @Sensor
    public static BinaryScopeTracker propagationScope = new BinaryScopeTracker();

    /**
     * Keeps open scopes per rule id, so one rule's trigger scope does not block another's.
     */
    @Sensor
    public static NamedScopeTracker triggerScope = new NamedScopeTracker();

    /**
     * Changed only through enterUntrustedDataScope and leaveUntrustedDataScope; trackObject reads
     * its value.
     */
    private static BinaryScopeTracker untrustedDataScope = new BinaryScopeTracker();
    private static File file = null;
    public static long arraysCreated = 0;
    public static long eventsSkipped = 0;
    private static ContrastPolicy policy;
    private static Propagator[] propagators;

    private static final String[] packagePrefixes = new String[] { "groovy.", "org.codehaus.groovy.", "java.",
            "javax.", "sun.", "gjdk.groovy." };

    /**
     * Name of the boolean field that markTrackedField sets by reflection on File, String,
     * StringBuffer, StringBuilder, PrintWriter and BufferedReader.
     */
    public static final String TRACKED_FIELD_NAME = "$$CONTRAST_TRACKED$$";
    /**
     * Id used by provider sensors. trackObject lets it bypass the usual gates, _trackObject
     * invents a source for it, and traceO2R gives it to its built-in propagator.
     */
    public static final String PROVIDER_EVENT_ID = "$PROVIDER$";
    /**
     * Propagator index that makes traceO2R build its own propagator instead of reading the cached
     * array.
     */
    public static final int PROVIDER_EVENT_INDEX = -1;

    private static IdentityTagManager identityTagManager = IdentityTagManager.get();
    private static FrameworkRegistry frameworkRegistry = FrameworkRegistry.getInstance();
    private static ApplicationManager applicationManager = ApplicationManager.get();
    private static HttpManager httpManager = HttpManager.get();

    /**
     * The first time a key is seen for the current application, adds an untrusted data source for
     * the class and method. The source targets the return value, is scoped, is neither inheritable
     * nor deep, and carries the given tags. The policy is then recached, and the class is
     * redefined from its own bytecode through the engine's instrumentation. Without a dynamic
     * source for the rule, or without a current application, nothing happens.
     */
    static void registerDynamicSource(String ruleId, Class declaringClass, String methodName, Set<String> set) {

        ContrastPolicy polczar = Contrast.getPolicy();
        DynamicSource s = polczar.getDynamicSource(ruleId);
        if (s == null) {
            log.debug("Couldn't find dynamic source for policy: " + ruleId);
            return;
        }

        Application app = applicationManager.current();
        if (app == null) {
            return;
        }

        // The key is built from the method name as called, and a setter name is turned into its
        // getter only afterwards. The source therefore targets the getter while the key keeps the
        // setter's name. Example: setName becomes a source on getName.
        String key = buildSourceKey(app, declaringClass, methodName);

        if (methodName.startsWith("set") && methodName.length() > 3) {
            methodName = "get" + methodName.substring(3);
        }

        if (!dynamicSourceKeys.containsKey(key)) {

            log.debug("First time seeing new dynamic source for method " + key + ". Adding to policy.");

            UntrustedDataSource dynamicSource = new UntrustedDataSource(declaringClass.getName(), methodName,
                    ObjectShare.EMPTY_STRING_ARRAY);
            // Example: rule id "x" with the counter at 3 gives the id "x3", and the counter moves
            // on to 4.
            dynamicSource.setId(ruleId + String.valueOf(dynamicSourceCounter++));
            dynamicSource.setInheritable(false);
            dynamicSource.setScoped(true);
            dynamicSource.setDeep(false);
            dynamicSource.setTargets(new String[] { "R" });

            if (set != null) {
                log.debug("Adding tags " + StringUtil.join(set) + " to source");
                dynamicSource.setTags(set.toArray(ObjectShare.EMPTY_STRING_ARRAY));
            }

            polczar.addUntrustedDataSource(dynamicSource);

            polczar.cache();

            try {

                byte[] bytecode = IOUtil.getBytecodeFromSystem(declaringClass);
                if (bytecode == null) {
                    log.error("Couldn't redefine dynamic source on " + key + " as bytecode couldn't be read");
                } else {
                    // A failure to read the bytecode or to redefine the class is only logged. The
                    // key is still stored below, so the method is not tried again.
                    ClassDefinition def = new ClassDefinition(declaringClass, bytecode);
                    ContrastEngine.instance().getInst().redefineClasses(def);
                }

            } catch (Throwable e) {
                log.error(
                        "Problem redefning dynamic source from " + declaringClass.getName() + " into bean",
                        e);
            }

            dynamicSourceKeys.put(key, new Integer(1));

        } else {
            log.trace("Already seen this dynamic source. Ignoring.");
        }

    }

    /**
     * Example: app path /shop, class a.B loaded by L and method setName give
     * "/shop:a.B:L:setName", where L is the loader's toString, or "null" for the bootstrap loader.
     */
    private static String buildSourceKey(Application app, Class declaringClass, String methodName) {
        StringBuilder buf = new StringBuilder();
        buf.append(app.getPath());
        buf.append(":");
        buf.append(declaringClass.getName());
        buf.append(":");
        buf.append(declaringClass.getClassLoader());
        buf.append(":");
        buf.append(methodName);

        return buf.toString();

    }

    /**
     * Updates the tags of the object's current trace with the event. If no tags survive, the
     * object is dropped from trackedTraces; otherwise the event is appended to its trace. The
     * object needs a trace here, since getLastEvent is read without a null test; traceO2O makes
     * sure of this by testing isTracked first.
     */
    private static void recordPropagation(Object operatedOn, PropagationEvent event) throws InvalidTagRangeException {

        if (operatedOn == null) {
            return;
        }
        Trace t = EventHelper.getTrace(operatedOn, false, trackedTraces);
        event.updateTags(operatedOn, t.getLastEvent(), operatedOn, event);
        if (event.getTags().isEmpty()) {
            if (Contrast.currentConfig().getLogLevel() <= 0) {
                log.trace("Deleting trace since target is not tracked");
            }
            // object is no longer tagged. delete it
            EventHelper.deleteTrace(operatedOn, trackedTraces);
        } else {
            t.addEvent(event);
        }
    }

    /**
     * Joins the names with commas inside brackets, so {"a", "b"} gives "[a,b]". Null or empty
     * input gives "[]". A call made while the tracker scope is already open also gives "[]", so no
     * work is done during this class's own bookkeeping.
     */
    public static String formatArray(String[] names) {
        if (names == null || names.length == 0) {
            return "[]";
        }

        if (tracker.inScope()) {
            return "[]";
        }

        try {
            tracker.enterScope();

            if (names == null || names.length == 0) {
                return "[]";
            }

            StringBuilder b = new StringBuilder("[");
            for (int i = 0; i < names.length; i++) {
                b.append(names[i]);
                if (i < names.length - 1) {
                    b.append(",");
                }
            }
            b.append("]");
            return b.toString();
        } catch (Throwable t) {
            log.error("WARNING: Unexpected exception: " + t.getMessage(), t);
            return "[]";
        } finally {
            tracker.leaveScope();
        }

    }

    /**
     * Text longer than maxLen is cut to its first and last maxLen/2 characters joined by "...",
     * and each whitespace character then becomes a space. Example: 25 characters with maxLen 10
     * keep 5 + 5, giving 13 characters; an odd maxLen of 7 keeps only 3 + 3. Text within maxLen is
     * returned whole, without the whitespace replacement.
     */
    public static String snippet(CharSequence query, int maxLen) {

        if (query == null || query.length() == 0) {
            return "";
        }

        if (query.length() <= maxLen) {
            return query.toString();
        }

        StringBuilder builder = new StringBuilder();
        int middle = maxLen / 2;
        for (int i = 0; i < middle; i++) {
            builder.append(query.charAt(i));
        }
        builder.append("...");
        for (int i = query.length() - middle; i < query.length(); i++) {
            builder.append(query.charAt(i));
        }
        return builder.toString().replaceAll("\\s", " ");
    }

    /**
     * Number of entries now in the tracked-object cache. Entries whose weakly held object has been
     * collected may drop out at any time.
     */
    public static int getSize() {
        return trackedTraces.size();
    }

    /**
     * Returns a fresh copy of a String, StringBuilder, StringBuffer or String[] with its tracked
     * field set, so the mark lands on a new object instead of the one the callee returned. File,
     * PrintWriter and BufferedReader results are marked in place and returned as they are. Any
     * exception, such as a null element in a String[], returns the original result unchanged.
     */
    public static Object cloneReturn(Object originalResult) {

        if (!enabled || samplingScope.inScope() || tracker.inScope()) {
            return originalResult;
        }

        tracker.enterScope();

        try {

            if (originalResult instanceof String) {

                String rv = new String((String) originalResult);
                markTrackedField(rv);
                return rv;

            } else if (originalResult instanceof StringBuilder) {

                StringBuilder rv = new StringBuilder((StringBuilder) originalResult);
                markTrackedField(rv);
                return rv;

            } else if (originalResult instanceof StringBuffer) {

                StringBuffer rv = new StringBuffer((StringBuffer) originalResult);
                markTrackedField(rv);
                return rv;

            } else if (originalResult instanceof String[]) {

                String[] result = new String[((String[]) originalResult).length];

                for (int x = 0; x < result.length; x++) {
                    result[x] = new String(((String[]) originalResult)[x]);
                    markTrackedField(result[x]);
                }

                return result;
            } else if (originalResult instanceof File || originalResult instanceof PrintWriter
                    || originalResult instanceof BufferedReader) {
                markTrackedField(originalResult);
            }
        } catch (Exception e) {
            return originalResult;
        } finally {
            tracker.leaveScope();
        }

        return originalResult;
    }

    public static void setEnabled(boolean b) {
        enabled = b;
    }

    /**
     * An object array counts as tracked when any of its elements is, and the array itself is not
     * looked up. Other objects are looked up by identity in trackedTraces.
     */
    public static boolean isTracked(Object obj) {

        if (obj == null) {
            return false;
        }
        if (obj.getClass().isArray() && !obj.getClass().getComponentType().isPrimitive()) {
            return isTrackedArray((Object[]) obj);
        }
        return trackedTraces.containsKey(obj);
    }

    /**
     * Recurses through isTracked, so nested object arrays count as tracked when any inner element
     * is tracked.
     */
    public static boolean isTrackedArray(Object[] array) {
        if (array == null) {
            return false;
        }
        for (Object obj : array) {
            if (obj != null && isTracked(obj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * targets are zero-based indexes into array. Indexes out of range are skipped instead of
     * throwing, and the method returns true at the first tracked element.
     */
    public static boolean isTrackedArray(Object[] array, int[] targets) {
        if (array == null || targets == null) {
            return false;
        }
        for (int x = 0; x < targets.length; x++) {
            if (targets[x] >= 0 && targets[x] < array.length) {
                Object obj = array[targets[x]];
                if (obj != null && isTracked(obj)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Uses the same array rule as isTracked, except that getTraceFromArray tries the array object
     * itself first.
     */
    public static Trace getTrace(Object obj) {

        if (obj == null) {
            return null;
        }
        if (obj.getClass().isArray() && !obj.getClass().getComponentType().isPrimitive()) {
            return getTraceFromArray((Object[]) obj);
        }
        return trackedTraces.get(obj);
    }

    /**
     * Returns the array's own trace if it has one, else the trace of the first element that has
     * one; later tracked elements are ignored.
     */
    public static Trace getTraceFromArray(Object[] obj) {
        if (obj != null) {
            Trace t = trackedTraces.get(obj);
            if (t != null) {
                return t;
            }
            for (Object o : obj) {
                Trace t2 = trackedTraces.get(o);
                if (t2 != null) {
                    return t2;
                }
            }
        }
        return null;
    }

    /**
     * Returns the live cache itself, so callers see its current entries and any change they make
     * goes straight into it.
     */
    public static Map<Object, Trace> getMap() {
        return trackedTraces;
    }

    /**
     * Empties the whole cache at once, for every thread.
     */
    public static void clearTraceMap() {
        trackedTraces.clearEntries();
    }

    /**
     * Result of matching one rule parameter: whether it matched, the trace to report and the
     * argument's text. A new instance starts unmatched, with no trace.
     */
    static class ParameterMatch {

        private String matchedValue = "";

        private Trace trace = null;
        private boolean matched = false;

        public String getMatchedValue() {
            return matchedValue;
        }

        public void setMatchedValue(String matchedValue) {
            this.matchedValue = matchedValue;
        }

        public Trace getTrace() {
            return trace;
        }

        public void setTrace(Trace trace) {
            this.trace = trace;
        }

        public boolean isMatched() {
            return matched;
        }

        public void setMatched(boolean matched) {
            this.matched = matched;
        }

    }

    /**
     * With index "*" every argument is tried; with a number n, only arguments[n-1]. An index that
     * does not parse leaves the range covering all arguments, as with "*". The first matching
     * argument wins. Null means no match, which traceTrigger treats as unmatched.
     */
    private static ParameterMatch matchParameterAcrossArgs(Rule r, Parameter param, Object[] arguments) {

        String idx = param.getIndex();
        boolean hasWildCardParmIndex = "*".equals(idx);

        int parmIdxStart = 0;
        int parmIdxEndEx = arguments.length;

        if (!hasWildCardParmIndex) {
            try {
                parmIdxStart = Integer.parseInt(idx) - 1;
                parmIdxEndEx = parmIdxStart + 1;
            } catch (Exception e) {
                // ignore
            }
        }

        // The second bound stops an index past the last argument from reading beyond the array, so
        // such an index simply finds no match.
        for (int x = parmIdxStart; x < parmIdxEndEx && x < arguments.length; x++) {

            Object actualArg = arguments[x];
            ParameterMatch pm = matchParameterValue(r, param, actualArg);
            if (pm.isMatched()) {
                return pm;
            }
        }

        return null;

    }

    /**
     * Matches one argument against a parameter's tracking, tag and regex conditions. Example: a
     * parameter whose bad pattern is ".*'.*" matches an argument whose whole text contains a
     * quote. A parameter with only a good pattern matches when the text does not fit that pattern.
     * A parameter with both patterns never matches.
     */
    private static ParameterMatch matchParameterValue(Rule r, Parameter param, Object actualArg) {

        ParameterMatch pm = new ParameterMatch();

        // An object-array argument takes the trace of the array itself or of its first tracked
        // element, as getTrace does.
        Trace objectTrace = getTrace(actualArg);

        boolean paramHasBeenTagged = objectTrace != null;

        if (param.requiresTracking() && !paramHasBeenTagged) {
            return pm;
        }

        if (!paramHasBeenTagged && param.getRequiredTags().length != 0) {
            return pm;
        }

        boolean tagCheckPassesParam = doesTagCheckPass(objectTrace, param.getRequiredTags(), param.getDisallowedTags(),
                actualArg);

        // now check good/bad regexp patterns
        Pattern badRegexp = param.getBadRegexp();
        Pattern goodRegexp = param.getGoodRegexp();
        // String.valueOf turns a null argument into "null", so the patterns are tested against
        // that text.
        String actualArgValue = String.valueOf(actualArg);
        boolean regExpTest = true;
        if (badRegexp != null || goodRegexp != null) {
            if (badRegexp != null && goodRegexp != null) {
                pm.setMatched(false);
                return pm;
            } else if (badRegexp != null) {
                regExpTest = badRegexp.matcher(actualArgValue).matches();
            } else {
                regExpTest = !goodRegexp.matcher(actualArgValue).matches();
            }
        }

        boolean parmCheckPasses = (regExpTest && tagCheckPassesParam);

        if (parmCheckPasses) {
            // A matched value without a trace gets a fresh Trace. A tracked value uses its own
            // trace, and that trace's level is set to the rule's level.
            Trace parmTrace = objectTrace;
            if (parmTrace == null) {
                parmTrace = new Trace();
            }
            pm.setMatched(true);
            parmTrace.level = parmCheckPasses ? r.getLevel() : ConfidenceLevel.None;
            pm.setTrace(parmTrace);
            pm.setMatchedValue(new String(String.valueOf(actualArg)));
            return pm;
        }

        return pm;

    }

    private static boolean stackContainsAny(String[] isPartOfLocation) {
        Throwable t = new Throwable();
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        String str = sw.toString();

        for (String st : isPartOfLocation) {
            if (str.contains(st)) {
                return true;
            }
        }
        return false;
    }

    private static boolean stackContains(String isPartOfLocation) {
        Throwable t = new Throwable();
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        String str = sw.toString();
        return str.contains(isPartOfLocation);
    }

    /**
     * Adds the tags over the object's whole length to the last event of its trace. Untracked
     * objects, traces without events and zero-length objects are left alone.
     */
    public static void addTags(Object parentObj, String[] tags) throws InvalidTagRangeException {
        Trace parentTrace = getTrace(parentObj);
        int parentLength = EventHelper.getLength(parentObj);
        if (parentTrace != null && parentTrace.hasEvents() && parentLength > 0) {
            parentTrace.getLastEvent().addTags(tags, parentLength);
        }
    }

    /**
     * Raw value of this thread's tracker scope.
     */
    public static int scopeValue() {
        return tracker.get();
    }

    public static boolean isEnabled() {
        return enabled;
    }

}
