package com.telrenix.contrast.runtime.agent.apps.profiling.library;

import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.objectweb.asm.ClassReader;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.apps.profiling.FrameworkConstants;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.IOUtil;
import com.telrenix.contrast.runtime.util.OperatingSystem;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * Builds a LibraryInfo from a jar: manifest, class count, estimated lines, newest entry time, file
 * time and SHA-1.
 */
public class JarAnalyzer {

	private static final Logger LOG = LoggerFactory.getLogger(JarAnalyzer.class);

	/*
	 * Estimated lines per byte of class file, used when a class has no line numbers.
	 */
	private static final double LINES_PER_BYTE = 0.01375707015111129;

	/**
	 * Returns null only when the jar can't be opened; otherwise every field is set, even if some
	 * entries fail.
	 */
	public static LibraryInfo analyzeJar(String jarFileName, File jarFile) {

		JarFile jar = null;
		try {
			jar = IOUtil.getJarFile(jarFile);
		} catch (IOException e) {
			LOG.error("Problem loading jar file for library analysis", e);
			return null;
		}

		LibraryInfo info = new LibraryInfo();

		info.setFileName(jarFileName);

		Map<String, String> manifest = readManifest(jar);
		info.setManifest(manifest);

		// this is the last modification date of the jar entry in the jar
		// file
		long newest = 0;

		int linesOfCodeEstimate = 0;
		int classCount = 0;

		Enumeration<JarEntry> entries = jar.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			try {

				if (entry.getName().endsWith(FrameworkConstants.CLASS_SUFFIX)) {
					// If ASM throws here, classCount is not incremented for that entry. An
					// IOException instead counts the class with 0 lines.
					linesOfCodeEstimate += countEntryClasses(jar, entry);

					classCount++;

				}

				// Every entry counts toward the newest time, not only class files.
				long time = entry.getTime();
				if (time > newest) {
					newest = time;
				}
			} catch (Exception e) {
				LOG.error("Problem reading class entry {}", entry.getName(), e);
			}

		}

		IOUtils.closeQuietly(jar);

		info.setClassCount(classCount);

		// initialize all the stats
		info.setExternalDate(jarFile.lastModified());
		info.setInternalDate(newest);
		info.setSha1(computeSha1(jarFile));
		info.setLinesOfCode(linesOfCodeEstimate);

		return info;
	}

	public static int countEntryClasses(JarFile jar, ZipEntry entry) {
		int lineCount = 0;
		InputStream stream = null;
		try {
			stream = jar.getInputStream(entry);
			lineCount = countClassLines(IOUtils.toByteArray(stream));

		} catch (IOException e) {
			LOG.error("Problem reading entry for class count", e);
		}

		return lineCount;
	}

	/**
	 * Run ASM on this class and get an estimation of the number of lines.
	 * 
	 * @param buffer
	 *            the class bytes
	 * @return the highest line number, or an estimate from the class size if there is none
	 */
	public static int countClassLines(byte[] buffer) {
		ClassReader cr = new ClassReader(buffer);
		LineCountVisitor visitor = new LineCountVisitor(
				AsmTypes.asmApiVersion());
		cr.accept(visitor, ClassReader.EXPAND_FRAMES);
		int count = visitor.getMaxLine();
		// -1 means no line number entry was seen, for example when the class has no debug info.
		if (count == -1) {
			count = (int) (buffer.length * LINES_PER_BYTE);
		}
		return count;

	}

	public static Map<String, String> readManifest(JarFile jar) {
		// A TreeMap sorts the attributes by name, so the manifest text has a fixed order. Any
		// failure leaves the map empty or partial.
		Map<String, String> manifestMap = new TreeMap<String, String>();
		try {
			Manifest manifest = jar.getManifest();
			if (manifest != null) {
				for (Object key : manifest.getMainAttributes().keySet()) {
					String keyString = key.toString();
					Object value = manifest.getMainAttributes().get(key);
					String valueString = value.toString();
					manifestMap.put(keyString, valueString);
				}
			}
		} catch (Exception e) {
		}
		return manifestMap;
	}

	/**
	 * Hash the file we just found
	 * 
	 * @param jarfile
	 *            the jar to hash
	 * @return the SHA-1 as hex, or "ERROR" on failure
	 */
	public static String computeSha1(File jarfile) {
		DigestInputStream digestInputStream = null;

		// "ERROR" is returned for any failure, including a missing algorithm or an unreadable
		// file.
		String result = "ERROR";
		try {
			MessageDigest digester = MessageDigest.getInstance("SHA1");

			// The URL may not be properly URL encoded
			// this decode could cause a problem in the unlikely event that
			// someone
			// has % signs in a filename. No way to prevent this though.

			FileInputStream fileStream;
			if (OperatingSystem.isWindows()) {
				// On Windows the path is URL-decoded first, for example "a%20b.jar" becomes "a
				// b.jar", and '+' also becomes a space.
				String urlOSCorrectDecode = URLDecoder.decode(jarfile.getPath());
				fileStream = new FileInputStream(urlOSCorrectDecode);
			} else {
				fileStream = new FileInputStream(jarfile);

			}

			byte[] buffer = new byte[8192];
			digestInputStream = new DigestInputStream(fileStream, digester);

			while (digestInputStream.read(buffer) != -1) {
				;
			}

			// 40 hex digits, leading zeros kept
			BigInteger hash = new BigInteger(1, digester.digest());
			result = String.format("%040x", hash);

		} catch (Exception e) {
		} finally {
			IOUtils.closeQuietly(digestInputStream);
		}
		return result;
	}

	public static void main(String[] args) throws Exception {

		Contrast.setConfig(new ContrastConfig());

		// The user name is used as the home folder name in the test path.
		String home = PrivilegedProperties.getSystemProperty("user.name");
		String fs = "/";

		String major = "Users";
		String path = "/" + major + fs + home + fs + "Tools/tomcat6/webapps/WebGoat/WEB-INF/lib/axis-1.2.jar";
		LibraryInfo lib = JarAnalyzer.analyzeJar("axis-1.2.jar", new File(path));
		System.out.println(lib.toString());

	}
}
