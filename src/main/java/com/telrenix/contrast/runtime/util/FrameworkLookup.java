/*
 * Turns a Jasper-generated class name into its JSP path, and a line of that class into a JSP line.
 * findFramework works from the name alone. findSourceLocation finds the loaded class, rereads its
 * class file from its loader and pulls the SourceDebugExtension with ASM. It then hands that text
 * to mapLine, falling back to the unchanged line whenever a step fails or finds nothing.
 */
package com.telrenix.contrast.runtime.util;

import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.org.objectweb.asm.ClassReader;
import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.agent.ContrastEngine;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.stubs.FrameworkInfo;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps frames of classes that Jasper (Tomcat, JBoss, GlassFish) compiled from JSPs back to the JSP
 * file and line, using the JSP stratum of the class's SMAP (JSR-45 SourceDebugExtension).
 */
public class FrameworkLookup {

	private static final Logger log = Logger.getLogger(FrameworkLookup.class);

	/** Jasper's package for compiled JSPs and tag files */
	private static final String JSP_PACKAGE = "org.apache.jsp.";

	/** InputStartLine[#LineFileID][,RepeatCount]:OutputStartLine[,OutputLineIncrement] */
	private static final Pattern LINE_INFO = Pattern.compile("(\\d+)(?:#(\\d+))?(?:,(\\d+))?:(\\d+)(?:,(\\d+))?");

	/**
	 * Returns the info of a compiled JSP class, or null for any other class. The template path is
	 * the class name unmangled: "org.apache.jsp.WEB_002dINF.my_005fpage_jsp" gives
	 * "WEB-INF/my_page.jsp".
	 */
	public static FrameworkInfo findFramework(String className) {
		if (!className.startsWith(JSP_PACKAGE)) {
			return null;
		}
		// Drops the package and any "$" suffix, so "org.apache.jsp.index_jsp$Helper" maps the same
		// as "index_jsp".
		String name = className.substring(JSP_PACKAGE.length()).split("\\$")[0];
		StringBuilder path = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c != '_' && c != '.') {
				path.append(c);
			} else if (c == '_' && i + 5 <= name.length() && name.substring(i + 1, i + 5).matches("[0-9a-f]{4}")) {
				// Jasper writes other characters as '_' and 4 hex digits, e.g. "_005f" for '_'.
				path.append((char) Integer.parseInt(name.substring(i + 1, i + 5), 16));
				// Skips the four digits; the loop's own increment moves past the last one.
				i += 4;
			} else {
				// A '.' separates directories and a plain '_' stands for the extension dot, so
				// "my_005fpage_jsp" ends as "my_page.jsp".
				path.append(c == '.' ? '/' : '.');
			}
		}
		return new FrameworkInfo(className, path.toString());
	}

	/**
	 * Maps a line of the generated class to the JSP file and line. When the class's SMAP can't be
	 * read or has no entry for the line, the template path and the line unchanged are returned.
	 */
	public static SourceLocation findSourceLocation(FrameworkInfo info, int lineNumber) {
		try {
			// Each call scans every loaded class and stops at the first with the exact name, so a
			// same-named class in another loader is never read.
			for (Class<?> c : ContrastEngine.instance().getInst().getAllLoadedClasses()) {
				if (c.getName().equals(info.getClassName())) {
					String smap = readSmap(c);
					SourceLocation loc = smap == null ? null : mapLine(smap, lineNumber);
					if (loc != null) {
						return loc;
					}
					break;
				}
			}
		} catch (Throwable t) {
			log.debug("Couldn't read the SMAP of " + info.getClassName(), t);
		}
		return new SourceLocation(info.getTemplateName(), lineNumber);
	}

	/** The SourceDebugExtension of the class file its loader holds, or null. */
	private static String readSmap(Class<?> c) throws Exception {
		InputStream in = c.getClassLoader().getResourceAsStream(c.getName().replace('.', '/') + ".class");
		try {
			final String[] smap = new String[1];
			// visitSource hands over the SourceDebugExtension as its debug argument. The
			// one-element array lets the anonymous visitor pass it out, and SKIP_CODE avoids
			// parsing method bodies.
			new ClassReader(in).accept(new ClassVisitor(AsmTypes.asmApiVersion()) {
				@Override
				public void visitSource(String source, String debug) {
					smap[0] = debug;
				}
			}, ClassReader.SKIP_CODE);
			return smap[0];
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/** Finds the output line in the JSP stratum's LineSection; null if no entry covers it. */
	private static SourceLocation mapLine(String smap, int line) {
		Map<String, String> files = new HashMap<String, String>();
		String section = "";
		boolean jsp = false;
		String fileId = "0";
		String pathOf = null;
		// Accepts CRLF, CR or LF line ends.
		for (String s : smap.split("\r\n|\r|\n")) {
			if (s.startsWith("*")) {
				section = s.trim();
				// An "*S JSP" header turns collection on and any other "*S" turns it off; other
				// section markers keep the current state.
				jsp = section.startsWith("*S ") ? section.substring(3).trim().equals("JSP") : jsp;
			} else if (jsp && section.equals("*F") && pathOf != null) {
				files.put(pathOf, s.trim());
				pathOf = null;
			} else if (jsp && section.equals("*F")) {
				// "id name", or "+ id name" followed by a line holding the file's path
				String[] parts = s.replaceFirst("^\\+", "").trim().split("\\s+", 2);
				files.put(parts[0], parts[1]);
				pathOf = s.startsWith("+") ? parts[0] : null;
			} else if (jsp && section.equals("*L")) {
				Matcher m = LINE_INFO.matcher(s.trim());
				if (!m.matches()) {
					continue;
				}
				// The file id carries over to later entries until one names another.
				fileId = m.group(2) != null ? m.group(2) : fileId;
				int inStart = Integer.parseInt(m.group(1));
				int repeat = m.group(3) == null ? 1 : Integer.parseInt(m.group(3));
				int outStart = Integer.parseInt(m.group(4));
				int step = m.group(5) == null ? 1 : Integer.parseInt(m.group(5));
				if (step == 0 ? line == outStart : line >= outStart && line < outStart + repeat * step) {
					return new SourceLocation(files.get(fileId), inStart + (step == 0 ? 0 : (line - outStart) / step));
				}
			}
		}
		// Null makes findSourceLocation fall back to the template path.
		return null;
	}
}
