/*
 * Builds a map from each class to its superclass and interfaces out of scanned code sources, and
 * answers which ancestors a class has. scanCodeSource registers one CodeSourceScanner per
 * CodeSource, picks a resolver by URL protocol and runs the scan, which fills classHierarchy
 * through registerHierarchy. collectAncestors then walks that map recursively and adds the fixed
 * entries from knownAncestors. All three maps are static, so every caller shares them.
 */
package com.telrenix.contrast.runtime.agent;

import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.agent.resolvers.FileUrlResolver;
import com.telrenix.contrast.runtime.agent.resolvers.JarUrlResolver;
import com.telrenix.contrast.runtime.agent.resolvers.UrlResolver;
import com.telrenix.contrast.runtime.agent.resolvers.VfsUrlResolver;
import com.telrenix.contrast.runtime.util.StringUtil;
import com.telrenix.contrast.runtime.util.config.PrivilegedEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CodeSourceRegistry {

	/**
	 * Keyed by CodeSource. A scanner is stored before its scan runs, so a later call for the same
	 * source returns it without scanning again, even when its location could not be read.
	 */
	private final static Map<CodeSource, CodeSourceScanner> scannedSources = new ConcurrentHashMap<CodeSource, CodeSourceScanner>();
	/**
	 * Maps an internal class name to its direct superclass (other than java/lang/Object) and its
	 * interfaces, as registered by CodeSourceScanner; a later registration for the same name
	 * replaces the earlier list.
	 */
	private final static Map<String, List<String>> classHierarchy = new ConcurrentHashMap<String, List<String>>();
	
	// cast of known ancestor relationships not (yet) discoverable from 
	// the current CodeSource registry
	private final static Map<String,List<String>> knownAncestors = new HashMap<String,List<String>>();
	
	static {
		// Keys are matched against className only; the listed names are added as given and not
		// expanded through classHierarchy.
		knownAncestors.put("weblogic/servlet/internal/ServletRequestImpl",
				Arrays.asList(new String[] {"javax/servlet/ServletRequest"}));
		knownAncestors.put("weblogic/servlet/jsp/JspBase",
				Arrays.asList(new String[] {"javax/servlet/http/HttpServlet"}));
	}
	
	/**
	 * Names use slash form such as javax/servlet/ServletRequest. Example: if classHierarchy maps B
	 * to [A] and A has no entry, collectAncestors("C", "B", {}) returns {A, B}.
	 */
	public static Set<String> collectAncestors(String className, String superClassName, String[] intfNames) {
		Set<String> ancestors = new HashSet<String>();
		// Collect names of superclass and implemented interfaces in a 
		// recursive manner.
		if (!StringUtil.isEmpty(superClassName)) {
			addAncestors(superClassName, ancestors);
		}
		// intfNames must not be null; an empty array adds nothing.
		for (String intf : intfNames) {
			addAncestors(intf, ancestors);
		}
		
		// Add names of any interfaces mapped in the knownAncestors map
		List<String> knownIntfNames = knownAncestors.get(className);
		if ( knownIntfNames != null ) {
			ancestors.addAll(knownIntfNames);
		}
		return ancestors;
	}

	/**
	 * Walks depth first, adding a name's registered relations before the name itself. A name with
	 * no entry in classHierarchy is added alone, which ends the walk on that branch.
	 */
	private static void addAncestors(String definingDeepThoughtClassName, Set<String> ancestors) {
		List<String> relations = classHierarchy.get(definingDeepThoughtClassName);
		if (relations != null) {
			for (String intfName : relations) {
				addAncestors(intfName,ancestors);
			}
		}
		ancestors.add(definingDeepThoughtClassName);
	}

	/**
	 * Returns null when the location is missing or its protocol is not vfs, jar or file. An
	 * IOException during the scan is logged, and the partly filled scanner is still returned.
	 */
	public static CodeSourceScanner scanCodeSource(CodeSource cs) {
		CodeSourceScanner csd = scannedSources.get(cs);
		if (csd != null) {
			return csd;
		}
		csd = new CodeSourceScanner(cs);
		scannedSources.put(cs, csd);
		URL url = cs.getLocation();
		if (url == null) {
			logger.debug("Couldn't read code null URL for CodeSource: " + cs);
			return null;
		}
	
		String protocol = url.getProtocol();
		UrlResolver resolver = null;
		if ("vfs".equalsIgnoreCase(protocol)) {
			resolver = new VfsUrlResolver();
		} else if ("jar".equalsIgnoreCase(protocol)) {
			resolver = new JarUrlResolver();
		} else if ("file".equalsIgnoreCase(protocol))  {
			resolver = new FileUrlResolver();
		} else {
			logger.debug("Couldn't read non-file protocol: " + protocol + " for " + url.toExternalForm());
			return null;
		}
		
		try {
			File file;
			try {
				// If the resolver rejects the URL with IllegalArgumentException, the raw URL path
				// is used as a file path instead.
				file = resolver.toFile(url);
			} catch(IllegalArgumentException e) {
				logger.debug("Bad URI, attempting to read File by path: " + url.getPath());
				file = new File(url.getPath());
			}
			
			
			// The file name, e.g. app.jar, decides in CodeSourceScanner.scan whether the source is
			// read as a jar or as a single class. Name, URL and file must all be set before scan
			// runs.
			String codeSourceName = file.getName();
			csd.setSourceName(codeSourceName);
			csd.setSourceUrl(url);
			csd.setSourceFile(file);
			
			long startTime = System.currentTimeMillis();
			csd.scan();
			long loadSourceTime = System.currentTimeMillis() - startTime;
			logger.debug("Loading {} took {}ms", csd.toString(), loadSourceTime);
		} catch (IOException e) {
			logger.debug("Can't scan CodeSource at URL: " + url.toString(), e);
		}
		
		return csd;
	}
	
	public static void scanFile(File file) {
		try {
			// Wraps the file in a CodeSource with no certificates, so it goes through the same
			// scan and registration as a source seen during class loading.
			scanCodeSource(new CodeSource(file.toURL(), (Certificate[])null));
		} catch (MalformedURLException e) {
			logger.error("Problem processing custom code source", e);
		}
	}
	
	static void registerHierarchy(String className, List<String> ancestorNames) {
		classHierarchy.put(className, ancestorNames);
	}
	
	public static Collection<CodeSourceScanner> getScannedSources() {
		return scannedSources.values();
	}
	
	public static CodeSourceScanner getScannerForClass(Class<?> cls){
		// Looks up by the class's CodeSource and returns null unless that source went through
		// scanCodeSource.
		CodeSource cs = PrivilegedEnvironment.getProtectionDomain(cls).getCodeSource();
		return scannedSources.get(cs);
	}
	
	public static int countHierarchyEntries() {
		return classHierarchy.size();
	}

	private static final Logger logger = LoggerFactory.getLogger(CodeSourceRegistry.class);
	
}
