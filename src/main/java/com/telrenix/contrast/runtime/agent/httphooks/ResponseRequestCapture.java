/*
 * Captures request and response content for two uses: saving it to files named by IDs sent in
 * request headers, and keeping in-memory copies for scanning. onResponseStart switches capture
 * modes on and resets buffers before content flows. onResponseEnd copies the file buffers into the
 * settings directory. When a body was declared but never read, it rebuilds one from the parsed
 * parameters and feeds it to the request. File names are checked to stay inside their target
 * directory.
 */
package com.telrenix.contrast.runtime.agent.httphooks;

import com.telrenix.contrast.org.apache.commons.io.FileUtils;
import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.model.ByteBuffer;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.HttpResponse;
import com.telrenix.contrast.runtime.util.ObjectShare;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

public class ResponseRequestCapture extends HttpHook {

	private static final String RESPONSE_ID_HEADER = "X-Contrast-SaveResponse-ID";
	private static final String REQUEST_ID_HEADER = "X-Contrast-SaveRequest-ID";

	/**
	 * When we reconstruct a body instead of parsing the actual one, we limit
	 * its size.
	 */
	private static final int MAX_BODY_LENGTH = 8192;

	@Override
	public void onResponseStart(HttpRequest requestHandle, HttpResponse responseHandle) {
		// A non-empty X-Contrast-SaveResponse-ID header turns on file capture of the response;
		// saveResponseToFile reads the same header again to name the saved file.
		String responseSaveId = requestHandle.getHeader(RESPONSE_ID_HEADER);
		if (!StringUtil.isEmpty(responseSaveId)) {
			log.info("Starting to capture response in a file under ID {}", responseSaveId);
			responseHandle.setCapturingInFile(true);
			responseHandle.resetFile();
		} else {
			log.debug("Not saving response to file for {}", requestHandle.getUri());
		}

		if (requestHandle.isScanningResponse()) {
			log.debug("Scanning response in memory for security rules");
			responseHandle.setCapturingInMemory(true);
			responseHandle.getMemoryBuffer().reset();
		}

		// capture the request, too (to a file so that it can be retrieved
		// later)
		// we consider this if-block independent of the response streams stuff
		// above
		String requestSaveId = requestHandle.getHeader(REQUEST_ID_HEADER);
		if (!StringUtil.isEmpty(requestSaveId)) {
			log.info("Starting to capture request in a file under ID {}", requestSaveId);
			requestHandle.setCapturingInFile(true);
			requestHandle.resetFile();
		} else {
			log.debug("Not scanning request for {}", requestHandle.getUri());
		}

		// the request is always captured in memory
		requestHandle.setCapturingInMemory(true);
		// The request is captured in memory unconditionally, and onResponseEnd tests that buffer
		// for emptiness to decide whether to rebuild a body.
		requestHandle.reset();

		if (requestHandle.isScanningResponse()) {
			log.debug("Scanning request in memory");
			responseHandle.setCapturingInMemory(true);
			responseHandle.getMemoryBuffer().reset();
		}
	}

	/**
	 * Does the work of writing the request and response to separate files.
	 */
	@Override
	public void onResponseEnd(HttpRequest requestHandle, HttpResponse responseHandle) {
		// response
		if (responseHandle.isCapturingInFile()) {
			log.debug("Attempting save response to {}", requestHandle.getUri());
			saveResponseToFile(requestHandle, responseHandle);
		} else {
			log.debug("Skipping save response step");
		}

		// request body reconstruction (if applicable)
		int contentLength = requestHandle.getContentLength();
		ByteBuffer memoryBuffer = requestHandle.getMemoryBuffer();

		// prepare the request data
		log.debug("Considering save request step for body of size: {} (parsed parameters={}, body empty = {})",
				contentLength, requestHandle.isParametersResolved(), memoryBuffer.isEmpty());
		// Example: Content-Length 27 with an empty memory buffer triggers reconstruction when
		// parameters were resolved; otherwise no body is recorded at all.
		if (contentLength > 0 && memoryBuffer.isEmpty()) {
			log.debug("The Content-Length was > 0 but no request body was read in.");
			if (requestHandle.isParametersResolved()) {
				log.debug("Reconstructing request body");
				String reconstructedBody = reconstructBody(requestHandle, contentLength);
				byte[] bodyBuffer = reconstructedBody != null ? reconstructedBody.getBytes() : ObjectShare.EMPTY_BYTE_ARRAY;
				// simulate capturing a request body for rule analysis purposes
				requestHandle.enterReadingScope();
				requestHandle.onBytesRead(bodyBuffer.length, bodyBuffer);
				requestHandle.leaveReadingScope();
			} else {
				log.debug("No parameters were read, nor was the input stream read -- no request body available");
			}
		}

		// file request capture
		if (requestHandle.isCapturingInFile()) {
			log.debug("Attempting save request to {}", requestHandle.getUri());
			try {
				// The request file buffer is closed before saveRequestToFile copies it; a close
				// failure is logged and the copy is still attempted.
				requestHandle.closeFileBuffer();
			} catch (IOException e) {
				log.error("Problem closing request file", e);
			}
			saveRequestToFile(requestHandle, responseHandle);
		} else {
			log.debug("Skipping save request step");
		}
	}

	private void saveResponseToFile(HttpRequest requestHandle, HttpResponse responseHandle) {
		String id = requestHandle.getHeader(RESPONSE_ID_HEADER);
		log.info("Saving response under ID {}", id);

		OutputStream os = null;
		try {
			File settingsDir = Contrast.getSettingsDir();
			File dir = new File(settingsDir, "responses");
			dir.mkdirs();

			// The ID comes straight from a request header, so fileInside rejects values such as
			// ../x that leave the responses directory; the IOException is caught below and logged.
			File file = fileInside(dir, id + ".out");
			FileUtils.copyFile(new File(responseHandle.getFileBufferPath()), file);
			log.info("Saved response to {} from {}", file.getPath(), responseHandle.getFileBufferPath());
		} catch (Exception e) {
			log.error("Problem saving response", e);
		} finally {
			IOUtils.closeQuietly(os);
		}
	}

	private void saveRequestToFile(HttpRequest requestHandle, HttpResponse responseHandle) {
		String id = requestHandle.getHeader(REQUEST_ID_HEADER);
		log.info("Saving request under ID {}", id);

		OutputStream os = null;
		try {
			File settingsDir = Contrast.getSettingsDir();
			File dir = new File(settingsDir, "requests");
			dir.mkdirs();

			File file = fileInside(dir, id + ".out");
			String fileBufferPath = requestHandle.getFileBufferPath();
			// A null buffer path means no request file was produced, so nothing is copied.
			if (fileBufferPath != null) {
				FileUtils.copyFile(new File(fileBufferPath), file);
				log.info("Saved request to {} from {}", file.getPath(), fileBufferPath);
			} else {
				log.info("Didn't save request - possibly no request input read");
			}
		} catch (Exception e) {
			log.error("Problem saving request", e);
		} finally {
			IOUtils.closeQuietly(os);
		}
	}

	/**
	 * Resolves a file name within the given directory, refusing names that
	 * would point outside of it.
	 */
	private static File fileInside(File dir, String name) throws IOException {
		File file = new File(dir, name);
		String basePath = dir.getCanonicalPath();
		// Adding the separator keeps a sibling such as responses2 from passing the prefix test for
		// responses.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		// Example: dir settings/responses and name ../x.out canonicalize to settings/x.out, which
		// lacks the settings/responses/ prefix and is rejected.
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("File name resolves outside of " + dir.getPath() + ": " + name);
		}
		return file;
	}

	/**
	 * Reconstructs a URL-encoded HTTP request body from the request
	 * parameters that are not part of the query string.
	 * 
	 * @param size
	 *            the number of characters to preallocate in the string builder,
	 *            also used as the length limit.
	 */
	String reconstructBody(HttpRequest requestHandle, int size) {
		// The size argument, the Content-Length from onResponseEnd, preallocates the builder and,
		// with MAX_BODY_LENGTH, caps the body through appendLimited.
		StringBuilder body = new StringBuilder(size);
		String queryString = requestHandle.getQueryString();
		Map parameters = requestHandle.getParameters();
		Set<String> keySet = parameters.keySet();
		for (String key : keySet) {
			// don't do this step if we think the query string has this
			// parameter
			if (queryString != null && queryString.contains(key + "=")) {
				continue;
			}
			// Every value of a multi-valued parameter becomes its own pair, and URLEncoder turns
			// spaces into '+'. With no query string, a=[1,2] and b=[x y] give a=1&a=2&b=x+y, in
			// the map's key order.
			for (String val : (String[]) parameters.get(key)) {
				appendLimited(body, URLEncoder.encode(key), size);
				appendLimited(body, "=", size);
				appendLimited(body, URLEncoder.encode(val), size);
				appendLimited(body, "&", size);
			}
		}
		// The trailing '&' is dropped only when present; a body cut at the limit can end mid-pair
		// instead.
		if (body.length() > 0 && body.charAt(body.length() - 1) == '&') {
			body.deleteCharAt(body.length() - 1);
		}
		return body.toString();
	}

	/**
	 * Adds the text to the buffer but only enough to bring it up to the length
	 * specified (never beyond MAX_BODY_LENGTH).
	 */
	void appendLimited(StringBuilder buf, String text, int maxLength) {
		// Example: maxLength 10 with 8 characters already in the buffer leaves room for 2, so
		// "hello" adds "he". A maxLength of 20000 is first lowered to 8192, and a buffer at or
		// over the limit gets nothing.
		int currentLength = buf.length();
		// the smaller of the two limits...
		maxLength = Math.min(maxLength, MAX_BODY_LENGTH);
		// from the limit, subtract what's already there
		int remaining = maxLength - currentLength;
		int length = Math.min(text.length(), remaining);
		if (length > 0) // skip doing anything (like appending "")
		{
			buf.append(text, 0, length);
		}
	}

	private static final Logger log = LoggerFactory.getLogger(ResponseRequestCapture.class);

}
