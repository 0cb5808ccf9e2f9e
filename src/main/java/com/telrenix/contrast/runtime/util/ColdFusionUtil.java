package com.telrenix.contrast.runtime.util;

import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.ApplicationManager;
import com.telrenix.contrast.runtime.HttpManager;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.apps.profiling.library.JarAnalyzer;
import com.telrenix.contrast.runtime.agent.apps.profiling.library.LibraryInfo;
import com.telrenix.contrast.runtime.agent.apps.webprofile.WebApp;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.coldfusion.ColdFusionException;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.coldfusion.ColdFusionPageWrapper;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class with static methods to provide a Contrast-Runtime interface to
 * interrogate a ColdFusion/JRun environment.
 */
public class ColdFusionUtil {

	/**
	 * Determines if we are running in ColdFusion/JRun.
	 * 
	 * We look for system properties as well as properties
	 * of current request.
	 * 
	 * @return true if ColdFusion, else false.
	 */
	public static boolean isColdFusion()
	{
		
		// The current request is checked first, and the system properties are used when no
		// ColdFusion request is active.
		return isColdFusionRequest() || isColdFusionConfigured();
		
	}

	public static boolean isColdFusionRequest()
	{
		HttpRequest request = httpManager.currentRequest(false);		
		if (request==null) return false;
		
		Application app = applicationManager.current();
		// Only requests inside a WebApp count as ColdFusion requests.
		if (app==null || !(app instanceof WebApp)) return false;
		
		return request.getProperties().containsKey(COLDFUSION_NAME);
	}
	
	/**
	 * Determines if ColdFusion/JRun is running.
	 * 
	 * <b>NOTE:</b> Requires that both of the following system
	 * properties are set.
	 * 
	 * <ul>
	 * <li>-Dcoldfusion.rootDir=...</li>
	  * <li>-Dcoldfusion.classPath=...</li>
	 * </ul>
	 * 
	 * @return true if both properties are set, else false.
	 */
	public static boolean isColdFusionConfigured()
	{
		return PrivilegedProperties.getSystemProperty(ROOT_DIR_PROPERTY)!= null &&
				PrivilegedProperties.getSystemProperty(CLASS_PATH_PROPERTY)!= null;
	}
	
	/**
	 * Uses coldfusion.filter.FusionContext.getCurrent() to get the
	 * current FusionContext object, loaded through the thread's
	 * context class loader.
	 * 
	 * @return The object with state for the current request.
	 * @throws Exception when state unavailable
	 */
	public static Object getFusionContext()
        throws Exception
	{
		// Loaded reflectively through the context class loader, so this class has no compile-time
		// dependency on ColdFusion. getCurrent is static, hence the null target. A missing class
		// or method surfaces as an Exception.
		return Class.forName("coldfusion.filter.FusionContext", true, Thread.currentThread().getContextClassLoader())
				.getMethod("getCurrent").invoke(null, ObjectShare.EMPTY_OBJ_ARRAY);
	}

	/**
	 * Provides access to the required information for a ColdFusion
	 * context.
	 * 
	 * @return A proxy to access the state we need.
	 * @throws ColdFusionException
	 */
	public static ColdFusionPageWrapper getColdFusionContext()
        throws ColdFusionException
	{
		try {
		    return new ColdFusionPageWrapper(getFusionContext());
		} catch (Exception e) {
			// Every failure, reflective or otherwise, reaches callers as ColdFusionException.
			throw new ColdFusionException(e);
		}
	}

	/**
	 * Reads a CFM source snippet around the given line and populates a
	 * ConnectionInfo with location, description, and name.
	 * 
	 * Location is up to 5 source lines before the given line.
	 * Name is the given line with the CF tag highlighted in red; it can span multiple lines.
	 * Description is the source lines following the tag.
	 * 
	 * @param path the source file path
	 * @param lineNum the line number of the agent frame
	 * @return a ConnectionInfo with source CFM snippet for a stack frame element
	 */
	public static ConnectionInfo getSourceSnippet(String path, int lineNum) {
		final ConnectionInfo info = new ConnectionInfo();
		
		final File file = new File(path);
		// A missing, unreadable or non-regular file, or a frame line of 0 or less, yields a
		// ConnectionInfo with no location, description or name set. getCfmLineNumber returns 0
		// when no CFM frame exists.
		if (!file.exists() || !file.canRead() || !file.isFile() || lineNum <= 0) {
			return info;
		}
		
  		// Clamped so frames on lines 1 to 5 start the location at the first line of the file.
  		int startLine = Math.max(lineNum - SNIPPET_CONTEXT_LINES, 0);
  		int endLine = lineNum + SNIPPET_CONTEXT_LINES;

  		boolean endHit = false;
  		StringBuilder loc = new StringBuilder();
		StringBuilder desc = new StringBuilder();
		StringBuilder name = new StringBuilder();
		
		BufferedReader in = null;
		try {
		    in = new BufferedReader(new FileReader(file));
		    int currLine = 0;
		    String line;
		    while ((line = in.readLine()) != null) {
		    	
		    	// currLine counts from 0 while lineNum counts from 1, so the frame line is index
		    	// lineNum - 1. For lineNum 10, indices 5 to 8 (source lines 6 to 9) go into the
		    	// location.
		    	if (currLine >= startLine && currLine < lineNum - 1) {
		    		loc.append(HtmlEscaper.escape(line)).append(LINE_SEPARATOR);
		    	} else if (currLine == lineNum - 1) {
		    		// endHit means the red highlight in name is still open and later lines belong
		    		// to the name until a closing marker appears.
		    		endHit = true;
		    		String lowerLine = line.toLowerCase();
		    		int cfPos = lowerLine.indexOf(CF_TAG_OPEN);
		    		if (cfPos == -1) {
		    			// we can't find the tag, so highlight the whole line
		    			// and capture 5 lines of context below it
		    			name.append(RED_FONT_OPEN_TAG + HtmlEscaper.escape(line) + FONT_CLOSE_TAG);
		    			endHit = false;
		    			// Same value as the initial endLine, since currLine is lineNum - 1 here.
		    			endLine = currLine + SNIPPET_CONTEXT_LINES + 1;
		    		} else {
		    			// check for matching </cf or />
		    			int closeCfPos = lowerLine.indexOf(CF_TAG_CLOSE);
		    			int closeEmptyPos = lowerLine.indexOf(EMPTY_TAG_CLOSE);
		    			// Closing markers are searched on the lowercased line, and their positions
		    			// are applied to the original line.
		    			if (closeCfPos != -1 && closeEmptyPos == -1) {
		    				// got standard block tag
		    				name.append(highlightTag(line, cfPos, closeCfPos, CF_TAG_CLOSE));
		    				endHit = false;
		    			} else if (closeCfPos == -1 && closeEmptyPos != -1) {
		    				// got emtpy tag like "<cftry />"
		    				name.append(highlightTag(line, cfPos, closeEmptyPos, EMPTY_TAG_CLOSE));
		    				endHit = false;
		    			} else if (closeCfPos != -1 && closeEmptyPos != -1) {
		    				// both found, use whichever comes first
		    				if (closeCfPos < closeEmptyPos) {
		    					name.append(highlightTag(line, cfPos, closeCfPos, CF_TAG_CLOSE));
		    					endHit = false;
		    				} else {
		    					name.append(highlightTag(line, cfPos, closeEmptyPos, EMPTY_TAG_CLOSE));
		    					endHit = false;
		    				}
		    			} else {
		    				// no closing tag on this line: query tags keep reading the following
		    				// lines for it, other tags are highlighted to the end of the line
		    				if (StringUtil.containsAny(lowerLine, QUERY_TAG_NAMES)) {
		    					name.append(HtmlEscaper.escape(line.substring(0, cfPos)) +
		    							RED_FONT_OPEN_TAG +	HtmlEscaper.escape(line.substring(cfPos)));
		    					name.append(LINE_SEPARATOR);
		    				} else {
		    					name.append(HtmlEscaper.escape(line.substring(0, cfPos)) +
		    							RED_FONT_OPEN_TAG +	HtmlEscaper.escape(line.substring(cfPos)) + FONT_CLOSE_TAG);
		    					endHit = false;
		    				}
		    			}
		    		}
		    	} else {
		    		if (endHit) {
		    			// keep grabbing the tag name until we find a cfm tag closing.
		    			// "</cf", or "/>"
		    			String lowerLine = line.toLowerCase();
		    			int closeCfPos = lowerLine.indexOf(CF_TAG_CLOSE);
		    			int closeEmptyPos = lowerLine.indexOf(EMPTY_TAG_CLOSE);
		    			if (closeCfPos != -1 && closeEmptyPos == -1) {
		    				name.append(highlightClosingTag(line, closeCfPos));
		    				endHit = false;
		    				// we found the end tag, keep grabbing the second half of the agent frame with a full 5 line context
		    			} else if (closeCfPos == -1 && closeEmptyPos != -1) {
		    				name.append(highlightClosingTag(line, closeEmptyPos));
		    				endHit = false;
		    				// we found the end tag, keep grabbing the second half of the agent frame with a full 5 line context
		    			} else if (closeCfPos != -1 && closeEmptyPos != -1) {
		    				// When both markers appear, the earlier one ends the highlight.
		    				name.append(highlightClosingTag(line, closeCfPos < closeEmptyPos ? closeCfPos : closeEmptyPos));
		    				endHit = false;
		    				// we found the end tag, keep grabbing the second half of the agent frame with a full 5 line context
		    			} else {
		    				// no end tag yet, so the whole line belongs to the name;
		    				// endLine keeps moving until the end tag is found
		    				name.append(HtmlEscaper.escape(line));
		    				name.append(LINE_SEPARATOR);		    				
		    			}
		    			// Moved on every continuation line, so the description context counts from
		    			// the line holding the closing marker rather than the frame line.
		    			endLine = currLine + SNIPPET_CONTEXT_LINES;
		    		} else if (currLine > lineNum && currLine < endLine - 1) {
		    			desc.append(HtmlEscaper.escape(line)).append(LINE_SEPARATOR);
		    		}
		    	}
		    	currLine++;
		    }
		    
		    // Reached only after the whole file is read. On an IOException the returned info has
		    // none of these fields set.
		    info.setLocation(loc.toString());
		    info.setDescription(desc.toString());
		    info.setName(name.toString());
		} catch (IOException e) {
			log.warn("Problem reading file content from " + path, e);
		} finally {
			// Also reached when the FileReader constructor throws, leaving in null.
			IOUtils.closeQuietly(in);
		}		
		return info;		
	}
	
	/**
	 * Text before closePos is escaped inside the already open red font. The highlight ends after
	 * the next '>'. For "  </cfquery> x" the font closes after "</cfquery>" and " x" follows
	 * unhighlighted. Without a '>', the rest of the line is highlighted.
	 */
	private static String highlightClosingTag(String line, int closeCfPos) {
		// found the end tag, e.g. </cfelse, />
		// so we close the red highlight after its closing bracket
		StringBuilder sb = new StringBuilder();
		sb.append(HtmlEscaper.escape(line.substring(0, closeCfPos)));
		int tagClosePos = line.indexOf('>', closeCfPos+1);
		if (tagClosePos != -1) {
			sb.append(HtmlEscaper.escape(line.substring(closeCfPos, tagClosePos+1)));
		} else {
			sb.append(HtmlEscaper.escape(line.substring(closeCfPos)));
		}
		sb.append(FONT_CLOSE_TAG);
		if (tagClosePos != -1) {
			sb.append(HtmlEscaper.escape(line.substring(tagClosePos+1)));
		}
		return sb.toString();
	}
	
	/**
	 * Highlights from the cf tag start through the '>' that follows closePos. For "<cfif
	 * a>b</cfif>", cfPos 0 and closePos 9 give '>' at 15, so the whole line is red. For "<cfset
	 * x=1 />", closePos 11 gives '>' at 12.
	 */
	private static String highlightTag(String line, int cfPos, int closePos, String closeTag) {
		StringBuilder sb = new StringBuilder();
		sb.append(HtmlEscaper.escape(line.substring(0, cfPos)) +
				RED_FONT_OPEN_TAG +	HtmlEscaper.escape(line.substring(cfPos, closePos)));
		// The search starts after closePos, so the '>' found always belongs to or follows the
		// close marker.
		int tagClosePos = line.indexOf('>', closePos+1);
		if (tagClosePos != -1) {
			sb.append(HtmlEscaper.escape(line.substring(closePos, tagClosePos+1)));
		} else {
			sb.append(HtmlEscaper.escape(line.substring(closePos)));
		}
		sb.append(FONT_CLOSE_TAG);
		
		if (closePos > tagClosePos && tagClosePos != -1) {
			sb.append(HtmlEscaper.escape(line.substring(tagClosePos+1)));
		}
		return sb.toString();
	}
	
	/**
	 * Returns the line number of the first stack trace element that refers to 
	 * a CFM or CFC file.  If None are found, it returns 0.
	 * 
	 * @param frames the stack frames to check
	 * @return the line number, or 0.
	 */
	public static int getCfmLineNumber(StackTraceElement[] frames) {
		for (StackTraceElement frame : frames) {
			String frameFileName = frame.getFileName();
			// Frames without a file name, such as native or generated ones, are skipped.
			if (frameFileName == null) {
				continue;
			}
			// Lowercased so ".CFM" and ".CFC" also match.
			String fileName = frameFileName.toLowerCase();
			if (fileName.endsWith(".cfm") || fileName.endsWith(".cfc")) {
				// The first matching frame wins. Its line number may be negative when the frame
				// has none.
				return frame.getLineNumber();
			}
		}
		return 0;
	}
	
	/**
	 * Retrieves a cached list of jar files found in the "lib" folder
	 * of the ColdFusion root.
	 * 
	 * @return the analyzed libraries
	 */
	public static List<LibraryInfo> getColdFusionLibraries() {

		// already cached?
		if (libraryCache != null) {
			// The cache is unsynchronized. Concurrent first calls may each scan the folder, and
			// the last assignment wins.
			return libraryCache;
		}
		final List<LibraryInfo> libs = new ArrayList<LibraryInfo>();
		final String rootPath = PrivilegedProperties.getSystemProperty(ROOT_DIR_PROPERTY);
		// With coldfusion.rootDir unset, rootPath is null and java.io.File resolves "lib" against
		// the working directory.
		final File path = new File(rootPath, "lib");
		if (path.exists() && path.isDirectory() && path.canRead()) {
			for (File file : path.listFiles()) {
				String fnLower = file.getName().toLowerCase();
				if (file.isFile() && fnLower.endsWith(".jar")
						&& !KNOWN_JARS.contains(fnLower)) {
					try {
						LibraryInfo li = null;
						li = JarAnalyzer.analyzeJar(file.getName(), file);
						// analyzeJar may return null
						if (li != null) {
							li.setLocation(file.toURL());
						}
						if (li != null) {
							libs.add(li);
							li.setSha1(JarAnalyzer.computeSha1(file));
						}
					} catch (IOException ioe) {
						// A jar that fails analysis is only logged and left out. It is not
						// retried, because the list is cached below.
						log.error("Couldn't analyze library "
								+ file.getPath()
								+ " - code sources/coverage for this library may be messed up.");
					}
				}
			}
		}
		// Cached even when empty, e.g. when the lib folder is missing, so later calls never
		// rescan.
		libraryCache = libs;
		return libraryCache;
	}

	private static List<LibraryInfo> libraryCache = null;

	static final String RED_FONT_OPEN_TAG = "<font color='red'>";
	static final String FONT_CLOSE_TAG = "</font>";
	
	/**
	 * Lowercase, because lines are lowercased before searching.
	 */
	private static final String CF_TAG_OPEN = "<cf";
	private static final String CF_TAG_CLOSE = "</cf";
	/**
	 * Matches any self-closing tag, not only cf tags.
	 */
	private static final String EMPTY_TAG_CLOSE = "/>";
	
	// cf tag names whose highlighting continues onto following lines until a closing tag
	private static final String [] QUERY_TAG_NAMES = new String [] {"cfquery"};
	
	// jar files skipped when collecting ColdFusion libraries
	private static final List<String> KNOWN_JARS = Arrays.asList(
	 "FCSj.jar",
	 "STComm.jar",
	 "activation.jar",
	 "ant-launcher.jar",
	 "ant.jar",
	 "antlr-2.7.6.jar",
	 "apache-solr-core.jar",
	 "apache-solr-solrj.jar",
	 "asn1.jar",
	 "axis.jar",
	 "backport-util-concurrent.jar",
	 "bcel-5.1-jnbridge.jar",
	 "bcel.jar",
	 "bcmail-jdk14-139.jar",
	 "bcprov-jdk14-139.jar",
	 "cdo.jar",
	 "cdohost.jar",
	 "certj.jar",
	 "cf-acrobat.jar",
	 "cf-assembler.jar",
	 "cf-logging.jar",
	 "cf4was.jar",
	 "cf4was_ae.jar",
	 "cfusion-req.jar",
	 "clibwrapper_jiio.jar",
	 "commons-beanutils-1.8.0.jar",
	 "commons-codec-1.3.jar",
	 "commons-collections-3.2.1.jar",
	 "commons-digester-2.0.jar",
	 "commons-discovery-0.4.jar",
	 "commons-fileupload-1.2.jar",
	 "commons-httpclient-3.1.jar",
	 "commons-lang-2.4.jar",
	 "commons-logging-1.1.1.jar",
	 "commons-logging-api-1.1.1.jar",
	 "commons-net-2.0.jar",
	 "commons-vfs-1.0.jar",
	 "crystal.jar",
	 "derby.jar",
	 "derbyclient.jar",
	 "derbynet.jar",
	 "derbyrun.jar",
	 "derbytools.jar",
	 "dom4j-1.6.1.jar",
	 "ehcache-web.jar",
	 "ehcache.jar",
	 "esapi-2.0_rc10.jar",
	 "flashgateway.jar",
	 "flex-messaging-common.jar",
	 "flex-messaging-core.jar",
	 "flex-messaging-opt.jar",
	 "flex-messaging-proxy.jar",
	 "flex-messaging-remoting.jar",
	 "flex-rds-server.jar",
	 "geronimo-stax-api_1.0_spec-1.0.1.jar",
     "hibernate3.jar",
	 "httpclient.jar",
	 "iText.jar",
	 "iTextAsian.jar",
	 "ib6addonpatch.jar",
	 "ib6core.jar",
	 "ib6http.jar",
	 "ib6swing.jar",
	 "ib6util.jar",
	 "im.jar",
	 "izmado.jar",
	 "jakarta-oro-2.0.6.jar",
	 "jakarta-slide-webdavlib-2.1.jar",
	 "java-xmlbuilder-1.jar",
	 "java2wsdl.jar",
	 "jax-qname.jar",
	 "jaxb-api.jar",
	 "jaxb-impl.jar",
	 "jaxb-libs.jar",
	 "jaxb-xjc.jar",
	 "jaxrpc.jar",
	 "jdom-1.0.jar",
	 "jeb.jar",
	 "jets3t-0.7.3.jar",
	 "jetty-continuation-7.0.0.v20091005.jar",
	 "jetty-http-7.0.0.v20091005.jar",
	 "jetty-io-7.0.0.v20091005.jar",
	 "jetty-security-7.0.0.v20091005.jar",
	 "jetty-server-7.0.0.v20091005.jar",
	 "jetty-servlet-7.0.0.v20091005.jar",
	 "jetty-servlets-7.0.0.v20091005.jar",
	 "jetty-util-7.0.0.v20091005.jar",
	 "jetty-xml-7.0.0.v20091005.jar",
	 "jintegra.jar",
	 "jnbcore.jar",
	 "jpedal.jar",
	 "js.jar",
	 "jsch-0.1.41m.jar",
	 "jsr107cache.jar",
	 "jutf7-0.9.0.jar",
	 "ldap.jar",
	 "ldapbp.jar",
	 "log4j-1.2.15.jar",
	 "lucene-analyzers.jar",
	 "lucene.jar",
	 "lucenedemo.jar",
	 "macromedia_drivers.jar",
	 "mail.jar",
	 "metadata-extractor-2.4.0-beta-1.jar",
	 "mlibwrapper_jai.jar",
	 "mysql-connector-java-commercial-5.1.11-bin.jar",
	 "namespace.jar",
	 "nekohtml.jar",
	 "ooxml-schemas.jar",
	 "pdfencryption.jar",
	 "poi-contrib.jar",
	 "poi-ooxml-schemas.jar",
	 "poi-ooxml.jar",
	 "poi-scratchpad.jar",
	 "poi.jar",
	 "portlet_20.jar",
	 "postgresql-8.3-604.jdbc3.jar",
	 "relaxngDatatype.jar",
	 "ri_generic.jar",
	 "rome-cf.jar",
	 "saaj.jar",
	 "serializer.jar",
	 "slf4j-api-1.5.6.jar",
	 "slf4j-log4j12-1.5.6.jar",
	 "smack.jar",
	 "smpp.jar",
	 "tika-core-0.6.jar",
	 "tika-parsers-0.6.jar",
	 "tt-bytecode.jar",
	 "wc50.jar",
	 "webchartsJava2D.jar",
	 "wsdl2java.jar",
	 "wsdl4j-1.5.1.jar",
	 "wsrp4j-commons-0.5-SNAPSHOT.jar",
	 "wsrp4j-producer.jar",
	 "xalan.jar",
	 "xercesImpl.jar",
	 "xml-apis.jar",
	 "xmlbeans-2.3.0.jar",
	 "xmpcore.jar",
	 "xsdlib.jar"
	 );
	
	// number of context lines captured before and after the tag/agent frame line number
	private static final int SNIPPET_CONTEXT_LINES = 5;
	
	/**
	 * Joins the collected snippet lines.
	 */
	private static final String LINE_SEPARATOR = PrivilegedProperties.getSystemProperty("line.separator");

	/** Property name of ColdFusion root. */
	private static final String ROOT_DIR_PROPERTY = "coldfusion.rootDir";
	/** Property name of ColdFusion class path. */
	private static final String CLASS_PATH_PROPERTY = "coldfusion.classPath";

	public static final String COLDFUSION_NAME = "coldfusion";
	
	/** Access to {@link HttpManager#currentRequest(boolean)} */
	private static final HttpManager httpManager = HttpManager.get();

	/** Access to {@link ApplicationManager#current()} */
	private static final ApplicationManager applicationManager = ApplicationManager.get();
	
	/** Our logger */
	private static final Logger log = Logger
			.getLogger(ColdFusionUtil.class);
}
