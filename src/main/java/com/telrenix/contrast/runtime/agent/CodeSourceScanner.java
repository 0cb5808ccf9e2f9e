/*
 * Reads class files from a directory, a jar or a single class file and records each class's
 * superclass and interfaces in CodeSourceRegistry. The registry creates one scanner per
 * CodeSource, sets the source name, URL and file, and then calls scan. scan dispatches on the file
 * type, and every path ends in scanClassStream, which parses the bytes with ASM's ClassReader and
 * registers the hierarchy. Read failures for a single class or a jar entry are logged and skipped,
 * so the rest of the source is still scanned.
 */
package com.telrenix.contrast.runtime.agent;

import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.objectweb.asm.ClassReader;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.util.ObjectShare;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CodeSourceScanner {
	
	/**
	 * A superclass equal to this name is left out of the registered ancestor list.
	 */
	private static final String OBJECT_CLASS_NAME = "java/lang/Object";
	private CodeSource codeSource;
	private String sourceName;
	private String sourceVersion;
	private String sourcePath;
	private File sourceFile;
	private URL sourceUrl;

	public CodeSourceScanner(CodeSource cs) {
		this.codeSource = cs;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getSourceVersion() {
		return sourceVersion;
	}

	public void setSourceVersion(String sourceVersion) {
		this.sourceVersion = sourceVersion;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public File getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(File sourceFile) {
		this.sourceFile = sourceFile;
	}

	public CodeSource getCodeSource() {
		return codeSource;
	}

	public void setCodeSource(CodeSource codeSource) {
		this.codeSource = codeSource;
	}

	public void setSourceUrl(URL url) {
		this.sourceUrl = url;
	}

	public URL getSourceUrl() {
		return this.sourceUrl;
	}

	@Override
	public String toString() {
		StringBuilder sourceInfo = new StringBuilder();
		sourceInfo.append("CodeSource: ");
		sourceInfo.append(this.getSourceName());
		return sourceInfo.toString();
	}

	/**
	 * Requires sourceFile and sourceName to be set. A file whose name ends in neither .jar nor
	 * .class is ignored without error.
	 */
	public void scan() throws IOException {
		//handle the scan differently if this is a jar or a directory
		if (this.sourceFile.isDirectory()) {
			scanDirectory(this.sourceFile);
		} else if (this.sourceName.endsWith(".jar")) {
			scanJarUrl(this.sourceUrl);
		} else if (this.sourceName.endsWith(".class")) {
			scanClassUrl(this.sourceUrl);
		}
	}

	/**
	 * Recurses into subdirectories. Jars found here are opened from their own URL, because the
	 * sourceFile check in scanJarUrl sees the directory, not the jar.
	 */
	private void scanDirectory(File dir) throws IOException {
		File[] files = dir.listFiles();
		for (File f : files) {
			String fileName = f.getName();
			if (f.isDirectory()) {
				scanDirectory(f);
			} else if (fileName.endsWith(".jar")) {
				scanJarUrl(f.toURL());
			} else if (fileName.endsWith(".class")) {
				scanClassUrl(f.toURL());
			}
		}
	}
	
	private void scanClassUrl(URL url) {
		logger.debug("Scanning class at URL: {}", url.toString());
		// try-with-resources closes the stream even when parsing fails, and the exception is
		// logged per class, so a directory scan goes on.
		try (InputStream bytecodeStream = url.openStream()) {
			scanClassStream(bytecodeStream);
		}catch(Exception e){
			logger.error( "Problem scanning bytecode from {}",
			         url.toExternalForm(), e );
		}
	}

	/**
	 * Scans the bytecode of a class for superclass and implemented interfaces
	 * and registers this mapping in the code source registry.
	 */
	private void scanClassStream(InputStream bytecodeStream) throws IOException {
		// Reads to the end of the stream. Inside a ZipInputStream that is the end of the current
		// entry, so each jar entry yields one class.
		byte[] bytecode = IOUtils.toByteArray(bytecodeStream);
		if (bytecode != null && bytecode.length != 0) {
			ClassReader classReader = new ClassReader(bytecode);
			String className = resolveName(classReader.getClassName());
			String[] intfNames = resolveInterfaces(classReader.getInterfaces());
			String superName = resolveName(classReader.getSuperName());
			List<String> ancestorNames = new ArrayList<String>();
			// Example: Foo extends Object and implements java/lang/Runnable, so Foo is registered
			// with [java/lang/Runnable]; a class extending Bar with no interfaces is registered
			// with [Bar].
			if (superName != null && !superName.equals(OBJECT_CLASS_NAME)) {
				ancestorNames.add(resolveName(superName));
			}
			for (String intf : intfNames) {
				ancestorNames.add(resolveName(intf));
			}
			CodeSourceRegistry.registerHierarchy(className, ancestorNames);
		} else {
			logger.error("Problem scanning code source - empty bytecode");
		}
	}

	/**
	 * Rewrites the array in place and returns the same array; null or empty input comes back
	 * unchanged.
	 */
	private String[] resolveInterfaces(String[] names){
		if(names != null && names.length > 0 ){
			for (int i=0; i < names.length; i++) {
				names[i] = resolveName(names[i]);
			}
		}
		return names;
	}

	/**
	 * Returns the STRING_POOL instance when there is one for the name, otherwise the argument
	 * itself, so the value is equal either way.
	 */
	private String resolveName(String toResolve){
		String resolved = ObjectShare.STRING_POOL.get(toResolve);
			if(resolved != null ){
				return resolved;
			}
		return toResolve;
	}
	/**
	 * Scans a JAR for classes
	 */
	private void scanJarUrl(URL url) {
		InputStream jis = null;
		String sourceURL = url.toString();
		logger.debug("Opening stream for file " + sourceURL);
		try {
			// scanning of startup JAR URLs does not work under Felix
			// so we have to resort on bypassing the FakeURLStreamHandler
			try {
				// When the scanner's own file is a jar, it is read straight from disk rather than
				// through the URL's stream handler.
				if ( sourceFile.exists() && sourceFile.isFile() && sourceFile.getName().endsWith( ".jar" ) ) {
					jis = new ZipInputStream( new FileInputStream( sourceFile ) );
				}
				else {
					jis = new ZipInputStream( url.openStream() );
				}
			}
			catch (IOException e) {
				// Recovers only from an IOException whose message names FakeURLStreamHandler on a
				// file: URL; e.g. file:/opt/lib/app.jar is reopened as /opt/lib/app.jar. Any other
				// failure goes to the outer catch.
				if (isFakeUrlError(e) && sourceURL.startsWith("file:")) {
					sourceURL = sourceURL.substring(5);
					logger
							.debug(
									"Trying to recover from Felix FakeStreamURL handler sabotage. Reading file at {}",
									sourceURL);
					jis = new ZipInputStream(new FileInputStream(sourceURL));
				} else {
					throw e;
				}
			}
			// Every path that reaches this line has assigned a ZipInputStream, which is what makes
			// these casts hold.
			ZipEntry entry = ((ZipInputStream) jis).getNextEntry();
			logger.debug("Scanning jar at {}", sourceURL);
			while (entry != null) {
				String name = entry.getName();
				if (!entry.isDirectory() && name.endsWith(".class") ) {
					logger.debug("Scanning class {} from JAR {}", name, sourceURL);
					try {
						// A failed entry is logged and the loop moves on to the next entry.
						scanClassStream(jis);
					}catch(Exception e){
						logger.error("Problem scanning class {}", name, e);
					}
				}
				entry = ((ZipInputStream) jis).getNextEntry();
			}
		} catch (IOException e) {
			logger.error("Problem scanning JAR " + sourceURL, e);
		} finally {
			// Runs on every path, including when opening failed and jis is still null.
			IOUtils.closeQuietly(jis);
		}
	}
	
	/**
	 * Matches on message text only, so an exception with no message never matches.
	 */
	private boolean isFakeUrlError(IOException e) {
		String msg = e.getMessage();
		if(msg != null && msg.contains("FakeURLStreamHandler")){
			return true;
		}
		return false;
	}

	private static final Logger logger = LoggerFactory.getLogger(CodeSourceScanner.class);

}
