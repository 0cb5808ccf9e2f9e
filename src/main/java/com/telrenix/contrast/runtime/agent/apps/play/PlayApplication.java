/*
 * Represents a Play web application to the agent and drives its one-time profiling. profile()
 * reads conf/application.conf and passes its text to each rule provider's analyzer that supports
 * PlayApplication. It then runs PlayProfiler over the app directory, marks the app profiled and
 * replays the class loads queued in pendingClassLoads, in order. The current request and response
 * are found at call time by reflection on play.mvc.Http$Context through the thread's context class
 * loader. Resources are read directly from files under resolvedPath.
 */
package com.telrenix.contrast.runtime.agent.apps.play;

import com.telrenix.contrast.org.apache.commons.io.IOUtils;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.CodeSourceScanner;
import com.telrenix.contrast.runtime.agent.apps.ProfilingException;
import com.telrenix.contrast.runtime.agent.apps.profiling.PendingClassLoad;
import com.telrenix.contrast.runtime.agent.apps.profiling.ProfiledApplication;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.play.PlayHttpRequest;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.play.PlayHttpResponse;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.HttpResponse;
import com.telrenix.contrast.runtime.policy.rules.providers.ApplicationAnalyzer;
import com.telrenix.contrast.runtime.policy.rules.providers.RuleProvider;
import com.telrenix.contrast.runtime.util.ObjectShare;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

public class PlayApplication extends ProfiledApplication {

	@Override
	protected boolean matchClassUrl(String fullyQualifiedName, URL location) {
		// Always answers false, so no class is ever matched to this application by its URL.
		return false;
	}

	@Override
	public void handleAgentContext(CodeSourceScanner codeSourceScanner) {
	}

	@Override
	public void profile() {
		// The path is <resolvedPath>/conf/application.conf. When that file is absent the rule
		// providers are not fired, but profiling still goes ahead.
		File appPropFile = new File(resolvedPath, "conf" + File.separatorChar + "application.conf");
		if (appPropFile.exists()) {
			try (FileReader appPropReader = new FileReader(appPropFile)) {
				// The whole config is read into one string. Any exception, whether from reading or
				// from the providers, is logged and does not stop profiling.
				fireRuleProviders2(IOUtils.toString(appPropReader));
			} catch (Exception e) {
				logger.error("Problem firing rule providers to {}", displayName, e);
			}
		}
		try {
			// A ProfilingException is only logged, so the app is still marked profiled and the
			// queued loads are still replayed.
			PlayProfiler playProfiler = new PlayProfiler(this);
			playProfiler.profile(this);
		} catch (ProfilingException e) {
			logger.error("Problem profiling app", e);
		}
		// By this point the profiler has already stored libraries and line counts on the app. Each
		// queued load is then handed to onNewClassLoad as though it had just been detected.
		markProfiled();
		// now fire the pending class loads as if they were just detected
		for (PendingClassLoad pendingLoad : pendingClassLoads) {
			onNewClassLoad(pendingLoad.getClassName(), pendingLoad.getClassLoader(), pendingLoad.getProtectionDomain());
		}
		markDirty();
	}

	/**
	 * Each rule provider class from the policy is created with its no-arg constructor. A class
	 * that throws is logged and skipped, and the others are still used.
	 */
	private void fireRuleProviders2(String appPropContents) {
		Collection<RuleProvider> ruleProviders = new ArrayList<RuleProvider>();

		for (Class<? extends RuleProvider> ruleProviderClass : Contrast.getPolicy().getRuleProviders()) {
			try {
				ruleProviders.add(ruleProviderClass.newInstance());
			} catch (Throwable e) {
				logger.error("Failed to load rule provider {}", ruleProviderClass.getName(), e);
			}
		}

		for (RuleProvider ruleProvider : ruleProviders) {

			ApplicationAnalyzer appAnalyzer = ruleProvider.getApplicationAnalyzer();
			if (appAnalyzer != null) {
				logger.debug("Handing analysis of web app to {}", appAnalyzer.getClass().getName());
				try {
					// Each analyzer call is wrapped on its own, so a Throwable from one analyzer
					// does not keep the others from receiving the config text.
					if (appAnalyzer.supports(PlayApplication.class)) {
						appAnalyzer.onApplicationResolution(this, appPropContents);
					}
				} catch (Throwable e) {
					logger.error("Problem during fireRuleProviders() for {}", ruleProvider.getClass().getName(), e);
				}
			}
		}
	}

	@Override
	public void onRequestEnd() {
	}

	@Override
	public HttpRequest findRequest() {
		PlayHttpRequest request = null;
		try {

			// If Play is not visible to the context class loader, or no context is current, an
			// exception is raised and caught. For example, current() returning null makes the
			// request() invoke throw a NullPointerException, and the method returns null.
			Class<?> contextClass = Thread.currentThread().getContextClassLoader().loadClass("play.mvc.Http$Context");
			Method currentMethod = contextClass.getMethod("current", ObjectShare.EMPTY_CLASS_ARRAY);
			// current() is static, so it is invoked with a null target.
			Object httpContext = currentMethod.invoke(null, ObjectShare.EMPTY_OBJ_ARRAY);

			Method requestMethod = contextClass.getMethod("request", ObjectShare.EMPTY_CLASS_ARRAY);
			Object requestObject = requestMethod.invoke(httpContext, ObjectShare.EMPTY_OBJ_ARRAY);

			request = new PlayHttpRequest(requestObject);

		} catch (Exception e) {
			logger.debug("Couldn't find request in Play app {}", displayName);
		}

		return request;
	}

	@Override
	public HttpResponse findResponse() {
		PlayHttpResponse response = null;

		try {
			// Follows the same reflective path as findRequest but reads response(). Any failure
			// makes the method return null.
			Class<?> contextClass = Thread.currentThread().getContextClassLoader().loadClass("play.mvc.Http$Context");
			Method currentMethod = contextClass.getMethod("current", ObjectShare.EMPTY_CLASS_ARRAY);
			Object httpContext = currentMethod.invoke(null, ObjectShare.EMPTY_OBJ_ARRAY);

			Method responseMethod = contextClass.getMethod("response", ObjectShare.EMPTY_CLASS_ARRAY);
			Object responseObject = responseMethod.invoke(httpContext, ObjectShare.EMPTY_OBJ_ARRAY);

			response = new PlayHttpResponse(responseObject);

		} catch (Exception e) {
			logger.debug("Couldn't find request in Play app {}", displayName);
		}

		return response;
	}

	@Override
	public InputStream getResourceAsStream(String resourceName) throws IOException {
		// For example, "conf/routes" opens <resolvedPath>/conf/routes. A missing file throws
		// FileNotFoundException to the caller, who must also close the stream.
		return new FileInputStream(resolvedPath + File.separatorChar + resourceName);
	}

	private static final Logger logger = LoggerFactory.getLogger(PlayApplication.class);

}
