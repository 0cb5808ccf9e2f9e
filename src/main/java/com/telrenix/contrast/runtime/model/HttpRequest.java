/*
 * Holds the parsed parts of an incoming HTTP request and captures its body as the application
 * reads it. Instrumented reads wrap themselves in enterReadingScope and leaveReadingScope and
 * report bytes through the onBytesRead sensors. These copy data only at nesting depth 1, into a
 * static memory buffer capped at 4096 bytes and, when file capture is on, into a file buffer.
 * toXML then renders the request line, body, headers and parameters, escaping each value.
 * Subclasses supply clone and identify the object that carries the body.
 */
package com.telrenix.contrast.runtime.model;

import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.Sensor;
import com.telrenix.contrast.runtime.policy.rules.providers.RuleProvider;
import com.telrenix.contrast.runtime.util.HtmlEscaper;
import com.telrenix.contrast.runtime.util.UrlNormalizer;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates the information of interest about a request.
 */
@DontObfuscate
public abstract class HttpRequest extends TrafficCapture {


    protected String protocol;
	protected String version;
	protected String method;
	protected String uri;
	protected String normalizedUri;
	protected String queryString;
	protected int port;
	/**
	 * Each parameter or header name maps to all of its values; getHeader and toXML read these
	 * maps.
	 */
	protected Map<String, String[]>parameters;
	protected Map<String, String[]> headers;
	protected String cookie;
	protected String contextPath;
	protected String serverVersionInfo;
	/**
	 * Set to true by resolvedParameters and never cleared in this class.
	 */
	protected boolean parametersResolved = false;
	/**
	 * A non-empty collection makes isScanningResponse return true.
	 */
	protected Collection<RuleProvider> responseProviders;
	protected boolean analyzing;
	protected HashMap<String, String> properties = new HashMap<String, String>();

	public HttpRequest() {
		super("request");
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	/**
	 * Returns the XML version of the request.
	 */
	public String toXML() {
		String sep = PrivilegedProperties.getSystemProperty("line.separator");
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("<request " +
				"method=\"" + method + "\" " +
				"port=\"" + port + "\" " +
				"protocol=\"" + protocol + "\" " +
				"version=\"" + version + "\" " +
				"uri=\"" + HtmlEscaper.escape(uri) + "\" " + 
				"qs=\"" + (queryString!=null ? HtmlEscaper.escape(queryString) : "") + "\">" + 
				sep
		        );
		
		// A body stored by snapshotBody takes precedence over the in-memory capture, and with
		// neither no body element is written; both are decoded in the platform default charset.
		if (body!=null && body.length > 0) {
			sb.append("<body>");
			sb.append(HtmlEscaper.escape(new String(body)));
			sb.append("</body>");
		} else if (capturingInMemory && !this.memoryBuffer.isEmpty()) {
			sb.append("<body>");
			sb.append(HtmlEscaper.escape(new String(memoryBuffer.toByteArray())));
			sb.append("</body>");
		}
		
		sb.append("<headers>" + sep);
		// Each value of a multi-valued header gets its own h element. headers must be set before
		// this call, while a null parameters map yields an empty parameters element.
		for (String header:headers.keySet()) {
			String[] value = headers.get(header);
			for (String s:value) {
				sb.append("<h name=\"" + HtmlEscaper.escape(header) + "\" " +
						"value=\"" + HtmlEscaper.escape(s) + "\"/>");
			}
		}
		sb.append("</headers>" + sep);

		sb.append("<parameters>" + sep);
		if (parameters != null) {
			for (String param:parameters.keySet()) {
				String[] value = parameters.get(param);
				for (String s:value) {
					sb.append("<p name=\"" + HtmlEscaper.escape(param) + "\" " +
							"value=\"" + HtmlEscaper.escape(s) + "\"/>" + sep);
				}
			}
		}
		sb.append("</parameters>" + sep);
		
		sb.append("</request>" + sep);
		
		return sb.toString();
	}

	/**
	 * A missing header or the text 0 gives 0. Other values are trimmed and parsed, so " 42 " gives
	 * 42, and a non-numeric value is logged and also gives 0.
	 */
	public int getContentLength() {
		String s = getHeader("Content-Length");
		if (s == null || "0".equals(s)) {
			return 0;
		}

		int l = 0;

		try {
			l = Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			LOG.error("Invalid content length header value detected: {}", s, e);
		}

		return l;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
		// The normalized form is recomputed on every setUri, so a value from setNormalizedUri
		// survives only if set after setUri.
		this.normalizedUri = UrlNormalizer.normalizeUrlPath(uri);
	}

	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;		
	}

	public Map<String, String[]>getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String[]> parameters) {
		this.parameters = parameters;
	}
	
	public Map<String, String[]> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String[]> headers) {
		this.headers = headers;
	}

	public String getHeader(String name) {
		if (headers == null) {
			return null;
		}
		
		// Tries the lower-case key first, then the name as given. An entry with an empty array
		// counts as absent, and only the first value is returned.
		String[] value = headers.get(name.toLowerCase());
		
		if (value != null && value.length > 0) {
			return value[0];
		}
		
		value = headers.get(name);
		
		if (value != null && value.length > 0) {
			return value[0];
		}
		return null;
	}
	
	public boolean isParametersResolved() {
		return parametersResolved;
	}

	public void resolvedParameters() {
		parametersResolved = true;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getNormalizedUri() {
		return normalizedUri;
	}

	public void setNormalizedUri(String normalizedUri) {
		this.normalizedUri = normalizedUri;
	}

	@Override
	public abstract HttpRequest clone();

	public void snapshotBody(byte[] body) {
		this.body = body;
	}

    public void reset() {
        // memoryBuffer is a static field, so this resets the buffer object that every instance
        // uses.
        this.memoryBuffer.reset();
    }
    
	public Collection<RuleProvider> getResponseProviders() {
		return responseProviders;
	}

	public void setResponseProviders(Collection<RuleProvider> responseProviders) {
		this.responseProviders = responseProviders;
	}
	
	public void setAnalyzing(boolean analyzing) {
		this.analyzing = analyzing;
	}
	
	public boolean isAnalyzing() {
		return analyzing;
	}
	
	public String getServerVersionInfo() {
	    return serverVersionInfo;
	}

	public void setServerVersionInfo(String serverVersionInfo) {
	    this.serverVersionInfo=serverVersionInfo;
	}

	public Map<String, String> getProperties() {
		return this.properties;
	}

	public void setProperties(HashMap<String, String> properties) {
		this.properties = properties;
	}
	
	public boolean isScanningResponse() {
		return (responseProviders != null && !responseProviders.isEmpty());
	}
	
	/**
	 * Computes whether this input may be AJAX. It does this by looking at the 
	 * X-Requested-By header.
	 */
	public boolean isAjax() {
		
		// Any value, even an empty one, counts as AJAX; only a missing header gives false.
		String header = getHeader("X-Requested-By");
		
		return (header != null);
	}

	@Sensor
	public void onBytesRead(int c) {
		
    	// Only reads at depth 1 are copied, so when an outer read delegates to an inner
    	// instrumented read the bytes are not captured twice; c of -1 marks end of stream.
    	if (readingDepth != 1 || c == -1) {
			// ignore nested reads
			// ignore EOF
			return;
    	}
		
    	if (capturingInMemory) {
			ByteArrayOutputStream stream = memoryBuffer.getStream();
			
			// The memory copy stops once 4096 bytes are held, while the file copy below has no
			// such limit.
			if (stream.size() < MAX_CAPTURE_SIZE) {
				stream.write(c);
			}
    	}
		
		if (capturingInFile) {
			try {
				// A failure to open or write the file is logged and does not reach the reading
				// code.
				FileOutputStream stream = openStream();

				if (stream != null) {
					stream.write(c);
				}
			} catch (Exception e) {
				LOG.error("Problem writing file", e);
			}
		}
	}
	
	@Sensor
	public void onBytesRead(int c, byte[] b) {
		// Delegates with the whole array, offset 0 and length b.length.
		if (readingDepth != 1 || c == -1 || b == null) {
			// ignore nested reads
			// ignore EOF
			return;
    	}
		
		onBytesRead(c, b,0,b.length);
	}

	
	@Sensor
	public void onBytesRead(int c, byte[] b, int off, int len) {
		if (readingDepth != 1 || b == null || off < 0 || len < 0 && c != -1) {
			// ignore nested reads and invalid offsets or lengths
			return;
    	}
		
		try {
			if (capturingInMemory) {
				ByteArrayOutputStream memStream = memoryBuffer.getStream();
				// room is what is left of the 4096-byte cap; with 4000 bytes held and c of 500,
				// min(500, 96) copies 96 bytes.
				int room = MAX_CAPTURE_SIZE - memStream.size();
				if (room > 0) {
					memStream.write(b, off, Math.min(c, room));
				}
			}
			
			if (capturingInFile) {
				FileOutputStream stream = openStream();
	
				if (stream != null) {
					stream.write(b, off, c);
				}
			}
		} catch (IndexOutOfBoundsException e) {
			LOG.error("Response write with bad indices", e);
		} catch (Throwable e) {
			LOG.error("Unknown problem capturing response", e);
		}
	}
	
	// we must return an object so that the same mechanism can be detected
	// later
	public abstract Object getInputMechanism();
	
	public abstract boolean isInputMechanism(Object in);

	@Override
	public File getFile() throws IOException {
		return fileBuffer.getFile();
	}

	/**
	 * Return the memory buffer for this request.
	 */
	@Override
	public ByteBuffer getMemoryBuffer() {
		return memoryBuffer;
	}

    @Override
    public ThreadFileBuffer getFileBuffer() {
        return fileBuffer;
    }

	@Sensor
	public void enterReadingScope() {
		// Each instrumented read must pair this with leaveReadingScope, or later reads sit at the
		// wrong depth and go uncaptured.
		readingDepth++;
	}

	@Sensor
	public void leaveReadingScope() {
		readingDepth--;
	}
	
	private static final ByteBuffer memoryBuffer = new ThreadLocalByteBuffer();

    private static final ThreadFileBuffer fileBuffer = new ThreadFileBuffer("request");

	/**
	 * Set by snapshotBody; when non-empty, toXML uses it in place of the captured buffer.
	 */
	private byte[] body;

	private static final Logger LOG = LoggerFactory.getLogger(HttpRequest.class);

    /** maximum request body capture size in bytes */
    private static final int MAX_CAPTURE_SIZE = 4*1024;

	// reading depth (nesting of read calls)
    private int readingDepth = 0;

	/** Indicates that the reading scope is active. */
	@SuppressWarnings("unused")
	private static final int SCOPE_ACTIVE = 1;
}
