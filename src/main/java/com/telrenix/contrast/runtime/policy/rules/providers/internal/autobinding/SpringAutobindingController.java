/*
 * Runtime sensor called from instrumented Spring code. Given the handler invoker and a data
 * binder, it checks whether the binder places no restriction on its fields and, if so, reports one
 * handler method as an unchecked-autobinding finding. All access to Spring objects goes through
 * reflection. Any exception is logged at debug level and swallowed, so the host request continues.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.autobinding;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.Sensor;
import com.telrenix.contrast.runtime.policy.rules.providers.ProviderUtil;
import com.telrenix.contrast.runtime.util.ObjectShare;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

@SuppressWarnings("unused")
@DontObfuscate
public class SpringAutobindingController {

    @SuppressWarnings("WeakerAccess")
    @Sensor
    public static void traceDoBindCall(Object invoker, Object binder) {
        if (invoker == null || binder == null) {
            return;
        }
        try {
            String[] allowed = (String[]) binder.getClass().getMethod("getAllowedFields", ObjectShare.EMPTY_CLASS_ARRAY).invoke(binder, ObjectShare.EMPTY_OBJ_ARRAY);
            String[] disallowed = (String[]) binder.getClass().getMethod("getDisallowedFields", ObjectShare.EMPTY_CLASS_ARRAY).invoke(binder, ObjectShare.EMPTY_OBJ_ARRAY);
            // A binder counts as restricted when an allowed-fields array exists (even an empty
            // one) or the disallowed array has entries. Only a binder with a null allowed array
            // and a null or empty disallowed array goes on to be reported.
            if (allowed != null || (disallowed != null && disallowed .length != 0)) {
                return;
            }
            // get the handler methods
            Field resField = invoker.getClass().getSuperclass().getDeclaredField("methodResolver");
            resField.setAccessible(true);
            Object methodResolver = resField.get(invoker);
            if (methodResolver != null) {
                Field handlersField = methodResolver.getClass().getSuperclass().getDeclaredField("handlerMethods");
                handlersField.setAccessible(true);
                //noinspection unchecked
                Set<Method> handlerMethods = (Set<Method>) handlersField.get(methodResolver);
                if (handlerMethods.size() > 0) {
                    // Only the element the set's iterator yields first is reported; an empty set
                    // reports nothing.
                    Method handlerMethod = (Method) handlerMethods.toArray()[0];
                    reportAutobinding(handlerMethod);
                }
            }
        } catch (Exception e) {
            logger.debug("Problem using reflection while inspecting Spring autobinding behavior", e);
        }
    }

    private static void reportAutobinding(Method method) {
        CRC32 crc32 = new CRC32();

        // The checksum of the method's generic signature string, taken over default-charset bytes,
        // is the finding's hash, so the same method always yields the same value.
        crc32.update(method.toGenericString().getBytes());

        String pretty = ProviderUtil.prettifyMethod(method);
        
        Map<String, String> properties = new HashMap<>();

        // Only the simple class name is kept, e.g. a method on a.b.HomeController gives
        // "HomeController".
        properties.put("file", method.getDeclaringClass().getSimpleName());
        
        ProviderUtil.reportFinding(autobindingRuleId, pretty, crc32.getValue(), properties);
    }

    private static final String autobindingRuleId = "spring-unchecked-autobinding";
    private static final Logger logger = Logger.getLogger(SpringAutobindingController.class);
}
