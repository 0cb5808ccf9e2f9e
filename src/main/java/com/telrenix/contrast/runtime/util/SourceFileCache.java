/*
 * Maps each stack frame's class name to a file in a "work" folder under the settings directory.
 * The first lookup for a class creates an empty file there and stores it in a shared map, and
 * later lookups reuse it. getSource then passes that file and the element to readSource.
 */
package com.telrenix.contrast.runtime.util;

import com.telrenix.contrast.runtime.Contrast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.security.PrivilegedActionException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SourceFileCache {

	/**
	 * Keyed by fully qualified class name and shared by all threads; nothing here removes entries.
	 */
	private static Map<String, File> classFileMap =
			new ConcurrentHashMap<String, File>();

	private static final String WORK_DIR_NAME = "work";

	/*
	 * looks up (or creates) the cached source file for the class of the given
	 * element and reads from it
	 */
	public static String getSource(StackTraceElement element)
			throws IOException, PrivilegedActionException {

		String className = element.getClassName();

		File source = classFileMap.get(className);
		if (source == null) {
			source = createSourceFile(element);
			classFileMap.put(className, source);
		}

		return readSource(source, element);
	}

	private static File createSourceFile(StackTraceElement element)
			throws IOException, PrivilegedActionException {

		String className = element.getClassName();

		File settingsDir = Contrast.getSettingsDir();
		File workingDir = new File(settingsDir, WORK_DIR_NAME);
		// mkdir creates only the last folder, so the settings directory must already exist or an
		// IOException is thrown.
		if (!workingDir.exists()) {
			if (!workingDir.mkdir()) {
				throw new IOException(
						"Couldn't make working directory for decompiled files");
			}
		}
		// Files sit flat in one folder, e.g. com.a.B becomes work/com.a.B.java.
		File source = new File(workingDir, className + ".java");

		className.replace(".", "/");

		// creates an empty file
		FileWriter fw = new FileWriter(source);
		fw.close();

		return source;
	}

	/**
	 * Not implemented; always returns null.
	 */
	private static String readSource(File sourceFile, StackTraceElement element) {

		return null;
	}

	public static void main(String[] args) throws Exception {

		final StringWriter result = new StringWriter();

		System.out.println(result.toString());
	}

}
