/*
 * Holds each thread's current HTTP request and response and drives a fixed, ordered list of hooks
 * through a request's lifecycle. Callers store the request and response for the thread, and
 * onRequestStart and onResponseStart pass them to every hook in list order. onRequestEnd turns the
 * agent off and closes any file capture. If the request asked for response scanning, it decodes
 * the captured body and hands it to each hook's chunk callback. It then calls each hook's end
 * callback and clears this thread's state. When a thread holds no request or response, the current
 * application's is used instead.
 */
package com.telrenix.contrast.runtime;

import com.telrenix.contrast.org.apache.commons.io.FileUtils;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.httphooks.ActivityRecorder;
import com.telrenix.contrast.runtime.agent.httphooks.BrowserAgentInjector;
import com.telrenix.contrast.runtime.agent.httphooks.FindingCache;
import com.telrenix.contrast.runtime.agent.httphooks.HttpHook;
import com.telrenix.contrast.runtime.agent.httphooks.IdentityTagResetter;
import com.telrenix.contrast.runtime.agent.httphooks.RequestStartHandler;
import com.telrenix.contrast.runtime.agent.httphooks.ResponseChunkHandler;
import com.telrenix.contrast.runtime.agent.httphooks.ResponseEndHandler;
import com.telrenix.contrast.runtime.agent.httphooks.ResponseRequestCapture;
import com.telrenix.contrast.runtime.agent.httphooks.StaticResourceFilter;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.HttpResponse;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;
import com.telrenix.contrast.runtime.util.ObjectShare;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the current HTTP request and response for each thread.
 * 
 */
@DontObfuscate
public class HttpManager {
  // hooks notified of request and response lifecycle events
  private List<HttpHook> responseWatchers;
  private FindingCache responseFindingCache;

  /**
   * Supplies the fallback request and response when this thread holds none; its current
   * application is reset to null when each request ends.
   */
  private static final ApplicationManager applicationManager = ApplicationManager.get();

  private static HttpManager instance;

  /**
   * Read once when the class loads: any value of contrast.perf, even an empty one, adds the static
   * resource filter hook and per-request metrics.
   */
  private static final boolean perfEnabled = PrivilegedProperties.getSystemProperty("contrast.perf") != null;
  private static final Logger log = LoggerFactory.getLogger(HttpManager.class);

  public static HttpManager get() {
    if (instance == null) {
      instance = new HttpManager();
    }
    return instance;

  }

  /**
   * Hook order matters because every loop below walks this list by index. The identity tag
   * resetter always runs first, and the response end handler runs last, or the static resource
   * filter when perf is on.
   */
  private HttpManager() {
    this.responseFindingCache = new FindingCache();

    this.responseWatchers = new ArrayList<HttpHook>();
    this.responseWatchers.add(new IdentityTagResetter());
    this.responseWatchers.add(new RequestStartHandler());
    this.responseWatchers.add(new ActivityRecorder());
    this.responseWatchers.add(new ResponseRequestCapture());
    this.responseWatchers.add(new BrowserAgentInjector());
    this.responseWatchers.add(new ResponseChunkHandler());
    this.responseWatchers.add(new ResponseEndHandler());
    if (perfEnabled) {
      this.responseWatchers.add(new StaticResourceFilter());
    }
  }

  /**
   * Holds the current HTTP request for this thread
   */
  private ThreadLocal<HttpRequest> requestHolder = new ThreadLocal<HttpRequest>() {
    protected HttpRequest defaultRequest() {
      return null;
    }

    @Override
    protected HttpRequest initialValue() {
      return defaultRequest();
    }
  };

  /**
   * Stores the request for the calling thread only; with perf enabled it also marks the start of
   * the request for the metrics.
   */
  public void currentRequest(HttpRequest request) {
    requestHolder.set(request);
    if(perfEnabled) {
      PerfMetrics.startRequest();
    }
  }
  
  /**
   * Holds the current HTTP response for this thread
   */
  private ThreadLocal<HttpResponse> responseHolder = new ThreadLocal<HttpResponse>() {
    protected HttpResponse defaultResponse() {
      return null;
    }

    @Override
    protected HttpResponse initialValue() {
      return defaultResponse();
    }
  };

  public void currentResponse(HttpResponse response) {
    responseHolder.set(response);
  }

  /**
   * Returns the current response, falling back to the current application's response.
   *
   * @return
   */
  public HttpResponse currentResponse() {
    // A response found through the current application is cached in this thread's holder, so later
    // calls skip the lookup until onRequestEnd clears it.
    HttpResponse currentResponse = responseHolder.get();
    if (currentResponse == null) {
      Application app = applicationManager.current();
      if (app != null) {
        currentResponse = app.findResponse();
        if (currentResponse != null) {
          currentResponse(currentResponse);
        }
      }
    }
    return currentResponse;
  }

  /**
   * With clone true, a stored request comes back as a copy. A request from the application
   * fallback is returned uncloned and, unlike currentResponse, is not cached. The result is null
   * when neither exists.
   */
  public HttpRequest currentRequest(boolean clone) {
    // make sure we don't modify the request!
    HttpRequest request = requestHolder.get();
    if (request != null && clone) {
      return request.clone();
    }
    if (request == null) {
      Application app = applicationManager.current();
      if (app != null) {
        request = app.findRequest();
      }
    }
    return request;
  }

  public HttpRequest currentRequest() {
    return currentRequest(true);
  }

  /**
   * Passes the start of a request to the hooks
   * 
   * @param req
   */
  public void onRequestStart(HttpRequest req) {
    // Hooks are called in registration order; an exception from one hook here stops the rest and
    // reaches the caller.
    for (int i = 0; i < this.responseWatchers.size(); i++) {
      HttpHook hook = this.responseWatchers.get(i);
      hook.onRequestStart(req);
    }
  }

  /**
   * Passes the start of a response to the hooks
   */
  public void onResponseStart(HttpRequest request, HttpResponse response) {
    for (int i = 0; i < this.responseWatchers.size(); i++) {
      HttpHook hook = this.responseWatchers.get(i);
      hook.onResponseStart(request, response);
    }
  }

  /**
   * Ends the current request: closes the response buffer, scans the response,
   * notifies the hooks and clears the thread's request state.
   */
  public void onRequestEnd() {
    // Paired with turnOnContrast on the last line; everything in between, hook callbacks included,
    // runs with the agent turned off.
    EventController.turnOffContrast();
    HttpRequest request = currentRequest(false);
    HttpResponse response = currentResponse();
    log.debug("Request for {} ending", request != null ? request.getUri() : "(null)");
    // clean up file handle first of all
    if (response != null && response.isCapturingInFile()) {
      log.debug("Closing response file");
      try {
        response.closeFileBuffer();
      } catch (IOException e) {
        log.error("Problem closing response file buffer", e);
      }
    }
    if (request != null && request.isScanningResponse()) {
      String uri = request.getUri();
      if (response != null && !response.isEmpty()) {
        log.debug("Scanning response for {}", uri);
        // Stays empty when nothing was captured, so the hooks then receive an empty body string.
        byte[] bytes = ObjectShare.EMPTY_BYTE_ARRAY;
        if (response.isCapturingInMemory()) {
          bytes = response.getMemoryBuffer().toByteArray();
        } else if (response.isCapturingInFile()) {
          bytes = readResponseFile(response.getFileBufferPath());
        } else {
          log.warn("Problem scanning response to {}: nothing captured in memory or file!", uri);
        }
        String body = "";
        try {
          String charsetName = response.getCharacterEncoding();
          // A missing, malformed or unsupported charset name falls back to the JVM default; a
          // response declaring "no-such-charset" is decoded with the default instead of failing.
          if (charsetName == null || !isSupportedCharset(charsetName)) {
            charsetName = Charset.defaultCharset().name();
          }
          body = new String(bytes, charsetName);
          log.debug("Scanning {} response text with length {}/charset {}", uri, body.length(), charsetName);
        } catch (UnsupportedEncodingException e) {
          log.error("Couldn't parse response body because of weird encoding", e);
        }
        {

          // Each hook gets its own try block here, so one failing hook does not keep the others
          // from seeing the body.
          for (int i = 0; i < this.responseWatchers.size(); i++) {
            HttpHook hook = this.responseWatchers.get(i);
            try {
              hook.onResponseChunk(request, response, body);
            } catch (Throwable e) {
              log.warn("Problem ending request watching with {}", hook, e);
            }
          }
        }

      } else {
        log.warn("Response was null or empty for URI {}", uri);
      }
    }
    // End callbacks run for every request, scanned or not, even when the request or response is
    // null.
    for (int i = 0; i < this.responseWatchers.size(); i++) {
      HttpHook hook = this.responseWatchers.get(i);
      try {
        hook.onResponseEnd(request, response);
      } catch (Throwable e) {
        log.warn("Problem ending request watching with {}", hook.toString(), e);
      }
    }

    // Resets this thread so the next request it serves does not pick up this one's request,
    // response or application through the fallbacks above.
    this.requestHolder.set(null);
    this.responseHolder.set(null);
    applicationManager.current(null);

    EventController.turnOnContrast();
  }

  /**
   * @return the responseFindingCache
   */
  public FindingCache getResponseFindingCache() {
    return responseFindingCache;
  }

  /**
   * Returns whether the named charset is supported, treating an illegal name as unsupported.
   */
  private static boolean isSupportedCharset(String charsetName) {
    // Malformed names make Charset.isSupported throw; treating that as unsupported lets the caller
    // use the default charset.
    try {
      return Charset.isSupported(charsetName);
    } catch (IllegalCharsetNameException e) {
      return false;
    }
  }

  /**
   * Reads the captured response file, returning an empty array on failure.
   *
   * @param path
   * @return the file's bytes
   */
  private byte[] readResponseFile(String path) {
    // A read failure is logged and returns the shared empty array, so scanning continues with an
    // empty body.
    byte[] bytes = ObjectShare.EMPTY_BYTE_ARRAY;
    try {
      bytes = FileUtils.readFileToByteArray(new File(path));
    } catch (IOException e) {
      log.error("Problem reading response file", e);
    }
    return bytes;
  }

}
