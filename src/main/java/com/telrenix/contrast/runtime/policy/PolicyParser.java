/*
 * Turns an XML policy document, optionally AES-encrypted, into policy objects keyed by each
 * policy's app attribute. parsePolicies decrypts when asked, parses the XML and hands every
 * <policy> element to parsePolicy. parsePolicy walks the tag lists, rules, propagators, deadzones,
 * sources, validators and validator scopes in that order, and hands each entry to its own parse
 * helper. Each section can be switched off by a system property that isPropertySet reads on every
 * parse, while the disabled rule and source id lists are read once when the class loads. All
 * members are static and keep no state between calls; most helpers find elements through the
 * case-insensitive getChildren and getFirstChild lookups.
 */
package com.telrenix.contrast.runtime.policy;

import com.telrenix.contrast.nanoxml.XMLElement;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.services.reporting.ConfidenceLevel;
import com.telrenix.contrast.runtime.crypto.Digest;
import com.telrenix.contrast.runtime.policy.rules.Event;
import com.telrenix.contrast.runtime.policy.rules.EventPattern;
import com.telrenix.contrast.runtime.policy.rules.Parameter;
import com.telrenix.contrast.runtime.policy.rules.ParameterList;
import com.telrenix.contrast.runtime.policy.rules.Provider;
import com.telrenix.contrast.runtime.policy.rules.Rule;
import com.telrenix.contrast.runtime.policy.sources.AbstractClassMatcher;
import com.telrenix.contrast.runtime.policy.sources.AnnotationExcluder;
import com.telrenix.contrast.runtime.policy.sources.AnnotationMatcher;
import com.telrenix.contrast.runtime.policy.sources.ClassNamePatternMatcher;
import com.telrenix.contrast.runtime.policy.sources.DynamicSource;
import com.telrenix.contrast.runtime.policy.sources.ExtendsMatcher;
import com.telrenix.contrast.runtime.policy.sources.IMethodExcluder;
import com.telrenix.contrast.runtime.policy.sources.InheritanceTarget;
import com.telrenix.contrast.runtime.policy.sources.MethodNamePatternExcluder;
import com.telrenix.contrast.runtime.policy.sources.UntrustedDataSource;
import com.telrenix.contrast.runtime.util.ListParser;
import com.telrenix.contrast.runtime.util.AESUtil;
import com.telrenix.contrast.runtime.util.ObjectShare;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;
import com.telrenix.contrast.runtime.util.ConsoleLog;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Parses the global Contrast policy.
 */
public class PolicyParser {

    /**
     * Target used for a tag-list method with no target attribute; it goes through
     * ListParser.splitList exactly like an explicit value.
     */
    private static final String DEFAULT_TARGET = "R";

    private static final String[] EXCLUDED_PACKAGES = new String[] {
            "java", "javax", "com.sun", "sun", "o" + "rg." + "apache.",
            "com.telrenix.contrast", "org.springframework", "com.telrenix.contrast.org.objectweb.asm",
            "com.opensymphony.xwork2", "freemarker", "com.mysql", "org.sqlite", "org.gjt.mm.mysql", "oracle",
            "org.hsqldb", "org.postgresql", "ognl", "org.dom4j", "nu.xom", "org.jaxen", "org.jdom", "org.sl4j",
            "org.w3c", "org.xml", "javassist", "javolution", "com.google", "antlr", "bsh", "org.quartz",
            "org.htmlparser", "org.owasp"
    };

    /**
     * Each of these names a system property that parsePolicy checks through isPropertySet; when it
     * reads as false, the matching section is skipped for that parse.
     */
    static final String DISABLE_DEADZONES_PROPERTY = "contrast.deadzones";
    static final String DISABLE_SOURCES_PROPERTY = "contrast.sources";
    static final String DISABLE_PROPAGATORS_PROPERTY = "contrast.propagators";
    static final String DISABLE_TAGS_PROPERTY = "contrast.tags";
    static final String DISABLE_RULES_PROPERTY = "contrast.rules";
    static final String DISABLE_VALIDATORS_PROPERTY = "contrast.validators";
    static final String DISABLE_SCOPES_PROPERTY = "contrast.scopes";

    /**
     * Read only once, at class load, so changing the property afterwards has no effect on later
     * parses; parsePolicy tests rule ids against the raw text with String.contains.
     */
    private static final String DISABLED_RULE_IDS = PrivilegedProperties.getSystemProperty("contrast.disabledrules");
    /**
     * Also read once at class load; the sources loop tests each source id against the raw text
     * with String.contains and skips any source it finds.
     */
    private static final String DISABLED_SOURCE_IDS = PrivilegedProperties.getSystemProperty("contrast.disabledsources");
    /**
     * Appended to a rule id to form the system property that holds extra disallowed tags for that
     * rule's parameters; a rule id xss, for example, gives the property xss.safetags.
     */
    private static final String SAFE_TAGS_SUFFIX = ".safetags";
    /**
     * Default for untrusted data sources whose target attribute is empty; the same array instance
     * is handed to every such source.
     */
    private static final String[] DEFAULT_TARGETS = new String[] { "R" };
    private static final Logger LOGGER = Logger.getLogger(PolicyParser.class);

    static {
        // Runs once at class load and only prints console warnings; the skipping itself happens in
        // parsePolicy, which checks the properties again on each call. The scopes property gets no
        // warning here.
        if (isPropertySet(DISABLE_SOURCES_PROPERTY)) {
            ConsoleLog.logInfo("Disabling sources! This will prevent Contrast from finding vulnerabities.");
        }
        if (isPropertySet(DISABLE_PROPAGATORS_PROPERTY)) {
            ConsoleLog.logInfo("Disabling propagators! This will prevent Contrast from finding vulnerabities.");
        }
        if (isPropertySet(DISABLE_TAGS_PROPERTY)) {
            ConsoleLog.logInfo("Disabling tags! This will prevent Contrast from finding vulnerabities.");
        }
        if (isPropertySet(DISABLE_RULES_PROPERTY)) {
            ConsoleLog.logInfo("Disabling rules! This will prevent Contrast from finding vulnerabities.");
        }
        if (isPropertySet(DISABLE_VALIDATORS_PROPERTY)) {
            ConsoleLog.logInfo("Disabling validators! This will prevent Contrast from identifying custom secure validators.");
        }
        if (isPropertySet(DISABLE_DEADZONES_PROPERTY)) {
            ConsoleLog.logInfo("Disabling deadzones! This will prevent Contrast from suppressing some false positives.");
        }
    }

    /**
     * Parses a bytestream containing an XML encoded policy.
     * 
     * @param bytes
     *            The bytestream containing the policy
     * @param isHardcoded
     *            The policy is an AES-hardcoded policy
     * @return A single or collection of {@link ContrastPolicy} records
     * @throws PolicyException
     *             A problem occurred with the XML format or hardcoded policy
     */
    public static Map<String /* app name */, ContrastPolicy> parsePolicies(byte[] bytes, boolean isHardcoded) throws PolicyException {
        // Keyed by app name; a second <policy> with the same app, or a second one without an app,
        // replaces the earlier entry because put overwrites it.
        Map<String, ContrastPolicy> parsedPolicies = new HashMap<String, ContrastPolicy>();
        XMLElement root = null;

        try {
            // Decryption replaces bytes, so both the XML parse and the digest below work on the
            // plaintext rather than the encrypted input.
            if (isHardcoded) {
                try {
                    bytes = AESUtil.decrypt(bytes);
                } catch (Exception e) {
                    // Any decryption failure is logged and reaches the caller as PolicyException,
                    // wrapping the original exception.
                    LOGGER.error("Couldn't decrypt hardcoded policy", e);
                    throw new PolicyException(e);
                }
            }

            // No charset is given to InputStreamReader, so the bytes are decoded with the platform
            // default charset.
            InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(bytes));
            root = new XMLElement();
            root.parseFromReader(reader);

            // Only direct <policy> children of the root are read, matched case-insensitively; a
            // document with none yields an empty map.
            for (XMLElement policy : getChildren(root, "policy")) {
                String appName = policy.getStringAttribute("app");
                LOGGER.debug("Parsing policy for app " + appName);

                // Apply a default name if there's no app name from the policy.
                if (StringUtil.isEmpty(appName)) {
                    appName = "$default.policy$";
                }

                ContrastPolicy policyObj = parsePolicy(policy);
                policyObj.cache();
                // A new Digest over the whole document is built for each policy, so every policy
                // from the same document gets the same hash.
                Digest digest = new Digest();
                digest.update(bytes);
                policyObj.setHash(digest.getHash());
                policyObj.setAppName(appName);
                parsedPolicies.put(appName, policyObj);
            }
        } catch (IOException e) {
            // Read or XML parse failures surfacing as IOException are wrapped in PolicyException;
            // other runtime exceptions from the helpers pass through unchanged.
            throw new PolicyException(e);
        }

        return parsedPolicies;
    }

    /**
     * Builds one policy from a <policy> element, one section at a time. For the tag-list, rule,
     * propagator and deadzone sections a missing section element yields nothing, because
     * getFirstChild returns null and getChildren accepts null.
     */
    private static ContrastPolicy parsePolicy(XMLElement root) throws PolicyException {
        ContrastPolicy policy = new ContrastPolicy();

        if (!isPropertySet(DISABLE_TAGS_PROPERTY)) {
            // Each <tag-list> becomes a MethodGroup whose tags apply to all its <method> entries;
            // the group id is also stored on every MethodPattern and each pattern keeps a
            // reference to the policy.
            for (XMLElement taglist : getChildren(getFirstChild(root, "tag-lists"), "tag-list")) {
                List<MethodPattern> methodGroup = new ArrayList<MethodPattern>();

                String groupId = taglist.getStringAttribute("id");
                String groupName = taglist.getStringAttribute("name");
                List<XMLElement> methodList = getChildren(taglist, "method");
                String[] tags = ListParser.splitList(taglist.getStringAttribute("tags"));

                for (XMLElement element : methodList) {
                    String regex = element.getStringAttribute("signature");
                    MethodPattern methodPattern = new MethodPattern(regex);
                    methodPattern.setName(element.getStringAttribute("name"));
                    // Only the literal true, in any case, turns deep on; yes is not accepted here,
                    // unlike isTrue elsewhere.
                    methodPattern.setDeep("true".equalsIgnoreCase(element.getStringAttribute("deep")));
                    methodPattern.setGroupId(groupId);
                    methodPattern.setPolicy(policy);
                    String target = element.getStringAttribute("target");
                    if (target == null) {
                        target = DEFAULT_TARGET;
                    }
                    // The target may hold several comma-separated entries, which ListParser splits
                    // into the pattern's target array.
                    methodPattern.setTargets(ListParser.splitList(target));
                    // Null when the <method> has no child elements at all, otherwise the possibly
                    // empty list of <dont-inherit> contents.
                    methodPattern.setDontInherit(parseDontInheritList(element));
                    methodGroup.add(methodPattern);
                }

                MethodGroup group = new MethodGroup();
                group.setId(groupId);
                group.setName(groupName);
                group.setTags(tags);
                group.setMethodGroup(methodGroup);
                policy.addMethodList(group);
            }
        }

        if (!isPropertySet(DISABLE_RULES_PROPERTY)) {
            // Disabled rules are still parsed in full before the id check, so a malformed disabled
            // rule still fails the whole parse with PolicyException.
            for (XMLElement ruleXml : getChildren(getFirstChild(root, "rules"), "rule")) {
                Rule rule = parseRule(policy, ruleXml);
                // With contrast.disabledrules set to sql-injection,xss, the rule with id xss is
                // reported on the console and left out of the policy.
                if (DISABLED_RULE_IDS != null && DISABLED_RULE_IDS.contains(rule.getId())) {
                    ConsoleLog.logInfo("Disabling rule: " + rule.getId());
                } else {
                    policy.addRule(rule);
                }
            }
        }

        if (!isPropertySet(DISABLE_PROPAGATORS_PROPERTY)) {
            // Each <method> under <propagators> becomes a Propagator, added in document order;
            // errors from parsePropagator are not caught here.
            List<XMLElement> propagatorList = getChildren(getFirstChild(root, "propagators"), "method");
            for (XMLElement element : propagatorList) {
                Propagator propagator = parsePropagator(policy, element);
                policy.addPropagator(propagator);
            }
        }

        if (!isPropertySet(DISABLE_DEADZONES_PROPERTY)) {
            // Deadzone entries only carry a signature and inheritance settings, parsed by
            // parseDeadzone into MethodPatternCopy objects.
            List<XMLElement> deadzoneList = getChildren(getFirstChild(root, "deadzones"), "method");
            for (XMLElement element : deadzoneList) {
                MethodPatternCopy methodPatternCopy = parseDeadzone(element);
                policy.addDeadzone(methodPatternCopy);
            }
        }

        if (!isPropertySet(DISABLE_SOURCES_PROPERTY)) {
            // The same <sources> element feeds both the plain <method> sources and, further down,
            // the nested dynamic sources.
            XMLElement sources = getFirstChild(root, "sources");
            List<XMLElement> untrustedDataSourceList = getChildren(sources, "method");
            for (XMLElement element : untrustedDataSourceList) {
                try {
                    UntrustedDataSource untrustedDataSource = parseUntrustedDataSource(policy, element);
                    // A source is kept only if its enabled attribute did not turn it off and its
                    // id does not occur in the disabled-source property.
                    if (untrustedDataSource.isEnabled()) {
                        // add in the data source if it was enabled and not found in the system properties to be disabled 
                        if (DISABLED_SOURCE_IDS == null || !DISABLED_SOURCE_IDS.contains(untrustedDataSource.getId())) {
                            policy.addUntrustedDataSource(untrustedDataSource);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // IllegalArgumentException, such as a source with neither signature nor class,
                    // aborts the whole parse as PolicyException.
                    throw new PolicyException(e);
                } catch (ClassNotFoundException e) {
                    // The message names the signature attribute of the entry that failed, which
                    // may be null when only class was given.
                    throw new PolicyException("Failed to find untrusted data source: "
                            + element.getStringAttribute("signature"));
                }
            }

            // parseDynamicSources reads the <dynamic-sources> child of this element, so it needs
            // the <sources> element itself to be present.
            for (DynamicSource ds : parseDynamicSources(policy, sources)) {
                policy.addDynamicSource(ds);
            }
        }

        if (!isPropertySet(DISABLE_VALIDATORS_PROPERTY)) {
            XMLElement validators = getFirstChild(root, "validators");
            // Accepted and rejected lists each map the tag-name attribute to the text of their
            // <pattern> children; the strings are stored as given, not compiled here.
            if (validators != null) {
                // accepted
                List<XMLElement> acceptedList = getChildren(validators, "accepted");
                if (acceptedList != null && !acceptedList.isEmpty()) {
                    for (XMLElement accepted : acceptedList) {
                        List<XMLElement> patternTags = getChildren(accepted, "pattern");

                        List<String> patterns = new ArrayList<String>();
                        for (XMLElement pattern : patternTags) {
                            // getContent returns the element's text, so each <pattern> holds one
                            // expression as character data.
                            patterns.add(pattern.getContent());
                        }

                        // The collected list becomes an array sized to fit, possibly empty when
                        // the <accepted> element has no <pattern> children.
                        policy.addAcceptedRegex(accepted.getStringAttribute("tag-name"),
                                patterns.toArray(new String[patterns.size()]));
                    }
                }

                // rejected
                List<XMLElement> rejectedList = getChildren(validators, "rejected");
                if (rejectedList != null && !rejectedList.isEmpty()) {
                    for (XMLElement rejected : rejectedList) {
                        List<XMLElement> patternTags = getChildren(rejected, "pattern");

                        List<String> patterns = new ArrayList<String>();
                        for (XMLElement pattern : patternTags) {
                            patterns.add(pattern.getContent());
                        }

                        // Mirrors the accepted branch, storing rejected expressions for the same
                        // kind of tag-name key.
                        policy.addRejectedRegex(rejected.getStringAttribute("tag-name"),
                                patterns.toArray(new String[patterns.size()]));
                    }
                }
            }
        }

        if (!isPropertySet(DISABLE_SCOPES_PROPERTY)) {
            // Each <signature> child holds a full method signature in its text, turned into a
            // ValidatorScope by parseValidatorScope.
            XMLElement validatorScopes = getFirstChild(root, "validator-scopes");
            if (validatorScopes != null) {
                List<XMLElement> signatureList = getChildren(validatorScopes, "signature");
                if (signatureList != null && !signatureList.isEmpty()) {
                    for (XMLElement signature : signatureList) {
                        try {
                            // Only PolicyException is caught, so such a scope is logged and
                            // skipped while the remaining scopes and the rest of the policy still
                            // load.
                            policy.addValidatorScope(parseValidatorScope(signature));
                        } catch (PolicyException e) {
                            LOGGER.error("Problem adding validator scope: " + signature, e);
                        }
                    }
                }
            }
        }

        return policy;
    }

    /**
     * Parse a MethodDefinition element for list of signatures to block
     * inheritance.
     * 
     * @param element
     *            The {@link XMLElement} from the policy
     * @return The list of signatures as strings
     */
    private static List<String> parseDontInheritList(XMLElement element) {
        // Returns null when the element is null or has no children, but an empty list when it has
        // children none of which is <dont-inherit>; parseDeadzone and parseEventMethod log only
        // when the result is not null.
        List<String> dontInherit = null;
        Vector<XMLElement> children = element != null ? element.getChildren() : null;

        if (children != null && !children.isEmpty()) {
            dontInherit = new ArrayList<String>();
            for (XMLElement child : children) {
                // An exact, case-sensitive name match, unlike the case-insensitive getChildren.
                if ("dont-inherit".equals(child.getName())) {
                    dontInherit.add(child.getContent());
                }
            }
        }

        return dontInherit; // null or list
    }

    private static ValidatorScope parseValidatorScope(XMLElement element) throws PolicyException {

        String signature = element.getContent();
        // The split point is the last dot before the last opening parenthesis, so dots inside the
        // parameter list are ignored. For a.b.C.m(java.lang.String,int) the class is a.b.C, the
        // method m, and the types java.lang.String and int.
        int index = signature.lastIndexOf(".", signature.lastIndexOf("("));

        // A signature without ( makes both lastIndexOf calls return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        String className = signature.substring(0, index);
        String methodSignature = signature.substring(index + 1);
        String parameterString = null;
        String methodName = null;

        int parenPosition = methodSignature.lastIndexOf("(");
        int lastParenPosition = methodSignature.lastIndexOf(")");
        methodName = methodSignature.substring(0, parenPosition);
        parameterString = methodSignature.substring(parenPosition + 1, lastParenPosition);

        String[] paramTypes = null;
        // An empty list gives the shared empty array, because "".split(",") would yield one empty
        // string instead of no types.
        if (parameterString.length() != 0) {
            // The split is on bare commas with no trimming, so a space after a comma stays in the
            // following type name.
            paramTypes = parameterString.split(",");
        } else {
            paramTypes = ObjectShare.EMPTY_STRING_ARRAY;
        }

        return new ValidatorScope(className, new SimplePattern(methodName), paramTypes);
    }

    /**
     * Returns true when StringUtil.isFalse accepts the property's value; callers treat true as
     * section disabled, so a property set to a false value switches its section off.
     */
    private static boolean isPropertySet(String name) {
        return StringUtil.isFalse(PrivilegedProperties.getSystemProperty(name));
    }

    /**
     * Builds an untrusted data source from a <method> element under <sources>. Signature or class
     * is mandatory, and every other attribute has a default.
     */
    private static UntrustedDataSource parseUntrustedDataSource(ContrastPolicy policy, XMLElement element)
            throws ClassNotFoundException {
        String signature = element.getStringAttribute("signature");
        String className = element.getStringAttribute("class");
        String deepAttr = element.getStringAttribute("deep");
        String enabledAttr = element.getStringAttribute("enabled");
        SimplePattern methodName = new SimplePattern("");

        // Thrown as IllegalArgumentException; parsePolicy converts it into PolicyException.
        if (StringUtil.isEmpty(signature) && StringUtil.isEmpty(className)) {
            throw new IllegalArgumentException("Must have 'signature' or 'class' for <source>: " + element.toString());
        }

        String id = element.getStringAttribute("id");
        String tags = element.getStringAttribute("tags");
        String projectedTags = element.getStringAttribute("projected-tags");
        String target = element.getStringAttribute("target");
        String[] targets = DEFAULT_TARGETS;
        String[] paramTypes = ObjectShare.EMPTY_STRING_ARRAY;
        String flagStr = element.getStringAttribute("modifiers");
        // Modifiers are split on bare commas without trimming; when the attribute is absent the
        // shared empty array is used.
        String[] flags = (flagStr != null) ? flagStr.split(",") : ObjectShare.EMPTY_STRING_ARRAY;

        if (!StringUtil.isEmpty(target)) {
            targets = target.split(",");
        }

        // When both are given the signature wins: its class replaces the class attribute and it
        // also supplies the method name and parameter types. With only class, the method name
        // stays the empty SimplePattern and there are no parameter types.
        if (!StringUtil.isEmpty(signature)) {
            SourceMethod sourceMethod = parseSourceMethod(signature);
            className = sourceMethod.getClassName();
            methodName = sourceMethod.getMethodName();
            paramTypes = sourceMethod.getParameterTypes();
        }

        // inherit and scoped default to true and are turned off only by false or no, so any other
        // value, such as 0, leaves them on.
        boolean inherit = true;
        String inheritAttr = element.getStringAttribute("inherit");
        if (inheritAttr != null) {
            if (isFalse(inheritAttr)) {
                inherit = false;
            }
        }

        boolean scoped = true;
        String scopedAttr = element.getStringAttribute("scoped");
        if (scopedAttr != null) {
            if (isFalse(scopedAttr)) {
                scoped = false;
            }
        }

        String inheritanceTarget = element.getStringAttribute("inheritance-target");
        InheritanceTarget it = InheritanceTarget.ALL;
        // Only subclasses-only, in any case, narrows the target; a missing or unrecognised value
        // keeps ALL.
        if ("subclasses-only".equalsIgnoreCase(inheritanceTarget)) {
            it = InheritanceTarget.SUBCLASSES;
        }

        String identity = element.getStringAttribute("identity");
        // identity is passed on as read and may be null when the attribute is absent.
        UntrustedDataSource source = new UntrustedDataSource(className, methodName.getSimplePattern(),
                paramTypes, identity);

        source.setTags(ListParser.splitList(tags));
        source.setProjectedTags(ListParser.splitList(projectedTags));
        source.setInheritable(inherit);
        source.setClassName(className);
        source.setMethodName(methodName);
        source.setDeep(isTrue(deepAttr));
        source.setFlags(flags);
        source.setScoped(scoped);
        source.setTargets(targets);
        // A missing enabled attribute means enabled; a present one enables the source only if
        // StringUtil.isTrue accepts it.
        source.setEnabled(enabledAttr != null ? StringUtil.isTrue(enabledAttr) : true);
        source.setInheritanceTarget(it);
        // Without an id, a name is built from the object's hashCode, so it does not come from
        // anything in the policy text.
        if (!StringUtil.isEmpty(id)) {
            source.setId(id);
        } else {
            source.setId("unnamed-source-" + source.hashCode());
        }

        return source;
    }

    /**
     * Uses the same split rules as parseValidatorScope: the class ends at the last dot before the
     * last (, and the parameters are the comma-separated text between the last ( and the last ).
     */
    private static SourceMethod parseSourceMethod(String signature) throws ClassNotFoundException {
        int lastDot = signature.lastIndexOf(".", signature.lastIndexOf("("));
        String className = signature.substring(0, lastDot);
        String methodSignature = signature.substring(lastDot + 1);
        String methodName = null;
        String parameterTypeString = null;

        int parenPosition = methodSignature.lastIndexOf("(");
        int lastParenPosition = methodSignature.lastIndexOf(")");
        methodName = methodSignature.substring(0, parenPosition);
        parameterTypeString = methodSignature.substring(parenPosition + 1, lastParenPosition);

        String[] paramTypes = null;
        if (parameterTypeString.length() != 0) {
            paramTypes = parameterTypeString.split(",");
        } else {
            paramTypes = ObjectShare.EMPTY_STRING_ARRAY;
        }

        return new SourceMethod(className, new SimplePattern(methodName), paramTypes);
    }

    /**
     * Builds a Propagator from a <method> element under <propagators>. The signature attribute is
     * required and parsed like a source signature, except that a trailing * marks a tainted
     * parameter.
     */
    private static Propagator parsePropagator(ContrastPolicy policy, XMLElement element) {
        Propagator propagator = new Propagator();
        String signature = element.getStringAttribute("signature");

        int lastDot = signature.lastIndexOf(".", signature.lastIndexOf("("));
        String className = signature.substring(0, lastDot);
        String methodSignature = signature.substring(lastDot + 1);
        String methodName = null;
        String parameterTypeString = null;

        int parenPosition = methodSignature.lastIndexOf("(");
        int lastParenPosition = methodSignature.lastIndexOf(")");
        methodName = methodSignature.substring(0, parenPosition);
        parameterTypeString = methodSignature.substring(parenPosition + 1, lastParenPosition);

        String[] parameterTypes = null;
        if (parameterTypeString.length() != 0) {
            parameterTypes = parameterTypeString.split(",");
        } else {
            parameterTypes = ObjectShare.EMPTY_STRING_ARRAY;
        }

        String commandString = element.getStringAttribute("command");
        Propagator.Command cmd = Propagator.Command.ALL;
        // Every Propagator.Command whose name is a prefix of the attribute is applied. The loop
        // does not stop at a match, so the last matching constant in declaration order sets cmd,
        // and parseCommandArguments runs once for each match.
        if (commandString != null && commandString.length() > 0) {
            for (Propagator.Command c : Propagator.Command.values()) {
                if (commandString.startsWith(c.toString())) {
                    cmd = c;

                    if (commandString.contains("(") && commandString.contains(")")) {
                        // Arguments are the text between the last ( and the last ); a command
                        // written as NAME(0,2) passes the strings 0 and 2.
                        String args = commandString.substring(commandString.lastIndexOf("(") + 1,
                                commandString.lastIndexOf(")"));
                        if (args.length() == 0) {
                            // Empty parentheses pass an empty array; a non-empty list is split on
                            // bare commas without trimming.
                            propagator.parseCommandArguments(ObjectShare.EMPTY_STRING_ARRAY);
                        } else {
                            String[] paramIndices = args.split(",");
                            propagator.parseCommandArguments(paramIndices);
                        }
                    }
                }
            }
        }

        List<Integer> taintedParameterIndices = new ArrayList<Integer>();
        for (int i = 0; parameterTypes != null && i < parameterTypes.length; i++) {
            // The asterisk is removed in place, so stored types never carry it. For
            // (java.lang.String*,int,char[]*) the types become java.lang.String, int and char[],
            // and the tainted indices are 0 and 2.
            if (parameterTypes[i].endsWith("*")) {
                parameterTypes[i] = parameterTypes[i].substring(0, parameterTypes[i].length() - 1);
                taintedParameterIndices.add(Integer.valueOf(i));
            }
        }

        // Copied into a primitive array in ascending index order, matching the order of the scan.
        int[] taintedParams = new int[taintedParameterIndices.size()];
        for (int i = 0; i < taintedParameterIndices.size(); i++) {
            taintedParams[i] = taintedParameterIndices.get(i).intValue();
        }

        // As with sources, inherit stays true unless the attribute is false or no.
        boolean inherit = true;
        String inheritAttr = element.getStringAttribute("inherit");
        if (inheritAttr != null) {
            if (isFalse(inheritAttr)) {
                inherit = false;
            }
        }
        propagator.setInheritable(inherit);

        String type = element.getStringAttribute("type");

        String id = element.getStringAttribute("id");
        if (id != null && id.length() > 0) {
            propagator.setId(id);
        } else {
            // Unnamed propagators get an id from their hashCode, using the unnamed-rule prefix
            // rather than the one used for sources.
            propagator.setId("unnamed-rule-" + propagator.hashCode());
        }

        // Unlike for sources, scoped and deep are checked only when non-empty; deep defaults to
        // false and becomes true only for true or yes.
        boolean scoped = true;
        String scopedAttr = element.getStringAttribute("scoped");
        if (!StringUtil.isEmpty(scopedAttr)) {
            if (isFalse(scopedAttr)) {
                scoped = false;
            }
        }

        boolean deep = false;
        String deepAttr = element.getStringAttribute("deep");
        if (!StringUtil.isEmpty(deepAttr)) {
            if (isTrue(deepAttr)) {
                deep = true;
            }
        }

        propagator.setClassName(className);
        propagator.setCommand(cmd);
        propagator.setTaintedParameters(taintedParams);
        propagator.setMethodName(new SimplePattern(methodName));
        propagator.setParameterTypes(parameterTypes);
        // Enum.valueOf needs the type attribute to match a constant name exactly, case included; a
        // missing one throws NullPointerException and an unknown one IllegalArgumentException, and
        // neither is converted to PolicyException.
        propagator.setType(Propagator.Type.valueOf(type));
        propagator.setScoped(scoped);
        propagator.setDeep(deep);

        return propagator;
    }

    /**
     * Builds a Rule from a <rule> element: the id attribute, the optional name, category and
     * provider children, a confidence level and the EventPattern from its <pattern> child.
     */
    private static Rule parseRule(ContrastPolicy policy, XMLElement element) throws PolicyException {
        Rule rule = new Rule();
        rule.setId(element.getStringAttribute("id"));
        // A missing <name> or <category> child gives an empty string rather than null.
        rule.setName(getChildContentOrDefault(element, "name", ""));
        rule.setCategory(getChildContentOrDefault(element, "category", ""));

        String providerClass = getChildContentOrDefault(element, "provider", null);
        // A provider that cannot be created is only logged as a warning; the rule is still
        // returned without a provider.
        if (!StringUtil.isEmpty(providerClass)) {
            try {
                rule.setProvider(new Provider(providerClass));
                LOGGER.debug("Added rule provider " + providerClass);
            } catch (Exception e) {
                LOGGER.warn("Could not find or invalid provider class " + providerClass
                        + " for rule " + rule.getId());
            }
        }

        String levelStr = element.getStringAttribute("level");
        ConfidenceLevel level = null;

        // The level is matched case-insensitively against the ConfidenceLevel names; a missing or
        // unknown level falls back to Medium.
        for (ConfidenceLevel l : ConfidenceLevel.values()) {
            if (l.toString().equalsIgnoreCase(levelStr)) {
                level = l;
            }
        }

        if (level == null) {
            level = ConfidenceLevel.Medium;
        }

        rule.setLevel(level);
        // Only the first <pattern> child, found case-insensitively, is used for the rule's events.
        rule.setEventPattern(parseEventPattern(policy, rule, getFirstChild(element, "pattern")));

        return rule;
    }

    /**
     * Relies on getFirstChild returning null for a missing child: the getContent call then throws
     * NullPointerException, which is turned into the default value.
     */
    private static String getChildContentOrDefault(XMLElement parentElement, String elementName, String defaultValue) {
        try {
            return getFirstChild(parentElement, elementName).getContent();
        } catch (NullPointerException e) {
            return defaultValue;
        }
    }

    private static EventPattern parseEventPattern(ContrastPolicy policy, Rule rule, XMLElement pattern)
            throws PolicyException {
        // Absent attributes are read with an empty-string default, so these values are empty
        // rather than null when missing.
        String scopeStr = pattern.getStringAttribute("scope", "");
        String typeStr = pattern.getStringAttribute("type", "");
        String connectorStr = pattern.getStringAttribute("connector", "");

        if (scopeStr == null && typeStr != null) {
            throw new PolicyException("Rule '" + rule.getName() + "' has a 'type' attribute without a scope");
        }

        EventPattern.Type type = null;
        EventPattern.Connector connector = null;

        // A type is mandatory and matched case-insensitively; a missing or unknown one throws
        // PolicyException naming the rule id.
        for (EventPattern.Type t : EventPattern.Type.values()) {
            if (t.toString().equalsIgnoreCase(typeStr)) {
                type = t;
                break;
            }
        }

        if (type == null) {
            throw new PolicyException("Rule '" + rule.getId()
                    + "' requires a valid 'type' attribute for the <pattern> element");
        }

        // A missing or unknown connector falls back to Choice, which parseEvents then uses to mark
        // every event as a trigger.
        for (EventPattern.Connector c : EventPattern.Connector.values()) {
            if (c.toString().equalsIgnoreCase(connectorStr)) {
                connector = c;
                break;
            }
        }

        if (connector == null) {
            connector = EventPattern.Connector.Choice;
        }

        EventPattern result = new EventPattern(type, connector);
        // Events are built before the scope is set, and parseEvents reads the connector from this
        // result object.
        result.setEvents(parseEvents(policy, rule, result, pattern));

        // The literal instance, compared case-sensitively, scopes the pattern to a class named by
        // the object attribute; any other non-empty scope is treated as a method signature.
        if ("instance".equals(scopeStr)) {
            String object = pattern.getStringAttribute("object");
            if (StringUtil.isEmpty(object)) {
                throw new PolicyException("Rule '"
                        + rule.getId()
                        + "' requires a valid 'object' attribute for the <pattern> element when the 'scope' is set to 'instance'");
            }
            result.setScopeClass(object);
        } else if (!StringUtil.isEmpty(scopeStr)) {
            result.setScope(new MethodPattern(scopeStr));
        }

        return result;
    }

    /**
     * Builds one Event per <event> child in document order, numbering them from 0 via evtIndex,
     * with each event's method, object tag rules, stack blacklist and parameter list.
     */
    private static Event[] parseEvents(ContrastPolicy policy, Rule rule, EventPattern pat, XMLElement xml)
            throws PolicyException {
        List<XMLElement> events = getChildren(xml, "event");
        List<Event> result = new ArrayList<Event>();
        int evtIndex = 0;

        for (XMLElement e : events) {
            Event.Type eventType = Event.Type.Normal;
            boolean tracked = false;
            
            // Under Choice every event is created as Trigger; Sequence and All leave events
            // Normal.
            if (EventPattern.Connector.Choice.equals(pat.getConnector())) {
                eventType = Event.Type.Trigger;
            } else if (EventPattern.Connector.Sequence.equals(pat.getConnector())) {
                eventType = Event.Type.Normal;
            } else if (EventPattern.Connector.All.equals(pat.getConnector())) {
                eventType = Event.Type.Normal;
            }

            // The <object> child is optional; tracking is turned on only by the literal true, and
            // its tag attributes are split by ListParser.
            XMLElement obj = getFirstChild(e, "object");
            Event evt = new Event(rule, eventType);
            if (obj != null) {
                if ("true".equalsIgnoreCase(obj.getStringAttribute("tracked"))) {
                    tracked = true;
                }

                String requiredTags = obj.getStringAttribute("required-tags");
                String disallowedTags = obj.getStringAttribute("disallowed-tags");

                evt.setRequiredObjectTags(ListParser.splitList(requiredTags));
                evt.setDisallowedObjectTags(ListParser.splitList(disallowedTags));
            }

            // Blank <entry> texts are dropped, and the blacklist is always set, as an empty array
            // when there is no <stack-blacklist>.
            XMLElement stackList = getFirstChild(e, "stack-blacklist");
            List<String> entries = new ArrayList<String>();
            if (stackList != null) {
                for (XMLElement entry : getChildren(stackList, "entry")) {
                    String content = entry.getContent();
                    if (!StringUtil.isEmpty(content)) {
                        entries.add(content);
                    }
                }
            }
            evt.setBlacklist(entries.toArray(ObjectShare.EMPTY_STRING_ARRAY));

            evt.setObjectRequiresTracking(tracked);
            // parseEventMethod requires a <method> child, while parseParameterList may return null
            // when there is no <params> child.
            evt.setMethod(parseEventMethod(e));
            evt.setParameterList(parseParameterList(policy, rule, e));
            evt.setIndex(evtIndex++);
            result.add(evt);
        }

        return result.toArray(new Event[result.size()]);
    }

    /**
     * Builds a deadzone from its signature attribute; inheritance is on unless inherit is false or
     * no, and the dont-inherit list follows parseDontInheritList's null-versus-empty rule.
     */
    private static MethodPatternCopy parseDeadzone(XMLElement ele) {
        MethodPatternCopy methodPatternCopy = new MethodPatternCopy(ele.getStringAttribute("signature"));

        String inherit = ele.getStringAttribute("inherit");
        boolean inheritable = true;
        if (inherit != null) {
            if (isFalse(inherit)) {
                inheritable = false;
            }
        }
        methodPatternCopy.setInheritable(inheritable);
        methodPatternCopy.setDontInherit(parseDontInheritList(ele));

        // identityHashCode is logged so that separate pattern objects with the same text can be
        // told apart in debug output.
        if (methodPatternCopy.getDontInherit() != null) {
            LOGGER.debug("Read <dont-inherit> for: " + methodPatternCopy.toString() + " (hash: "
                    + System.identityHashCode(methodPatternCopy) + ")");
        }

        return methodPatternCopy;
    }

    /**
     * The <method> child is required: without it getFirstChild returns null and the attribute read
     * throws NullPointerException.
     */
    private static MethodPattern parseEventMethod(XMLElement e) {
        XMLElement signature = getFirstChild(e, "method");
        MethodPattern methodPattern = new MethodPattern(signature.getStringAttribute("signature"));

        String inherit = signature.getStringAttribute("inherit");
        boolean inheritable = true;
        if (inherit != null) {
            if (isFalse(inherit)) {
                inheritable = false;
            }
        }
        methodPattern.setInheritable(inheritable);
        methodPattern.setDontInherit(parseDontInheritList(signature));

        if (methodPattern.getDontInherit() != null) {
            LOGGER.debug("Read <dont-inherit> for: " + methodPattern.toString() + " (hash: "
                    + System.identityHashCode(methodPattern) + ")");
        }

        return methodPattern;
    }

    /**
     * The element must not be null, since getFirstChild dereferences it; a missing
     * <dynamic-sources> child gives an empty list.
     */
    private static List<DynamicSource> parseDynamicSources(ContrastPolicy policy, XMLElement element)
            throws PolicyException {
        List<DynamicSource> list = new ArrayList<DynamicSource>();

        XMLElement dynamicSources = getFirstChild(element, "dynamic-sources");
        if (dynamicSources != null) {
            List<XMLElement> ds = getChildren(dynamicSources, "dynamic-source");

            for (XMLElement e : ds) {
                list.add(parseDynamicSource(policy, e));
            }
        }

        return list;
    }

    /**
     * id and a <classes> child are both mandatory and missing ones raise PolicyException;
     * <method-exclusion> children are optional, and having none gives an empty excluder array.
     */
    private static DynamicSource parseDynamicSource(ContrastPolicy policy, XMLElement element) throws PolicyException {
        DynamicSource dynamicSource = new DynamicSource();

        String id = element.getStringAttribute("id");
        if (id == null) {
            throw new PolicyException("Dynamic source entry has no 'id' attribute");
        }
        dynamicSource.setId(id);

        XMLElement classes = getFirstChild(element, "classes");
        if (classes == null) {
            throw new PolicyException("Dynamic source '" + id + "' has no 'classes' list");
        }
        List<AbstractClassMatcher> classList = parseClassMatchers(policy, classes);
        // The array keeps the order of parseClassMatchers: extends matchers first, then patterns,
        // then annotations.
        dynamicSource.setMatchers(classList.toArray(new AbstractClassMatcher[] {}));

        ArrayList<IMethodExcluder> listHack = new ArrayList<IMethodExcluder>();
        List<XMLElement> excluders = getChildren(element, "method-exclusion");

        for (XMLElement e : excluders) {
            listHack.add(parseMethodExcluder(policy, e));
        }
        dynamicSource.setExcluders(listHack.toArray(new IMethodExcluder[] {}));

        return dynamicSource;
    }

    /**
     * Chooses an excluder by the type attribute: annotation gives an AnnotationExcluder for the
     * element text, while regex or a missing type gives a name pattern; any other type raises
     * PolicyException.
     */
    private static IMethodExcluder parseMethodExcluder(ContrastPolicy policy, XMLElement element)
            throws PolicyException {
        String type = element.getStringAttribute("type");
        String value = element.getContent();

        if ("annotation".equals(type)) {
            return new AnnotationExcluder(value);
        } else if ("regex".equals(type) || type == null) {
            // The expression is anchored at both ends, so it must match a whole name: get.*
            // matches getValue but not doGet.
            Pattern pattern = Pattern.compile("^" + value + "$");
            return new MethodNamePatternExcluder(pattern);
        }

        throw new PolicyException("Method excluder of Dynamic Source has invalid type value '" + type + "'");
    }

    /**
     * Collects class matchers from the <extends>, <pattern> and <annotated> children; a <classes>
     * element with none of them gives an empty list without error.
     */
    private static List<AbstractClassMatcher> parseClassMatchers(ContrastPolicy policy, XMLElement element) {
        List<AbstractClassMatcher> list = new ArrayList<AbstractClassMatcher>();

        // extends
        List<XMLElement> extendsList = getChildren(element, "extends");
        for (XMLElement xml : extendsList) {
            // includeStatic is turned on only by true or yes; any other value, or none, leaves it
            // off.
            boolean includeStatic = false;
            String includeStaticStr = xml.getStringAttribute("includeStatic");
            if (includeStaticStr != null) {
                if (isTrue(includeStaticStr)) {
                    includeStatic = true;
                }
            }

            list.add(new ExtendsMatcher(xml.getContent(), includeStatic));
        }

        // pattern
        List<XMLElement> matchList = getChildren(element, "pattern");
        for (XMLElement xml : matchList) {
            boolean includeStatic = false;
            String includeStaticStr = xml.getStringAttribute("includeStatic");
            if (includeStaticStr != null) {
                if (isTrue(includeStaticStr)) {
                    includeStatic = true;
                }
            }

            // Anchored like method excluders, so the pattern must match the whole class name; an
            // invalid expression throws PatternSyntaxException, which is not converted here.
            Pattern pattern = Pattern.compile("^" + xml.getContent() + "$");
            list.add(new ClassNamePatternMatcher(pattern, includeStatic));
        }

        // annotated
        List<XMLElement> annotatedList = getChildren(element, "annotated");
        for (XMLElement xml : annotatedList) {
            boolean includeStatic = false;
            String includeStaticStr = xml.getStringAttribute("includeStatic");
            if (includeStaticStr != null) {
                if (isTrue(includeStaticStr)) {
                    includeStatic = true;
                }
            }
            list.add(new AnnotationMatcher(xml.getContent(), includeStatic));
        }

        return list;
    }

    /**
     * Returns null, not an empty list, when the event has no <params> child; otherwise a list
     * whose mode and parameters come from that element.
     */
    private static ParameterList parseParameterList(ContrastPolicy policy, Rule rule, XMLElement e)
            throws PolicyException {
        ParameterList list = new ParameterList();
        XMLElement params = getFirstChild(e, "params");
        if (params == null) {
            return null;
        }

        // Mode defaults to Or; a mode that is present but matches no ParameterList.Mode name,
        // ignoring case, raises PolicyException.
        ParameterList.Mode mode = ParameterList.Mode.Or;
        String modeStr = params.getStringAttribute("mode");
        if (modeStr != null && modeStr.length() > 0) {
            boolean found = false;
            for (ParameterList.Mode val : ParameterList.Mode.values()) {
                if (val.toString().equalsIgnoreCase(modeStr)) {
                    mode = val;
                    found = true;
                    break;
                }
            }

            if (!found) {
                throw new PolicyException("Rule '" + rule.getId()
                        + "' requires a valid 'mode' attribute for the <params> element");
            }
        }
        list.setMode(mode);

        List<XMLElement> paramXml = getChildren(params, "param");
        List<Parameter> parameters = new ArrayList<Parameter>();
        
        for (XMLElement param : paramXml) {
            try {
                String index = param.getStringAttribute("index");
                // Only the literal true, in any case, marks the parameter as tracked.
                boolean tracked = "true".equalsIgnoreCase(param.getStringAttribute("tracked"));
                String goodValRegex = param.getStringAttribute("good-value-regex");
                String badValRegex = param.getStringAttribute("bad-value-regex");
                String requiredTags = param.getStringAttribute("required-tags");
                String disallowedTags = param.getStringAttribute("disallowed-tags");

                // Apply per-rule safe tag if it exists.
                String perRuleSafeTags = PrivilegedProperties.getSystemProperty(rule.getId() + SAFE_TAGS_SUFFIX);
                // The property is read for every <param>, so it takes effect on each parse; policy
                // disallowed-tags a,b with the property set to c gives a,b,c before splitting.
                if (!StringUtil.isEmpty(perRuleSafeTags)) {
                    // if the disallowed tags is not empty
                    if (!StringUtil.isEmpty(disallowedTags)) {
                        // take the disallowed tags from the policy and add them to the safe tags
                        disallowedTags += "," + perRuleSafeTags;
                    } else {
                        // disallowed tags is empty so just use the safe tags passed in.
                        disallowedTags = perRuleSafeTags;
                    }
                }

                // Create the object (then the REGEXs)
                Parameter contrastParam = new Parameter(index, tracked);
                contrastParam.setRequiredTags(ListParser.splitList(requiredTags));
                contrastParam.setDisallowedTags(ListParser.splitList(disallowedTags));

                // Good and bad value expressions are compiled as written, without the ^ and $
                // anchors added for excluders and class patterns; an invalid one throws
                // PatternSyntaxException, which is not caught here.
                if (goodValRegex != null && goodValRegex.length() > 0) {
                    Pattern goodValPattern = Pattern.compile(goodValRegex);
                    contrastParam.setGoodRegexp(goodValPattern);
                }

                if (badValRegex != null && badValRegex.length() > 0) {
                    Pattern badValPattern = Pattern.compile(badValRegex);
                    contrastParam.setBadRegexp(badValPattern);
                }

                // Add it to the list
                parameters.add(contrastParam);
            } catch (NumberFormatException ex) {
                // Any NumberFormatException raised while building a parameter is reported as a bad
                // index, aborting the whole parse.
                throw new PolicyException("Rule '" + rule.getId()
                        + "' requires a valid 'index' attribute for the <param> element");
            }
        }

        // Parameters keep their document order in the array.
        list.setParameters(parameters.toArray(new Parameter[parameters.size()]));
        return list;
    }

    /**
     * Case-insensitive; any value other than false or no, including null, counts as not false, so
     * callers keep their defaults.
     */
    private static boolean isFalse(String v) {
        return "false".equalsIgnoreCase(v) || "no".equalsIgnoreCase(v);
    }

    /**
     * Case-insensitive; any value other than true or yes, including null, counts as not true.
     */
    private static boolean isTrue(String v) {
        return "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v);
    }

    /**
     * Using a {@link String} search, find the first XML element node by name.
     * 
     * @param element
     *            the {@link XMLElement} to search in
     * @param name
     *            the name of the {@link XMLElement} found
     * @return {{@link XMLElement} if found, or {@code null} if not
     */
    protected static XMLElement getFirstChild(XMLElement element, String name) {
        // Unlike getChildren, a null element is not accepted and throws NullPointerException; only
        // direct children are searched, in document order.
        @SuppressWarnings("unchecked")
        Enumeration<XMLElement> enumeration = (Enumeration<XMLElement>) element.enumerateChildren();
        while (enumeration.hasMoreElements()) {
            XMLElement next = enumeration.nextElement();
            if (name.equalsIgnoreCase(next.getName())) {
                return next;
            }
        }

        return null;
    }

    /**
     * Using a {@link String} search, find all XML element nodes by name.
     * 
     * @param element
     *            the {@link XMLElement} to search in
     * @param name
     *            the name of the {@link XMLElement} found
     * @return List of {{@link XMLElement}, can be empty if nothing was found
     */
    protected static List<XMLElement> getChildren(XMLElement element, String name) {
        List<XMLElement> children = new ArrayList<XMLElement>();
        // A null parent yields an empty list, which lets callers chain getFirstChild results for
        // optional sections without checking for null.
        if (element == null) {
            return children;
        }

        @SuppressWarnings("unchecked")
        Enumeration<XMLElement> enumeration = (Enumeration<XMLElement>) element.enumerateChildren();
        while (enumeration.hasMoreElements()) {
            XMLElement next = enumeration.nextElement();
            // Matching ignores case, so <Rule> and <rule> are both collected, in document order.
            if (name.equalsIgnoreCase(next.getName())) {
                children.add(next);
            }
        }

        return children;
    }
}
