package com.telrenix.contrast.runtime.policy.rules.custom;

import com.telrenix.contrast.com.google.gson.Gson;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.policy.Propagator;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Custom rules represents a json with sanitizers and validators
 * which classes can be converted to any propagation node.
 *
 */
@DontObfuscate
public class CustomRules {

    private static final Logger logger = Logger.getLogger(CustomRules.class);

    /**
     * Initialised so that JSON without these keys leaves empty sets rather than null.
     */
    private Set<Sanitizer> sanitizers = new HashSet<>();
    private Set<InputValidator> validators = new HashSet<>();
    
    // all finding ids that should be disabled;
    private Set<String> disabledRules = new HashSet<>();

    public Set<Sanitizer> getSanitizers() {
        return sanitizers;
    }

    public void setSanitizers(Set<Sanitizer> sanitizers) {
        this.sanitizers = sanitizers;
    }

    public Set<InputValidator> getValidators() {
        return validators;
    }

    public void setValidators(Set<InputValidator> validators) {
        this.validators = validators;
    }

    public Set<String> getDisabledRules() {
        return disabledRules;
    }

    /**
     * Converts a json string into a CustomRules object.
     * @return CustomRules object
     */
    public static CustomRules fromJson(String json) {
        Gson gson = new Gson();
        CustomRules result = gson.fromJson(json, CustomRules.class);
        
        // validate all the sanitizers/validators before saving
        List<CustomRuleAPI> invalidApis = new ArrayList<>();
        for (CustomRuleAPI sanitizer : result.getSanitizers()) {
            collectInvalidRules(sanitizer, invalidApis);
        }
        // actually do the removal here. we can't do this above w/ the Sanitizers since that will cause
        // a concurrent modification exception
        result.getSanitizers().removeAll(invalidApis);
        
        // A new list is used for validators so that sanitizers rejected above do not carry over.
        invalidApis = new ArrayList<>();
        for (CustomRuleAPI validator : result.getValidators()) {
            collectInvalidRules(validator, invalidApis);
        }
        result.getValidators().removeAll(invalidApis);
        
        return result;
    }
    
    /**
     * Adds api to invalid when it fails the rules for its kind, possibly more than once; removeAll
     * copes with duplicates. A sanitizer must track exactly one of the return value or one
     * parameter. A validator must track at least one. Tracked parameters must be reference types,
     * and parse failures are logged and rejected.
     */
    private static void collectInvalidRules(CustomRuleAPI api, List<CustomRuleAPI> invalid) {
        try {
            Propagator node = api.toPolicyNode();
            int[] taintedParams = node.getTaintedParameters();

            if (api instanceof Sanitizer) {
                int trackedCount = 0;
                if (node.isReturnTracked()) {
                    trackedCount += 1;
                }
                if (taintedParams != null) {
                    for (int taintedParam : taintedParams) {
                        // Tainted positions are 1-based, hence the -1.
                        if (!isReferenceType(node.getParameterTypes()[taintedParam - 1])) {
                            invalid.add(api);
                        }
                    }
                    // Every tainted parameter counts, so "*" on both the return and one parameter
                    // gives 2 and is rejected.
                    trackedCount += taintedParams.length;
                }
                
                // sanitizers should only have either a tracked return or 1 tracked parameter
                if (trackedCount != 1) {
                    invalid.add(api);
                }

            } else {
                // InputValidator
                // if the return is not tracked and there are no tainted param positions then the rule won't do anything
                if (!node.isReturnTracked() && (taintedParams == null || taintedParams.length == 0)) {
                    invalid.add(api);
                } else if (taintedParams != null) {
                    // validators should only have reference types as tracked parameters since primitives are unaffected
                    // by the rest of the agent
                    for (int taintedParam : taintedParams) {
                        if (!isReferenceType(node.getParameterTypes()[taintedParam - 1])) {
                            invalid.add(api);
                        }
                    }
                }
            }

        } catch (CustomRuleException e) {
            logger.error("Failed to parse custom sanitizer/validator", e);
            invalid.add(api);
        }
    }

    private static boolean isReferenceType(String parameterType) {
        // Any type name outside this list is treated as a reference type. Names are compared as
        // written in the api string.
        return !StringUtil.contains(new String[] { "void", "int", "long", "double", "short", "float"}, parameterType);
    }
}
