package com.telrenix.contrast.runtime;

import com.telrenix.contrast.org.apache.commons.lang.ObjectUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.apps.Language;
import com.telrenix.contrast.runtime.agent.apps.locator.ApplicationLocator;
import com.telrenix.contrast.runtime.agent.apps.locator.ClassloaderApplicationLocator;
import com.telrenix.contrast.runtime.agent.apps.locator.InstanceApplicationLocator;
import com.telrenix.contrast.runtime.agent.plugins.security.WrappedContrastMethod;
import com.telrenix.contrast.runtime.model.ContrastMethod;
import com.telrenix.contrast.runtime.policy.ContrastPolicy;
import com.telrenix.contrast.runtime.policy.MethodPattern;
import com.telrenix.contrast.runtime.policy.PolicyNode;
import com.telrenix.contrast.runtime.policy.Propagator;
import com.telrenix.contrast.runtime.policy.rules.Event;
import com.telrenix.contrast.runtime.policy.rules.Rule;
import com.telrenix.contrast.runtime.policy.rules.providers.RuleProvider;
import com.telrenix.contrast.runtime.policy.sources.UntrustedDataSource;
import com.telrenix.contrast.runtime.util.PerfUtil;
import com.telrenix.contrast.runtime.util.SslConfigChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This is the root object for managing applications.
 * <pre>
 * It has several functions:
 * 1. allowed for lookup of the current application via current().
 *
 * 2. map applications (as defined by either class loader or path) to the appropriate application objects.
 *
 * 3. provide convenience functions for getting policy objects across all applications.
 * </pre>
 */
@DontObfuscate
public class ApplicationManager {

    /**
     * This is the only public way to access the single ApplicationManager instance.
     */
    public static ApplicationManager get() { 
    	return instance;
    }
    
    /**
     * This is the only way to obtain the Application associated with the currently-executing request.
     *
     * @return can return null if we don't know what application we're currently running under.
     */
    public Application current() {
    	// first check if there is a current application set on the current thread's thread local variable
        Application application = threadApplication.get();
        // An application bound to this thread through current(Application) takes precedence over
        // every locator.
        if (application != null) {
            return application;
        }

        // then go through each of the application finders and ask it to locate the current application
        for (int index = 0; index < applicationFinders.size(); index++) {
        	ApplicationLocator locator = applicationFinders.get(index);
            // Locators are asked in the order the constructor added them. The first non-null
            // answer wins, so later locators act only as fallbacks.
            application = locator.findApplication(applications);
            if (application != null) {
                return application;
            }
        }
        // else we couldn't find an application for this thread
        return null;
    }

    /**
     * Sets the current application for this thread.
     *
     * @param application
     */
    public void current(Application application) {
        // Passing null clears the binding, so current() falls back to the locators for this
        // thread. Other threads never see this value.
        threadApplication.set(application);
    }

    private ThreadLocal<Application> threadApplication = new ThreadLocal<Application>(); 
    /**
     * The lookup methods and registerApplication synchronize on this set before they read it or
     * add to it.
     */
    private Set<Application> applications;
    private List<ApplicationLocator> applicationFinders;

    private ApplicationManager() {
    	applications = new HashSet<Application>(); 
        applicationFinders = new ArrayList<ApplicationLocator>();
        // The order here is the lookup precedence in current(): the instance locator, then the
        // class loader locator, then the default locator.
        applicationFinders.add(new InstanceApplicationLocator());
        applicationFinders.add(new ClassloaderApplicationLocator());
        applicationFinders.add(new com.telrenix.contrast.runtime.agent.apps.locator.DefaultApplicationLocator());
    }
    
    /**
     * Register a new application with the application manager
     * @param path
     * @param language
     */
    public Application createApplication(String path, Language language) {
        return createApplication(null, path, language);
    }

    /**
     * Create an application with the given properties
     * @param name
     * @param path
     * @param language
     */
    public Application createApplication(String name, String path, Language language) {
    	com.telrenix.contrast.runtime.agent.apps.Application application = null;
        // A null language makes this switch throw NullPointerException. Any constant without a
        // case throws IllegalArgumentException.
        switch (language) {
        case ColdFusion:
            application = new com.telrenix.contrast.runtime.agent.apps.coldfusion.ColdFusionApplication();
            break;
        case Play:
            application = new com.telrenix.contrast.runtime.agent.apps.play.PlayApplication();
            break;
        case Java:
        	// A Java application becomes a GrailsApplication whenever a Grails home is detected,
        	// and a WebApp otherwise.
        	if (SslConfigChecker.hasGrailsHome()) {
        		application = new com.telrenix.contrast.runtime.agent.apps.grails.GrailsApplication();
        	}
        	else {
        		application = new com.telrenix.contrast.runtime.agent.apps.webprofile.WebApp();
        	}
        	break;
        default:
        	throw new IllegalArgumentException("Unknown language: " + language);
        }

        application.setDisplayName(name);
        application.setPath(path);
        application.setLanguage(language);
        application.setKey("");
        // Registration happens here, so every create call also makes the application visible to
        // the find methods.
        applications.add(application);

        return application;
    }

    /**
     * Removes an application
     *
     * @param application
     */
    public void removeApplication(Application application) {
        applications.remove(application);
    }

    /**
     * Locate an application given a classloader
     * @param loader
     */
    public Application findByClassLoader(ClassLoader loader) {
        // a null classloader has no application
        if (loader == null) {
            return null;
        }

        synchronized (applications) {
        	// The id is the class name plus the identity hash in hex, for example
        	// "java.net.URLClassLoader@1b6d3586". Loaders therefore match by identity, not by
        	// equals.
        	String id = ObjectUtils.identityToString(loader);
            
            Iterator<Application> iter = applications.iterator();
            while (iter.hasNext()) {
                Application application = iter.next();
                // Calling equals on id means an application with a null classloader id does not
                // throw.
                if (id .equals(application.getClassloaderId())) {
                    return application;
                }
            }
        }

        return null;
    }

    /**
     * Return the application running under a given path
     *
     * @param path
     * @param language 
     * @return can return null if we can't find the application
     */
    public Application findApplicationByPath(String path, Language language) {
        // create if needed
        return findApplicationByPath(path, language, true);
    }

    /**
     * Return the application running under a given path
     *
     * @param path
     * @param createIfNeeded
     * @param language 
     */
    public Application findApplicationByPath(String path, Language language, boolean createIfNeeded) {

        // see if there is a predefined application mapped to the path
        Application application = Contrast.currentConfig().findPredefinedAppByPath(path);
        // A predefined application from the configuration wins over registered ones, and it is
        // returned without taking the lock.
        logger.debug("Found predefined app " + application);
        if (application != null) {
            return application;
        }

        // The start time is read before entering the monitor, so timeSync records how long this
        // thread waited for the lock.
        long begin = System.currentTimeMillis();
        synchronized (applications) {
            PerfUtil.timeSync("ApplicationManager.findApplicationByPath()", begin, System.currentTimeMillis());

            Iterator<Application> iter = applications.iterator();
            while (iter.hasNext()) {
                application = iter.next();
                if (application.getPath() != null && application.getPath().equals(path)) {
                    return application;
                }
            }

            // Creating while still holding the lock keeps two threads that search for the same new
            // path from each registering an application.
            if (createIfNeeded) {
                logger.debug("Creating new application at " + path);
                return createApplication(path, language);
            }
        }

        // couldn't find it
        return null;
    }

    /**
     * Return the application with a given name
     *
     * @param name
     * @param language 
     */
    public Application findApplicationByName(String name, Language language) {

        // see if there is a predefined application mapped to the name
        Application application = Contrast.currentConfig().findPredefinedAppByName(name);
        logger.debug("Found predefined app " + application);
        if (application != null) {
            return application;
        }

        long begin = System.currentTimeMillis();
        synchronized (applications) {
            PerfUtil.timeSync("ApplicationManager.findApplicationByName()", begin, System.currentTimeMillis());

            Iterator<Application> iter = applications.iterator();
            while (iter.hasNext()) {
                application = iter.next();
                // Unlike the path lookup, this method has no create flag. A missing name always
                // yields a new application, and that application has a null path.
                if (application.getDisplayName() != null && application.getDisplayName().equals(name)) {
                    return application;
                }
            }

            logger.debug("Creating new application under name " + name);
            
            return createApplication(name, null, language);
        }
    }

    /**
     * Add an application.
     *
     * @param application
     */
    public void registerApplication(Application application) {
        synchronized (applications) {
            applications.add(application);
        }
    }

    /**
     * Returns the set of applications.
     */
    public Set<Application> getApplications() { 
        // This returns the internal set itself, not a copy. Callers that iterate it should
        // synchronize on it, as the find methods do.
        return applications;
    }

    /**
     * Return the set of wildcard propagators across all applications.
     *
     */
    public Collection<Propagator> getAllWildcardPropagators() {
        // The set is built on the first call from the current policy and then cached. Later policy
        // changes are not picked up by this manager.
        if (wildcardPropagators != null) {
            return wildcardPropagators;
        }

        wildcardPropagators = new HashSet<Propagator>();
        ContrastPolicy policy = Contrast.getPolicy();
        wildcardPropagators.addAll(policy.getWildcardPropagators());

        return wildcardPropagators;
    }

    /**
     * Return the set of patterns that are used by rule scopes across all applications.
     *
     */
    public Collection<Rule> getAllWildcardRuleScopes() {
        // This set is also cached after the first call. The same holds for the events, sources and
        // tag methods below.
        if (wildcardRuleScopes != null) {
            return wildcardRuleScopes;
        }

        wildcardRuleScopes = new HashSet<Rule>();
        ContrastPolicy policy = Contrast.getPolicy();
        wildcardRuleScopes.addAll(policy.getWildcardRuleScopes());

        return wildcardRuleScopes;
    }

    /**
     * Return the set of events that are used by rules across all applications.
     *
     */
    public Collection<Event> getAllWildcardRuleEvent() {
        if (wildcardRuleEvents != null) {
            return wildcardRuleEvents;
        }

        wildcardRuleEvents = new HashSet<Event>();
        ContrastPolicy policy = Contrast.getPolicy();
        wildcardRuleEvents.addAll(policy.getWildcardRuleEvents());

        return wildcardRuleEvents;
    }

    /**
     * Return the set of untrusted data sources across all applications.
     *
     */
    public Collection<UntrustedDataSource> getAllWildcardSources() {
        if (wildcardSources != null) {
            return wildcardSources;
        }

        wildcardSources = new HashSet<UntrustedDataSource>();
        ContrastPolicy policy = Contrast.getPolicy();
        wildcardSources.addAll(policy.getWildcardSources());

        return wildcardSources;
    }
    
    /**
     * Return the set of wildcard tag methods across all applications.
     *
     */
    public Collection<MethodPattern> getAllWilcardTagMethods() {
        if (wildcardTagMethods != null) {
            return wildcardTagMethods;
        }

        wildcardTagMethods = new HashSet<MethodPattern>();
        ContrastPolicy policy = Contrast.getPolicy();
        wildcardTagMethods.addAll(policy.getWildcardTagMethods());

        return wildcardTagMethods;
    }

    /**
     * Return one instance of each rule provider class in the policy.
     */
    public Collection<RuleProvider> getAllRuleProviders() {
        if (ruleProviders != null) {
            return ruleProviders;
        }

        ruleProviders = new HashSet<RuleProvider>();
        ContrastPolicy policy = Contrast.getPolicy();
        // One instance is created per class listed in the policy, through that class's no-argument
        // constructor.
        for (Class<?> clazz : policy.getRuleProviders()) {
            try {
                Object obj = clazz.newInstance();
                ((Collection) ruleProviders).add(obj);
            }
            catch (Exception e) {
                // A class that cannot be instantiated is logged and skipped, so the result may
                // hold fewer providers than the policy lists.
                logger.debug("Error instantiating provider class " + clazz.getName(), e);
            }
        }

        return ruleProviders;
    }

    private Collection<Propagator> wildcardPropagators = null;
    private Collection<Rule> wildcardRuleScopes = null;
    private Collection<Event> wildcardRuleEvents = null;
    private Collection<UntrustedDataSource> wildcardSources = null;
    private Collection<MethodPattern> wildcardTagMethods = null;
    private Collection<RuleProvider> ruleProviders = null;

    /**
     * The instance is created eagerly when the class loads, so get() never returns null.
     */
    private static ApplicationManager instance = new ApplicationManager();

    /**
     * Look up the policy sensors for a method.
     *
     * @param method
     */
    public Collection<PolicyNode> getAllGlobalChanges(ContrastMethod method) {
        // Sensors are keyed by the method's string form. The flag tells the policy whether the
        // method is a WrappedContrastMethod.
        return Contrast.getPolicy().lookupSensors(method.toString(), method instanceof WrappedContrastMethod);
    }
    
    /**
     * The logger is null until initLogger runs. The find methods and getAllRuleProviders log
     * unconditionally, so initLogger must be called first.
     */
    private static Logger logger;
    public static void initLogger() {
    	logger = Logger.getLogger(ApplicationManager.class);
    }
}
