package com.telrenix.contrast.runtime.policy;

import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.policy.rules.Event;
import com.telrenix.contrast.runtime.policy.rules.EventPattern;
import com.telrenix.contrast.runtime.policy.rules.Parameter;
import com.telrenix.contrast.runtime.policy.rules.ParameterList;
import com.telrenix.contrast.runtime.policy.rules.Rule;
import com.telrenix.contrast.runtime.policy.rules.custom.CustomRules;
import com.telrenix.contrast.runtime.policy.rules.custom.InputValidator;
import com.telrenix.contrast.runtime.policy.rules.custom.Sanitizer;
import com.telrenix.contrast.runtime.policy.rules.providers.RuleProvider;
import com.telrenix.contrast.runtime.policy.sources.DynamicSource;
import com.telrenix.contrast.runtime.policy.sources.UntrustedDataSource;
import com.telrenix.contrast.runtime.util.ObjectShare;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A class that represents the Contrast security policy.  This policy is used to
 * define what events should be tracked and what rules should be enabled.
 */
@DontObfuscate
public class ContrastPolicy {

	String appName;
	/**
	 * Starts empty rather than null, so getHash returns a string until a null is set.
	 */
	String hash = "";
	List<String> contextRoots = new ArrayList<String>();
	Map<String, UntrustedDataSource> sourcesById = new HashMap<String, UntrustedDataSource>();
	private List<UntrustedDataSource> untrustedSources = new ArrayList<UntrustedDataSource>();
	private List<UntrustedDataSource> wildcardSources = new ArrayList<UntrustedDataSource>();

	private List<ValidatorScope> validatorScopes = new ArrayList<ValidatorScope>();
    private List<ValidatorScope> cachedValidatorScopes = new ArrayList<ValidatorScope>();
	private List<ValidatorScope> wildcardValidatorScopes = new ArrayList<ValidatorScope>();

	Map<String, Propagator> propagatorsById = new HashMap<String, Propagator>();
	private List<Propagator> propagators = new ArrayList<Propagator>();
	private Propagator[] cachedPropagators;
	private List<Propagator> wildcardPropagators = new ArrayList<Propagator>();

	private Map<String, MethodGroup> methodGroupsById = new HashMap<String, MethodGroup>();
	private Map<String, MethodGroup> tagLists = new HashMap<String, MethodGroup>();
	private List<MethodPattern> wildcardTagMethods = new ArrayList<MethodPattern>();

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getHash() {
		return hash;
	}

	public List<String> getContextRoots() {
		return contextRoots;
	}

	public void setContextRoots(List<String> contextRoots) {
		// This replaces the list reference, so later addContextRoot calls write into the list
		// passed in.
		this.contextRoots = contextRoots;
	}

	public List<UntrustedDataSource> getUntrustedDataSources() {
		return untrustedSources;
	}

	public List<ValidatorScope> getValidatorScopes() {
	    return validatorScopes;
	}

	public Map<String, MethodGroup> getTagLists() {
		return tagLists;
	}

	Map<String, Set<PolicyNode>> sensorIndex = new HashMap<String, Set<PolicyNode>>();

	Map<String, Rule> rulesById = new HashMap<String, Rule>();

	private List<Rule> rules = new ArrayList<Rule>();
	private List<Event> wildcardRuleEvents = new ArrayList<Event>();
	private List<Rule> wildcardRuleScopes = new ArrayList<Rule>();
	private List<MethodPatternCopy> cachedDeadzones = new ArrayList<MethodPatternCopy>();
	private List<MethodPatternCopy> wildcardDeadzones = new ArrayList<MethodPatternCopy>();
	private List<MethodPatternCopy> deadzones = new ArrayList<MethodPatternCopy>();
	private Collection<Class<RuleProvider>> ruleProviders = new ArrayList<Class<RuleProvider>>();

	Map<String, DynamicSource> dynamicSourcesById = new HashMap<String, DynamicSource>();
	private List<DynamicSource> dynamicSources = new ArrayList<DynamicSource>();

	Map<String, UntrustedDataSource> flexiSourcesById = new HashMap<String, UntrustedDataSource>();
	private List<UntrustedDataSource> flexiSources = new ArrayList<UntrustedDataSource>();

	Map<String, Set<String>> acceptedRegex = new HashMap<String, Set<String>>();
	Map<String, Set<String>> rejectedRegex = new HashMap<String, Set<String>>();

	public DynamicSource getDynamicSource(String sourceId) {
		// Matches on each source's getId rather than on the map key. Returns null when nothing
		// matches, including for a null sourceId.
		for (DynamicSource source : dynamicSourcesById.values()) {
			if (source.getId().equals(sourceId)) {
				return source;
			}
		}
		return null;
	}

	public List<DynamicSource> getDynamicSources() {
		return dynamicSources;
	}

	public List<UntrustedDataSource> getFlexiSources() {
		return flexiSources;
	}

	/**
	 * Return the Rules in the policy. The returned collection is not backed by
	 * the underlying map.
	 */
	public Collection<Rule> getRules() {
		// This is the list cache() refills. It misses rules added or disabled since the last
		// cache() and changes on the next one.
		return rules;
	}

	public List<Rule> getSortedRules() {

		List<String> ruleNames = new ArrayList<String>(20);

		for (String name : rulesById.keySet()) {
			ruleNames.add(name);
		}

		List<Rule> rules = new ArrayList<Rule>(20);

		for (String ruleName : ruleNames) {
			rules.add(rulesById.get(ruleName));
		}

		// Sorted by id and built from rulesById, so unlike getRules it reflects adds and removals
		// made since the last cache().
		Collections.sort(rules, new Comparator() {
			public int compareRules(Rule r, Rule l) {
				return r.getId().compareTo(l.getId());
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareRules((Rule) o1, (Rule) o2);
			}
		});
		return rules;
	}

	public Map<String, Rule> getRuleMap() {
		return rulesById;
	}

	/**
	 * Construct an empty policy.
	 */
	protected ContrastPolicy() {
	}

	public void addContextRoot(String contextRoot) {
		contextRoots.add(contextRoot);
	}

	public void addMethodList(MethodGroup methodList) {
		String methodListName = methodList.getId();

		if (methodGroupsById.containsKey(methodListName))
			logger.error("Duplicate tag-list '" + methodListName
					+ "' detected. Overwriting.");

		methodGroupsById.put(methodListName, methodList);
	}

	/**
	 * Add a Rule to the policy.
	 * 
	 * @param rule
	 */
	public void addRule(Rule rule) {

		// A duplicate id replaces the earlier rule, but any provider class that rule registered
		// stays in ruleProviders.
		if (rulesById.containsKey(rule.getId()))
			logger.error("Duplicate rule '" + rule.getId()
					+ "' detected. Overwriting.");

		rulesById.put(rule.getId(), rule);

		// ruleProviders is a list, so a provider used by several enabled rules is listed once per
		// rule.
		if (rule.getProvider() != null && rule.isEnabled()) {
			ruleProviders.add(rule.getProvider().getProviderClass());
		}
	}

	/**
	 * Add a Propagator to the policy.
	 * 
	 * @param propagator
	 *            Propagator to add to this policy.
	 */
	public void addPropagator(Propagator propagator) {
		if (propagatorsById.containsKey(propagator.getId())) {
			logger.warn("Duplicate propagator '" + propagator.getId()
					+ "' detected. Overwriting.");
		}

		propagatorsById.put(propagator.getId(), propagator);
	}

	/**
	 * Rebuilds the cached lists and the sensor index from the registered
	 * propagators, rules, sources, tag lists, validator scopes and deadzones.
	 */
	public void cache() {

		// Everything below is derived from the *ById maps and the validator-scope and deadzone
		// lists. cache() must run again after any add, applyCustomizations or removal before
		// getRules, getPropagators, lookupSensors or the wildcard getters see the change. Each
		// derived collection is cleared first, so repeated calls do not accumulate entries.
		sensorIndex.clear();
		wildcardPropagators.clear();
		propagators.clear();

		Collection<Propagator> propagatorCollection = propagatorsById.values();
		// The array and the propagators list share one order, the iteration order of
		// propagatorsById. getPropagatorIndex relies on that order, and positions can shift when
		// the map changes and cache() runs again.
		this.cachedPropagators = new Propagator[propagatorCollection.size()];

		propagators.addAll(propagatorCollection);

		int i = 0;
		for (Propagator p : propagators) {
			cachedPropagators[i++] = p;
			// Patterns without wildcards are keyed by their toString(false) signature for direct
			// lookup. Wildcard ones cannot be keyed, so callers scan the wildcard lists instead.
			// The same split is applied below to rule scopes, events, sources, tag methods,
			// validator scopes and deadzones.
			if (!p.hasWildcards()) {
				indexSensor(p.toString(false), p);
			} else {
				wildcardPropagators.add(p);
			}
		}

		wildcardRuleScopes.clear();
		wildcardRuleEvents.clear();
		rules.clear();

		rules.addAll(rulesById.values());

		for (Rule r : rules) {
			EventPattern pattern = r.getEventPattern();
			Event[] events = pattern.getEvents();

			MethodPattern scope = pattern.getScope();
			// A rule with no scope is reachable only through its events.
			if (scope != null) {
				if (!scope.hasWildcards()) {
					indexSensor(scope.toString(false), r);
				} else {
					wildcardRuleScopes.add(r);
				}
			}

			for (Event event : events) {
				if (!event.getMethod().hasWildcards()) {
					indexSensor(event.getMethod().toString(false), event);
				} else {
					wildcardRuleEvents.add(event);
				}
			}
		}

		// Flexi sources are also held in sourcesById, so they are indexed again with the untrusted
		// sources below.
		flexiSources.clear();
		flexiSources.addAll(flexiSourcesById.values());
		
		dynamicSources.clear();
		dynamicSources.addAll(dynamicSourcesById.values());

		wildcardSources.clear();
		untrustedSources.clear();
		untrustedSources.addAll(sourcesById.values());
		for (UntrustedDataSource s : untrustedSources) {
			if (!s.hasWildcards()) {
				indexSensor(s.toString(false), s);
			} else {
				wildcardSources.add(s);
			}
		}

		wildcardTagMethods.clear();
		tagLists.clear();

		// Get a list of all tag list names in alphabetical order.
		// This ensures the patterns are added in a predictable order.
		List<String> tagListNamesSorted = new ArrayList<String>();
		tagListNamesSorted.addAll(methodGroupsById.keySet());
		Collections.sort(tagListNamesSorted);

		for (String listName : tagListNamesSorted) {
			MethodGroup methodList = methodGroupsById.get(listName);
			for (MethodPattern methodPattern : methodList.getMethods()) {
				if (!methodPattern.hasWildcards()) {
					indexSensor(methodPattern.toString(false), methodPattern);
				} else {
					wildcardTagMethods.add(methodPattern);
				}
			}
			// tagLists only holds the groups seen by the last cache(), while getTagListById and
			// getControlList read methodGroupsById directly.
			tagLists.put(listName, methodList);
		}

		wildcardValidatorScopes.clear();
		this.cachedValidatorScopes.clear();
		// Iterating a copy keeps validatorScopes, which addValidatorScope appends to, apart from
		// the list walked here.
		this.cachedValidatorScopes.addAll(validatorScopes);
		for (ValidatorScope scope : cachedValidatorScopes) {
		    if (!scope.hasWildcards()) {
		        indexSensor(scope.toString(false), scope);
		    } else {
		        wildcardValidatorScopes.add(scope);
		    }
		}
	    wildcardDeadzones.clear();
		this.cachedDeadzones.clear();
		this.cachedDeadzones.addAll(deadzones);
		for (MethodPatternCopy deadzone : cachedDeadzones) {
		    if (!deadzone.hasWildcards()) {
		        indexSensor(deadzone.toString(false), deadzone);
		    } else {
		        wildcardDeadzones.add(deadzone);
		    }
		}
	}

	public Collection<MethodPatternCopy> getWildcardDeadzones() {
	    return wildcardDeadzones;
	}

	public Collection<MethodPattern> getWildcardTagMethods() {
		return wildcardTagMethods;
	}

	/**
	 * One signature can map to several nodes of different kinds. The HashSet drops a node already
	 * present for the key, as decided by the nodes' equals and hashCode.
	 */
	private void indexSensor(String key, PolicyNode node) {
		Set<PolicyNode> nodes = sensorIndex.get(key);
		if (nodes == null) {
			nodes = new HashSet<PolicyNode>();
			sensorIndex.put(key, nodes);
		}
		nodes.add(node);
	}

	public Collection<UntrustedDataSource> getWildcardSources() {
		return wildcardSources;
	}

	public Collection<ValidatorScope> getWildcardValidatorScopes() {
	    return wildcardValidatorScopes;
	}
	
	public Collection<Rule> getWildcardRuleScopes() {
		return wildcardRuleScopes;
	}

	public Collection<Event> getWildcardRuleEvents() {
		return wildcardRuleEvents;
	}

	public MethodGroup getControlList(String name) {

		// Checked explicitly because HashMap accepts a null key.
		if (name == null) {
			return null;
		}

		MethodGroup ml = methodGroupsById.get(name);

		return ml;
	}

	/**
	 * Return a collection of Propagators that are contained in this policy,
	 * as filled by cache().
	 * 
	 * @return The Propagators defined.
	 */
	public Collection<Propagator> getPropagators() {
		return propagators;
	}

	/**
	 * Return a collection of Propagators that contain wildcards, as filled by
	 * cache().
	 * 
	 * @return The Propagators that contain wildcards.
	 */
	public Collection<Propagator> getWildcardPropagators() {
		return wildcardPropagators;
	}

	public List<Propagator> getSortedPropagators() {
		List<String> propagatorIds = new ArrayList<String>(50);

		for (String pid : propagatorsById.keySet()) {
			Propagator pNode = propagatorsById.get(pid);
			if (pNode != null) {
				propagatorIds.add(pid);
			}
		}

		List<Propagator> propagators = new ArrayList<Propagator>(50);

        for (String id : propagatorIds) {
            if (propagatorsById.get(id) != null) {
                propagators.add(propagatorsById.get(id));
            }
        }

		Collections.sort(propagators, new Comparator() {
			public int comparePropagators(Propagator l, Propagator r) {
				return l.getId().compareTo(r.getId());
			}

			@Override
			public int compare(Object o1, Object o2) {
				return comparePropagators((Propagator) o1, (Propagator) o2);
			}

		});

		return propagators;
	}

	/**
	 * Returns the Rule with the specified id, or null if no such rule can be
	 * found.
	 * 
	 * @param ruleId
	 *            Id of the Rule to locate.
	 * @return The specified Rule if it exists in the policy; otherwise null.
	 */
	public Rule getRuleById(String ruleId) {
		return rulesById.get(ruleId);
	}

	/**
	 * Returns the Propagator with the specified key, or null if no such
	 * Propagator can be found.
	 * 
	 * @param propagatorId
	 *            The id of the Propagator to retrieve.
	 * @return The specified Propagator if it can be found; otherwise null.
	 */
	public Propagator getPropagatorById(String propagatorId) {
		return propagatorsById.get(propagatorId);
	}

	/**
	 * Returns the position of the specified Propagator in the array filled by
	 * cache(). Throws IllegalArgumentException if the id is unknown.
	 * @param propagatorId
	 */
	public int getPropagatorIndex(String propagatorId) {
		// This is a linear scan of the array from the last cache(); before any cache() call the
		// array is null. An id added after the last cache() is reported as unknown.
		for (int i = 0; i < cachedPropagators.length; i++) {
			if (cachedPropagators[i].getId().equals(propagatorId)) {
				return i;
			}
		}

		throw new IllegalArgumentException("Unknown propagator ID");
	}

	/**
	 * Return the array used to determine the position of a given propagator.
	 * Requires the cache() method to be invoked to use.
	 */
	public Propagator[] getCachedPropagators() {
		return cachedPropagators;
	}

	/**
	 * Returns the UntrustedDataSource with the specified key, or null if no
	 * such Source can be found.
	 * 
	 * @param sourceId
	 *            The id of the Source to retrieve.
	 * @return The specified Source if it can be found; otherwise null.
	 */
	public UntrustedDataSource getSourceById(String sourceId) {
		return sourcesById.get(sourceId);
	}

	/**
	 * Returns the tag list with the specified id.
	 * 
	 * @param tagListId
	 *            Id of the MethodGroup to retrieve.
	 * @return A MethodGroup object, or null if one cannot be found.
	 */
	public MethodGroup getTagListById(String tagListId) {
		return methodGroupsById.get(tagListId);
	}
	
	/**
	 * Adds the specified ValidatorScope to this ContrastPolicy.
	 * @param scope
	 */
    public void addValidatorScope(ValidatorScope scope) {
        // There is no duplicate check, so the same scope added twice is kept twice, though its
        // sensorIndex set holds it once.
        validatorScopes.add(scope);
    }
	
	/**
	 * Adds the specified UntrustedDataSource to this ContrastPolicy.
	 * 
	 * @param source
	 */
	public void addUntrustedDataSource(UntrustedDataSource source) {
		// Flexi sources go into both maps, so after cache() they appear in getFlexiSources and in
		// getUntrustedDataSources. A repeated id overwrites without a warning.
		if(source.isFlexiSource()) {
			flexiSourcesById.put(source.getId(), source);
		}
		
		sourcesById.put(source.getId(), source);
	}

	/**
	 * Adds the specified DynamicSource to this ContrastPolicy.
	 * 
	 * @param source
	 */
	public void addDynamicSource(DynamicSource source) {
		dynamicSourcesById.put(source.getId(), source);
	}

	/**
	 * Return the Collection of Classes that implement the RuleProvider
	 * interface.
	 * 
	 * @return Class objects that implement the RuleProvider interface.
	 */
	public Collection<Class<RuleProvider>> getRuleProviders() {
		return ruleProviders;
	}

	/**
	 * Return the category names of rules in this policy.
	 * 
	 * @return String array of categories.
	 */
	public String[] getRuleCategories() {
		Set<String> categoryNames = new HashSet<String>();

		// Duplicate categories collapse in the set and the result is sorted; e.g. categories b, a,
		// b give {"a", "b"}.
		for (String ruleName : rulesById.keySet()) {
			Rule r = rulesById.get(ruleName);
			categoryNames.add(r.getCategory());
		}

		List<String> categories = new ArrayList<String>(categoryNames);
		Collections.sort(categories);

		String[] arrayTypeDummy = new String[categories.size()];

		return categories.toArray(arrayTypeDummy);
	}

	/**
	 * Returns all the rules in a given category.
	 * 
	 * @param category
	 *            Get the rules from this category
	 * @return Array of rules in the provided category.
	 */
	public Rule[] getCategoryRules(String category) {
		List<Rule> rules = new ArrayList<Rule>();

		for (String ruleName : rulesById.keySet()) {
			Rule r = rulesById.get(ruleName);
			if (r.getCategory().equals(category)) {
				rules.add(r);
			}
		}

		Rule[] arrayTypeDummy = new Rule[rules.size()];
		return rules.toArray(arrayTypeDummy);
	}

	public Set<PolicyNode> lookupSensors(String signature, boolean debug) {
		// Every miss returns the same shared static empty set, and a hit returns the live index
		// set. Neither is copied, so callers must not modify the result.
		Set<PolicyNode> set = sensorIndex.get(signature);

		if (set == null) {
			return emptyPolicyNodes;
		}

		return set != null ? set : emptyPolicyNodes;
	}

	private void dumpSensors(String signature) {
		logger.debug(">> Dumping sensors for: " + signature);
		Set<PolicyNode> set = sensorIndex.get(signature);
		if (set == null || set.size() == 0) {
			logger.debug("No sensors found!");
			return;
		}
		for (PolicyNode node : set) {
			logger.debug("\t" + node.toString());
		}
	}

	/**
	 * Write the given ContrastPolicy out to the specified filename.
	 * 
	 * @param policy
	 *            ContrastPolicy to write.
	 * @param filename
	 *            Path of file to write to.
	 * @throws IOException
	 *             Any errors writing the provided policy to file.
	 */
	@Deprecated
	public static void persist(@SuppressWarnings("hiding") ContrastPolicy policy, String filename) throws IOException {
		@SuppressWarnings("hiding")
		File file = new File(filename);
		persist(policy, file);
	}

	/**
	 * Write the given ContrastPolicy out to the specified file.
	 * 
	 * @param policy
	 *            ContrastPolicy to write.
	 * @param file
	 *            File to write to.
	 * @throws IOException
	 *             Any errors writing the provided policy to file.
	 */
	@Deprecated
	public static void persist(@SuppressWarnings("hiding") ContrastPolicy policy, File file) throws IOException {
		// If it doesn't exist, create it.
		if (!file.exists()) {
			// The FileOutputStream below truncates an existing file, so earlier content is
			// replaced rather than appended to.
			file.createNewFile();
		}

		// Write out the policy.
		String output = null;
		try {
			output = toXml(policy);
		} catch (Exception e) {
			// The original exception is kept as the cause so the stack trace of the XML failure
			// survives.
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}

		FileOutputStream outputStream = new FileOutputStream(file);
		// getBytes() encodes with the platform default charset.
		outputStream.write(output.getBytes());
		IOUtils.closeQuietly(outputStream);
	}

	@SuppressWarnings("hiding")
	private static String toXml(ContrastPolicy policy) throws ParserConfigurationException, TransformerException {
		Document document = null;

		// Produce a DOM from the provided policy object.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;

		builder = factory.newDocumentBuilder();
		document = builder.newDocument();

		// The root attributes come from the current global config, not from the policy passed in.
		ContrastConfig config = Contrast.currentConfig();

		Element root = document.createElement("policy");
		root.setAttribute("data-path", config.getLocalResultsDir());
		if (config.getGlobalKey() != null) {
			root.setAttribute("key", config.getGlobalKey());
		}
		root.setAttribute("id", config.getVmId());

		// Write out TagList(s).
		Map<String, MethodGroup> tagLists = policy.getTagLists();

		// getTagLists, getUntrustedDataSources and getRules return the collections filled by
		// cache(), so those sections are empty before the first cache(). Propagators are read from
		// the map and sorted by id.
		for (String listName : tagLists.keySet()) {
			MethodGroup methodList = tagLists.get(listName);

			Element tagList = document.createElement("tag-list");
			tagList.setAttribute("id", listName);

			for (MethodPattern methodPattern : methodList.getMethods()) {
				Element method = document.createElement("method");
				method.setAttribute("signature", methodPattern.toString());
				tagList.appendChild(method);
			}

			root.appendChild(tagList);
		}

		// Write out context roots.
		Element contextRoots = document.createElement("contextRoots");
		for (String contextRoot : policy.getContextRoots()) {
			Element root_contextRoot = document.createElement("root");
			root_contextRoot.setTextContent(contextRoot);
			contextRoots.appendChild(root_contextRoot);
		}
		root.appendChild(contextRoots);

		// Write out Source(s).
		List<UntrustedDataSource> sources = policy.getUntrustedDataSources();

		Element sourcesElement = document.createElement("sources");

		for (UntrustedDataSource dynamicSource : sources) {
			Element method = document.createElement("method");
			method.setAttribute("signature", dynamicSource.toString());

			sourcesElement.appendChild(method);
		}
		root.appendChild(sourcesElement);

		// Write out Propagator(s).

		List<Propagator> propagators = policy.getSortedPropagators();

		Element propagatorsElement = document.createElement("propagators");

		for (Propagator propagator : propagators) {
			Element method = document.createElement("method");
			method.setAttribute("signature", propagator.toString());
			method.setAttribute("id", propagator.getId());
			method.setAttribute("type", propagator.getType().toString());
			if (propagator.getCommand() != null) {
				String cmd = formatCommand(propagator.getCommand(), propagator.getCommandArguments());
				method.setAttribute("command", cmd);
			}

			propagatorsElement.appendChild(method);
		}
		root.appendChild(propagatorsElement);

		// Write out Rule(s).
		for (Rule rule : policy.getRules()) {
			Element ruleElement = document.createElement("rule");
			ruleElement.setAttribute("id", rule.getId());

			Element category = document.createElement("category");
			category.setTextContent(rule.getCategory());
			ruleElement.appendChild(category);

			Element name = document.createElement("name");
			name.setTextContent(rule.getName());
			ruleElement.appendChild(name);

			Element level = document.createElement("threat");
			level.setTextContent(rule.getLevel().toString());
			ruleElement.appendChild(level);

			Element pattern = document.createElement("pattern");

			EventPattern eventPattern = rule.getEventPattern();
			// Type, connector and mode values are written in lower case.
			pattern.setAttribute("type", eventPattern.getType().toString().toLowerCase());

			if (eventPattern.getConnector() != null) {
				pattern.setAttribute("connector", eventPattern.getConnector().toString().toLowerCase());
			}

			if (eventPattern.getScope() != null) {
				pattern.setAttribute("scope", eventPattern.getScope().toString());
			}

			Event[] events = eventPattern.getEvents();
			for (int index = 0; index < events.length; index++) {
				Event event = events[index];

				Element eventElement = document.createElement("event");

				if (event.getType() != null) {
					eventElement.setAttribute("type", event.getType().toString().toLowerCase());
				}

				Element method = document.createElement("method");
				method.setAttribute("signature", event.getMethod().toString());
				eventElement.appendChild(method);

				ParameterList plist = event.getParameterList();

				Element params = document.createElement("params");

				if (plist != null) {
					if (plist.getMode() != null) {
						params.setAttribute("mode", plist.getMode().toString().toLowerCase());
					}

					for (Parameter parameter : plist.getParameters()) {
						Element param = document.createElement("param");

						param.setAttribute("index", String.valueOf(parameter.getIndex()));

						Pattern bad = parameter.getBadRegexp();
						if (bad != null) {
							param.setAttribute("bad-value-regex", bad.pattern());
						}

						Pattern good = parameter.getGoodRegexp();
						if (good != null) {
							param.setAttribute("good-value-regex", good.pattern());
						}

						if (parameter.getDisallowedTags() != null && parameter.getDisallowedTags().length > 0) {
							param.setAttribute("disallowed-tags", StringUtil.join(parameter.getDisallowedTags(), "", ""));
						}

						if (parameter.getRequiredTags() != null && parameter.getRequiredTags().length > 0) {
							param.setAttribute("required-tags", StringUtil.join(parameter.getRequiredTags(), "", ""));
						}

						if (parameter.requiresTracking()) {
							param.setAttribute("tracked", "true");
						}

						params.appendChild(param);
					}

					// An event whose parameter list is empty gets no params element.
					if (params.getChildNodes().getLength() > 0) {
						eventElement.appendChild(params);
					}

				}

				if (event.objectRequiresTracking()) {
					Element object = document.createElement("object");
					object.setAttribute("tracked", "true");
					eventElement.appendChild(object);
				}

				pattern.appendChild(eventElement);
				// Appending the same pattern node again moves it rather than copying it, so each
				// rule holds one pattern element. A rule with no events gets none.
				ruleElement.appendChild(pattern);
			}

			root.appendChild(ruleElement);
		}

		document.appendChild(root);

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");

		StreamResult result = new StreamResult(new StringWriter());
		DOMSource source = new DOMSource(document);
		transformer.transform(source, result);

		String output = result.getWriter().toString();
		return output;
	}

	/**
	 * e.g. a command printing as X with args {"P0", "R"} gives "X(P0,R)"; null or empty args give
	 * just "X".
	 */
	private static String formatCommand(Propagator.Command command, String[] args) {
		StringBuilder sb = new StringBuilder();

		sb.append(command.toString());
		if (args != null && args.length > 0) {
			sb.append("(");
			for (int i = 0; i < args.length; i++) {
				sb.append(args[i]);

				if (i != args.length - 1) {
					sb.append(",");
				}
			}

			sb.append(")");
		}

		return sb.toString();
	}

	/**
	 * Enables users to apply specific customizations to an existing policy.
	 * This method primarily acts as a combinator of custom rules and the policy
	 * model.
	 * 
	 * @param rules
	 *            The CustomRules Object to merge into this ContrastPolicy.
	 */
	public void applyCustomizations(CustomRules rules) {
		// Disable rules by removing them from the policy.
		for (String rId : rules.getDisabledRules()) {
			// Disabling removes the rule from rulesById only. The cached rules list and the sensor
			// index keep it until cache() runs again, and its provider stays in ruleProviders.
			Rule rule = this.rulesById.get(rId);

			if (rule != null) {
				rulesById.remove(rId);
				logger.info("Disabled rule " + rule.getId());
			} else {
				logger.warn("Tried to disable non-existent rule: " + rId);
			}
		}

		// Sanitizers.
		int i = 0;
		// i numbers the sanitizer propagators custom-encoders0, custom-encoders1 and so on. It
		// advances only when setId is reached, so a sanitizer whose toPolicyNode throws uses no
		// number.
		if (!rules.getSanitizers().isEmpty()) {
			MethodGroup group = new MethodGroup();
			group.setName(encoderGroupId);
			group.setTags(encoderTags);
			group.setMethodGroup(new ArrayList<MethodPattern>());
			for (Sanitizer sanitizer : rules.getSanitizers()) {
				logger.debug("Adding sanitizer: " + sanitizer.toString());
				try {
					// Configure the propagator object.
					Propagator p = sanitizer.toPolicyNode();
					p.setCommand(Propagator.Command.ALL);
					p.setType(Propagator.Type.P2R);
					p.setId("custom-encoders" + i++);

					// Add to the pseudo group for this app.
					MethodPattern pattern = new MethodPattern(
							sanitizer.getApi());
					pattern.setInheritable(true);
					pattern.setGroupId(encoderGroupId);

					pattern.setClassName(p.getClassName());
					pattern.setMethodName(p.getMethodName());
					pattern.setParameterTypes(p.getParameterTypes());
					pattern.setTags(encoderTags);

					List<String> targets = new ArrayList<String>();
					// Targets name tainted parameters as P plus the index and the return value as
					// R; e.g. tainted parameters 0 and 2 with a tracked return give {"P0", "P2",
					// "R"}.
					for (int taintedParam : p.getTaintedParameters()) {
						targets.add("P" + taintedParam);
					}
					if (p.isReturnTracked()) {
						targets.add("R");
					}
					pattern.setTargets(targets.toArray(ObjectShare.EMPTY_STRING_ARRAY));
					pattern.setPolicy(this);

					group.getMethods().add(pattern);
					// The propagator is written straight into the map, without the duplicate
					// warning of addPropagator, so an existing propagator with the same id is
					// replaced.
					propagatorsById.put(p.getId(), p);

					logger.debug("Added sanitizer!");
				} catch (Exception e) {
					logger.error("Couldn't add Sanitizer", e);
				}
			}
			// This replaces any tag list already registered under this id.
			methodGroupsById.put(encoderGroupId, group);
		}

		// Validators.
		if (!rules.getValidators().isEmpty()) {
			MethodGroup group = new MethodGroup();
			group.setName(validatorGroupId);
			group.setTags(validatorTags);
			group.setMethodGroup(new ArrayList<MethodPattern>());
			for (InputValidator validator : rules.getValidators()) {
				logger.debug("Adding validator: " + validator.toString());

				try {
					// Configure the propagator object.
					Propagator p = validator.toPolicyNode();
					p.setType(Propagator.Type.P2R);

					// Add to the pseudo group for this app.
					MethodPattern pattern = new MethodPattern(
							validator.getApi());
					pattern.setInheritable(true);
					pattern.setGroupId(validatorGroupId);

					pattern.setClassName(p.getClassName());
					pattern.setMethodName(p.getMethodName());
					pattern.setParameterTypes(p.getParameterTypes());
					pattern.setPolicy(this);
					pattern.setDeep(true);

					List<String> targets = new ArrayList<String>();
					for (int taintedParam : p.getTaintedParameters()) {
						targets.add("P" + taintedParam);
					}
					if (p.isReturnTracked()) {
						targets.add("R");
					}

					pattern.setTargets(targets.toArray(ObjectShare.EMPTY_STRING_ARRAY));
					pattern.setTags(validatorTags);
					group.getMethods().add(pattern);

					logger.debug("Added validator!");
				} catch (Exception e) {
					logger.error("Couldn't add InputValidator", e);
				}
			}
			// This replaces any tag list already registered under this id.
			methodGroupsById.put(validatorGroupId, group);
		}
	}

	public Map<String, Set<String>> getAcceptedRegex() {
		return acceptedRegex;
	}

	public void setAcceptedRegex(Map<String, Set<String>> acceptedRegex) {
		this.acceptedRegex = acceptedRegex;
	}

	public void addAcceptedRegex(String path, String... regs) {
		// The given expressions are merged into any set already stored for the path. A call with
		// no expressions still registers an empty set for a new path.
		Set<String> regexes = this.acceptedRegex.get(path);
		if (regexes == null) {
			regexes = new HashSet<String>();
		}

		for (String reg : regs) {
			regexes.add(reg);
		}

		this.acceptedRegex.put(path, regexes);
	}

	public Map<String, Set<String>> getRejectedRegex() {
		return rejectedRegex;
	}

	public void setRejectedRegex(Map<String, Set<String>> rejectedRegex) {
		this.rejectedRegex = rejectedRegex;
	}

	public void addRejectedRegex(String path, String... regs) {
		// This follows the same merge rule as addAcceptedRegex.
		Set<String> regexes = this.rejectedRegex.get(path);
		if (regexes == null) {
			regexes = new HashSet<String>();
		}

		for (String reg : regs) {
			regexes.add(reg);
		}

		this.rejectedRegex.put(path, regexes);
	}

	public List<MethodPatternCopy> getDeadzones() {
	    return deadzones;
	}

	public void addDeadzone(MethodPatternCopy deadzone) {
	    // Like validator scopes, deadzones are appended without a duplicate check.
	    deadzones.add(deadzone);
	}

	/* Tags and group ids for custom policy handling. */
	static final String[] encoderTags = { "custom-encoded" };
	/**
	 * These ids are also keys in methodGroupsById, so applyCustomizations replaces a policy tag
	 * list that uses the same id.
	 */
	static final String encoderGroupId = "custom-encoders";

	static final String[] validatorTags = { "limited-chars" };
	static final String validatorGroupId = "custom-validators";

	/**
	 * String representing the identifier of the default policy.
	 */
	public static final String DEFAULT_POLICY_KEY = "$default.policy$";
	/**
	 * Shared by every policy for sensor lookups that miss, so it must stay empty.
	 */
	private static final Set<PolicyNode> emptyPolicyNodes = new HashSet<PolicyNode>();

	private static final Logger logger = Logger.getLogger(ContrastPolicy.class);
}
