/*
 * Parses a custom rule's method signature text into a Propagator policy node. Given
 * "org.some.Class.clean(java.lang.String*,int)*", it splits off the class name, method name and
 * argument types. A '*' after an argument marks that parameter as tainted, counted from 1, and a
 * '*' at the very end marks the return as tracked. Any failure while parsing surfaces as a
 * CustomRuleException.
 */
package com.telrenix.contrast.runtime.policy.rules.custom;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.policy.Propagator;
import com.telrenix.contrast.runtime.policy.SimplePattern;
import com.telrenix.contrast.runtime.util.ObjectShare;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Representation of a custom sanitizer/validator rule.
 *
 */
@DontObfuscate
public abstract class CustomRuleAPI {

    /**
     * Raw signature text; it is parsed again on every toPolicyNode call, so each call returns a
     * new Propagator.
     */
    private String api;
    private Set<String> tags;

    public CustomRuleAPI(String api) {
        this.api = api;
    }

    public String getApi() {
        return api;
    }

    public Set<String> getTags() {
        return tags;
    }

    public Propagator toPolicyNode() throws CustomRuleException {
        return parseApi(api);
    }

    /**
     * Parses a method signature and returns a Propagator node.
     *
     * @param api
     *            method in format: <code>org.some.Class.methodName(java.lang.String*,int)*</code>
     */
    private Propagator parseApi(String api) throws CustomRuleException {
        try {
            Propagator node = new Propagator();

            // trim everything right before the method
            int idx = api.lastIndexOf(".", api.lastIndexOf("("));
            // Searching backwards from the last '(' skips dots inside argument types: for the
            // example above, className is "org.some.Class" and method is
            // "clean(java.lang.String*,int)*".
            String className = api.substring(0, idx);
            String method = api.substring(idx + 1);

            // Split the method into name + arglist.
            idx = method.lastIndexOf("(");
            // Using the last ')' keeps a trailing return '*' out of argData.
            int lastIdx = method.lastIndexOf(")");
            String methodName = method.substring(0, idx);
            String argData = method.substring(idx + 1, lastIdx);

            String[] argtypes = null;
            // An empty list maps to a zero-length array instead of calling split on "", which
            // would return one empty element counted as a parameter.
            if (argData.length() != 0) {
                argtypes = argData.split(",");
            } else {
                argtypes = ObjectShare.EMPTY_STRING_ARRAY;
            }

            List<Integer> taintedParams = new ArrayList<Integer>();
            // For "java.lang.String*,int", index 0 is trimmed to "java.lang.String" and records
            // position 1, giving tainted parameters [1].
            for (int i = 0; argtypes != null && i < argtypes.length; i++) {
                if (argtypes[i].endsWith("*")) {
                    // trim off asterisk
                    argtypes[i] = argtypes[i].substring(0, argtypes[i].length() - 1);
                    // add 1 to convert from 0-based index to 1-based
                    taintedParams.add(i + 1);
                }
            }

            // convert taintedParams to an primitive int array
            int[] tps = new int[taintedParams.size()];
            for (int i = 0; i < taintedParams.size(); i++) {
                tps[i] = taintedParams.get(i);
            }

            node.setClassName(className);
            node.setTaintedParameters(tps);
            node.setMethodName(new SimplePattern(methodName));
            node.setParameterTypes(argtypes);
            // Checks the full signature, so only a '*' after the closing parenthesis counts, e.g.
            // "...)*".
            node.setReturnTracked(api.endsWith("*"));

            return node;

        } catch (Exception e) {
            CustomRuleException c = new CustomRuleException(e);
            throw c;
        }
    }

}
