package com.telrenix.contrast.runtime.agent;

import com.telrenix.contrast.org.objectweb.asm.ClassReader;
import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.ClassWriter;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.cache.CacheEntry;
import com.telrenix.contrast.runtime.agent.cache.CacheStore;
import com.telrenix.contrast.runtime.agent.cache.CacheValue;
import com.telrenix.contrast.runtime.agent.cache.CacheWriteException;
import com.telrenix.contrast.runtime.agent.cache.NullCacheValue;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.agent.plugins.ContrastPlugin;
import com.telrenix.contrast.runtime.agent.plugins.NewClassEventListener;
import com.telrenix.contrast.runtime.agent.plugins.security.ExtensibleClassWriter;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;
import com.telrenix.contrast.runtime.agent.record.AgentRecord;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.crypto.Digest;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.IOUtil;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A ClassFileTransformer that weaves security event instrumentation into
 * loaded classes.
 */
public class ContrastClassFileTransformer implements ClassFileTransformer {
	
	/**
	 * Agent classes and reflection accessors are not instrumented. isSkippedClass lets the test,
	 * hub and teamserver packages through.
	 */
	private static String[] skippedPackagePrefixes = new String[]{"com.telrenix.contrast.", "sun.reflect."};
	private static final String SAVE_BYTECODE_PROPERTY = "contrast.savebytecode";
	
	private CacheStore cache;
	private Set<NewClassEventListener> listeners = new HashSet<NewClassEventListener>();
	/**
	 * May be null, meaning nothing is ignored. Entries are compared against dotted class names.
	 */
	private List<String> ignoredClassNames;
	
	/**
	 * Creates the Class File Transformer used to instrument classes.
	 * @param plugins The collection of plugins configured.
	 */
	public ContrastClassFileTransformer(List<ContrastPlugin> plugins) {
		this(plugins, null);
	}

	/**
	 * Creates the Class File Transformer used to instrument classes.
	 * @param plugins The collection of plugins configured.
	 * @param ignoredClassNames Classes to ignore for this transformer.
	 */
	public ContrastClassFileTransformer(List<ContrastPlugin> plugins, List<String> ignoredClassNames) {
		for (ContrastPlugin plugin : plugins) {
			NewClassEventListener newClassEventListener = plugin.getNewClassEventListener();
			if (newClassEventListener != null) {
				listeners.add(newClassEventListener);
			}
		}
		// Caching stays off until setCache is called.
		this.cache = null;
		this.ignoredClassNames = ignoredClassNames;
	}

	/**
	 * Runs instrumentation with the agent's own privileges. Returning null tells the JVM to keep
	 * the original bytes. A failure inside the privileged action is logged and also yields null.
	 */
	public byte[] transform(final ClassLoader loader, final String name, final Class< ? > c, final ProtectionDomain pd, final byte[] b) throws IllegalClassFormatException {
		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction<byte[]>() {
				@Override
				public byte[] run() throws IllegalClassFormatException {
					return instrumentClass(loader, name, c, pd, b);
				}
			});
		} catch (PrivilegedActionException e) {
			logger.error("Unable to transform " + name + ": " + e.getLocalizedMessage(), e);
		}
		return null;
	}

	/**
	 * Transforms the bytecode of a given class to enable runtime security
	 * instrumentation. Never throws an exception. If any errors are encountered
	 * returns a null. If a non-null value is returned, then it is
	 * assumed that the bytecode was changed.
	 */
	private byte[] instrumentClass(final ClassLoader loader, final String internalClassName, Class< ? > classBeingRedefined, ProtectionDomain pd, byte[] bytecode) throws IllegalClassFormatException {
		
		// The JVM passes slash-separated internal names. The skip list, ignore list and logs use
		// the dotted form, e.g. "java/lang/String" becomes "java.lang.String".
		String className = internalClassName.replace('/', '.');
		try {
			// Event tracking is off for the whole transformation. The finally block turns it back
			// on for every exit path.
			EventController.turnOffContrast();
			if (logger.isDebugEnabled()) {
				logger.debug("TRANSFORMING " + className + "[scope=" + EventController.isEnabled() + ",value=" + EventController.scopeValue() + "]");
			}

			// short-circuit ignorable class
			if (isSkippedClass(className)) {
				return null;
			}

			// scan the code source the class was loaded from
			CodeSource cs = (pd != null) ? pd.getCodeSource() : null;
			// The code source is scanned before the ancestors are collected below, so hierarchy
			// data from the class's own jar or directory is available.
			if (cs != null) {
				CodeSourceRegistry.scanCodeSource(cs);
			}
			
			for( NewClassEventListener listener : listeners ) {
				listener.onNewClass(className, loader, pd);
			}

			// short-circuit blacklisted class
			if (ignoredClassNames != null && ignoredClassNames.contains(className)) {
				if (Contrast.currentConfig().getLogLevel() <= 1) {
					logger.debug("Ignoring blacklisted class " + className);
				}
				return null;
			}

			// let's look for hotpatches now. If we get one back, we have new bytecode,
			// if not...carry on!
			ContrastConfig config = Contrast.currentConfig();
			// A matching hotpatch replaces the class bytes outright and bypasses both the cache
			// and all listeners.
			AgentRecord maybeHotpatch = config.findHotpatch(className, bytecode);
			if (maybeHotpatch != null) {
				logger.debug("Hotpatched " + className + " for CVE " + maybeHotpatch.getChecksum());
				return maybeHotpatch.getPayload();
			}
			
			// fetch already-computed results if they exist in the cache
			String classHash = CacheStore.hash(bytecode);
			// Entries are keyed by a hash of the original bytecode, so identical class bytes reuse
			// an earlier result regardless of loader.
			CacheValue cachedEntry = findCachedResult(className, classHash);

			// reuse the cached bytecode unless the entry is only a placeholder
			if ( cachedEntry != null && !(cachedEntry instanceof NullCacheValue) ) {
				return cachedEntry.getData();
			}

			// okay, now analyze the class and see if anything wants to do anything
			ClassReader cr = new ClassReader(bytecode);
			// Frames and max stack sizes are recomputed after listeners insert code. Frame
			// computation may have to resolve common superclasses, hence the class loader.
			ExtensibleClassWriter cw = new ExtensibleClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES, loader);
			InstrumentationContext ic = new InstrumentationContext();
			ic.setClassName(className);
			ic.setLoader(loader);
			ic.setCodeSource(cs);
			ic.setInternalClassName(internalClassName);
			ic.setBytecode(bytecode);
			ic.setSuperClassName(cr.getSuperName());
			ic.setInterfaces(cr.getInterfaces());
			ic.setFlags(cr.getAccess());
			ic.setAncestors(CodeSourceRegistry.collectAncestors(ic.getInternalClassName(),
					ic.getSuperClassName(), ic.getInterfaces()));
			cw.setFirstOverride(internalClassName);
			cw.setSecondOverride(cr.getSuperName());
			ClassVisitor cv = cw;
			ChangeResult changer = new ChangeResult();
			ic.setChanger(changer);
			
			// Each listener wraps the previous visitor, so the last one wrapped sees events first.
			// HashSet iteration order is unspecified, so the wrapping order is too.
			for (NewClassEventListener listener : listeners) {
				if (listener != null) {
					cv = listener.createClassVisitor(cv, ic);
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug(">>>> Analyzing {} with {}",className, StringUtil.join(changer.getAdapters()));
			}
			
			// JSR/RET subroutines are inlined before listeners see any method, because frames
			// cannot be computed for code that uses them. EXPAND_FRAMES hands visitors
			// uncompressed frames.
			cr.accept(new JsrInliningClassVisitor(AsmTypes.asmApiVersion(), cv), ClassReader.EXPAND_FRAMES);

			if (!changer.didChange()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Nothing to do for {}", className);
				}
				// An unchanged class is cached with null data so later loads skip analysis. An
				// existing placeholder entry is not overwritten.
				if (cachedEntry == null) {
					saveToCache(className, classHash, bytecode, null, changer);
				}
				return null;
			}
		
			// changes were made...
			byte[] bc = cw.toByteArray();
			if (cachedEntry == null) {
				saveToCache(className, classHash, bytecode, bc, changer);
			}
			
			// save the bytecode if configured or requested by system property
			boolean saveBytecode = config.isSaveBytecodeChanges();
			String saveLocation = config.getSaveBytecodeDir();
			// The system property overrides both the configured flag and the configured directory.
			if (System.getProperty(SAVE_BYTECODE_PROPERTY) != null) {
			    saveLocation = System.getProperty(SAVE_BYTECODE_PROPERTY);
			    saveBytecode = true;
			}
			if (saveBytecode) {
					if (Contrast.currentConfig().getLogLevel() <= 1) {
						logger.debug("Saving {} bytes to {}", className, config.getSaveBytecodeDir());
					}
					// Both the original and the changed bytes are passed for writing.
					IOUtil.writeBytesToFile(className, bytecode, bc, saveLocation);
			}					
			// This hash of the changed bytes is only logged.
			String hash = computeHash(bc);
			logger.debug(className + ":" + hash);
			return bc;
		
		} catch (Throwable e) {
			
			logger.error("Problem transforming {}",className, e);
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);
			printWriter.flush();
			logger.error( writer.toString());
			
		} finally {
            EventController.turnOnContrast();
		}
		return null;
	}
	
	/**
	 * Returns null when caching is off or nothing is stored under the hash. A non-placeholder
	 * entry is treated as a CacheEntry.
	 */
	private CacheValue findCachedResult(String className, String classHash) {
		CacheValue cachedEntry = null;
		// check if we have cached results
		if (this.cache != null) {		
			cachedEntry = this.cache.takeEntry(classHash);
			if ( cachedEntry != null && !(cachedEntry instanceof NullCacheValue) ) {
				CacheEntry mycache = (CacheEntry)cachedEntry;
				logger.debug("Loading cache entry for {}", className);
				logger.debug("Analyzed previously with adapters: {}", mycache.getValue());
				// if there isn't data, there wasn't a change in this class, so leave it as is
				if (mycache.isDataPresent()) {
					logger.debug(" > Cached changes: {}", mycache.getLabel());
				}
			}
		}				
		return cachedEntry;
	}
	
	
	/**
	 * classHash is the bytecode hash used as the record key. A null bc means the class was unchanged.
	 * The adapters that ran are always stored; change descriptions are stored only when bc is
	 * present.
	 */
	private void saveToCache(String className, String classHash, byte[] bytecode, byte[] bc, ChangeResult changer) {
		if (this.cache != null) {
			// if changes were made, then bc will not be null. otherwise, it
			// will. create a new cacheentry object to store the data and meta
			// data
			CacheEntry entry = new CacheEntry();
			entry.setData(bc);
			boolean changesMade = (bc != null);
			entry.setDataPresent(changesMade);
			entry.setValue(StringUtil.join(changer.getAdapters()));

			if (changesMade) {
				// so we made a change. Record that fact in the cache file.
				entry.setLabel(StringUtil.join(changer.getChangeDescriptions()));
				entry.setData(bc);
			}

			logger.debug("Saving entry for {} to cache (changed={})", className, changesMade);
			try {
				this.cache.appendRecord(classHash, entry);

			} catch (CacheWriteException e) {
				logger.error("Couldn't save cache entry", e);
			}
		}	
	}
	
	public void setCache(CacheStore cache) {
		this.cache = cache;
	}
	
	/**
	 * Array class names start with "[" and are always skipped.
	 */
	public boolean isSkippedClass(String className) {
		if ( className.startsWith("[")) {
			return true;
		}
		for (String prefix : skippedPackagePrefixes) {
			if (className.startsWith(prefix)
					&& !className.startsWith("com.telrenix.contrast.runtime.test.")
					&& !className.startsWith("com.telrenix.contrast.hub.")
					&& !className.startsWith("com.telrenix.contrast.teamserver.")) {

				return true;
			}
		}
		return false;
	}


	static String computeHash(byte[] bc) {
		Digest digester = new Digest();
		digester.update(bc);
		return digester.getHash();
	}
	
	private static final Logger logger = LoggerFactory.getLogger(ContrastClassFileTransformer.class);

}
