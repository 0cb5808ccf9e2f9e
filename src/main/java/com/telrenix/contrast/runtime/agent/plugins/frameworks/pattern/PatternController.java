/*
 * Singleton, reached through get(), that receives callbacks from bytecode injected into
 * Pattern.matcher and the ORO Perl5Matcher.matches. onValidatorEnter and onValidatorExit drive
 * scopeTracker, and both pattern callbacks return at once unless it reports being in scope. Each
 * callback then turns Contrast off, looks up the input's trace, maps the pattern text to a policy
 * category, builds a TagEvent with createEvent and records it with recordEvent. Throwables raised
 * inside the try are logged rather than thrown into the instrumented method.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.pattern;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.ContrastEvent;
import com.telrenix.contrast.runtime.IdentityTagManager;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.Sensor;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventHelper;
import com.telrenix.contrast.runtime.model.InvalidTagRangeException;
import com.telrenix.contrast.runtime.model.TagEvent;
import com.telrenix.contrast.runtime.model.TagRanges;
import com.telrenix.contrast.runtime.model.Trace;
import com.telrenix.contrast.runtime.model.UniqueMethod;
import com.telrenix.contrast.runtime.policy.ContrastPolicy;
import com.telrenix.contrast.runtime.util.BinaryScopeTracker;
import com.telrenix.contrast.runtime.util.ListParser;
import com.telrenix.contrast.runtime.util.ObjectShare;

import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Controller for developer-defined regular expression patterns. It supports
 * java.util.regex and the Jakarta ORO implementation of Perl5's Pattern. When a
 * pattern listed in the policy's accepted or rejected regexes is used within
 * validator scope, a tag event is recorded on the input's trace.
 */
@DontObfuscate
public class PatternController {

	public static PatternController get() {
		return INSTANCE;
	}

	private static PatternController INSTANCE = new PatternController();

	/**
	 * tells the controller whether it is in a call stack whose behavior should
	 * be profiled.
	 */
	private BinaryScopeTracker scopeTracker = new BinaryScopeTracker();

	@Sensor
	public void onValidatorEnter() {
		scopeTracker.enterScope();
	}

	@Sensor
	public void onValidatorExit() {
		scopeTracker.leaveScope();
	}

	/**
	 * Handle pattern matching used in the Java regex implementation.
	 */
	@Sensor
	public void onJavaPatternUsed(Object casted, Pattern pattern,
			Object matcherRet) {
		// casted is the input given to matcher, since MatcherExitAdvice loads argument 0 before
		// this and the Matcher.
		if (casted == null) {
			return;
		}
		// Scope is checked before turnOffContrast, so an out-of-scope call returns without
		// touching the on/off state.
		if (!scopeTracker.inScope()) {
			return;
		}
		try {
			// From here the finally block turns Contrast back on along every path, including the
			// null-trace return and any caught Throwable.
			EventController.turnOffContrast();
			Trace trace = EventController.getTrace(casted);
			if (trace == null) {
				return;
			}
			String patternString = pattern.pattern();
			String tags = findRegexCategory(patternString);
			if (tags != null) {
				// Fixed descriptor of Pattern.matcher(CharSequence). The Pattern is passed to
				// createEvent as the target, so the event's method is named after the Pattern's
				// runtime class.
				String patternUsed =
				    "(Ljava/lang/CharSequence;)Ljava/util/regex/Matcher;";
				TagEvent tagEvent =
				    createEvent(trace, "matcher", patternUsed, pattern,
				                new Object[] { casted }, matcherRet);
				recordEvent(trace, tagEvent, tags, casted);

			}
		} catch (Throwable e) {
			LOG.error("Problem checking if pattern used was good", e);
		} finally {
			EventController.turnOnContrast();
		}
	}

	private void recordEvent(Trace trace, TagEvent tagEvent, String tags,
	                         Object origin) throws InvalidTagRangeException {
		tagEvent.updateTags(trace);
		int originLength = EventHelper.getLength(origin);
		TagRanges ranges = ListParser.parseTagRanges(tags, originLength);
		tagEvent.getTagRanges().addAll(ranges);
		if (IdentityTagManager.isIdentityTaggingEnabled()) {
			// With identity tagging enabled, the identity is keyed on the origin's hashCode and
			// the trace's identity source hash, and the same tags are applied over the origin's
			// full length.
			int identity =
			    identityTags.getIdentity(origin.hashCode(),
			                             trace.getIdentitySourceHash());
			identityTags.applyTags(identity, tags, EventHelper
			    .getLength(origin));
		}
		trace.addEvent(tagEvent);
		// The per-event debug line is built only when the configured log level is 1 or lower.
		if (Contrast.currentConfig().getLogLevel() <= 1) {
			LOG.debug("\tTRACE " + tagEvent);
		}
		Contrast.eventOccurred(new ContrastEvent(tagEvent));
	}

	/**
	 * Finds the policy category of a regex. Looks first in the accepted
	 * regexes and then in the rejected ones.
	 */
	private String findRegexCategory(String pattern) {
		// Matching is exact string equality on the pattern text, and accepted regexes are checked
		// before rejected ones, so a pattern listed in both maps gets its accepted category.
		// Within a map, the first matching category in key iteration order wins. For example,
		// "^[0-9]+$" listed under category c in the accepted map returns c, while "^[0-9]*$"
		// returns null unless it is listed itself.
		ContrastPolicy policy = Contrast.getPolicy();
		// check the whitelist
		Map<String, Set<String>> whiteMap = policy.getAcceptedRegex();
		Set<String> cats = whiteMap.keySet();
		for (String c : cats) {
			Set<String> ss = whiteMap.get(c);
			for (String s : ss) {
				if (s.equals(pattern)) {
					return c;
				}
			}
		}
		// check the blacklist
		Map<String, Set<String>> blackMap = policy.getRejectedRegex();
		cats = blackMap.keySet();
		for (String c : cats) {
			Set<String> ss = blackMap.get(c);
			for (String s : ss) {
				if (s.equals(pattern)) {
					return c;
				}
			}
		}
		// it isn't there
		return null;
	}

	private static IdentityTagManager identityTags =
	    IdentityTagManager.get();

	private TagEvent createEvent(Trace trace, String methodName,
	                             String pattern, Object casted, Object[] params,
	                             Object ret) throws Exception {
		// Depth is one more than EventController's frame depth and replaces the event's own stack
		// depth, while the full current stack is still stored.
		int stackDepth = EventController.getFrameDepth() + 1;
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		UniqueMethod calledMethod =
		    new UniqueMethod(casted.getClass().getName(), methodName, pattern, 0);
		TagEvent tagEvent = new TagEvent(calledMethod, casted, params, ret);
		long timeStamp = System.currentTimeMillis();
		Thread currentThread = Thread.currentThread();

		tagEvent.setTimestamp(timeStamp);
		tagEvent.setThreadDesc(currentThread);
		tagEvent.setStack(stack);
		tagEvent.overrideStackDepth(stackDepth);
		return tagEvent;
	}

	@Sensor
	public void onPerl5PatternUsed(Object o, Object input, Object pattern,
			boolean matchResult) {
		// Both input and pattern are required here, whereas onJavaPatternUsed filters only its
		// input.
		if (input == null || pattern == null) {
			return; // nothing to check without both the input and the pattern
		}
		if (!scopeTracker.inScope()) {
			return;
		}
		try {
			EventController.turnOffContrast();
			Trace trace = EventController.getTrace(input);
			if (trace == null) {
				return;
			}
			// pattern is typed Object, so its text is read by calling its public no-argument
			// getPattern reflectively. A missing method or a failing call is caught below and
			// logged.
			String patternString =
					(String) pattern.getClass()
						.getMethod(GET_PATTERN_METHOD, ObjectShare.EMPTY_CLASS_ARRAY)
						.invoke(pattern, ObjectShare.EMPTY_OBJ_ARRAY);
			String tags = findRegexCategory(patternString);
			if (tags != null) {
				String patternUsed =
				    "(Ljava/lang/String;Lorg/apache/oro/text/regex/Perl5Matcher;)Z";
				TagEvent tagEvent =
				    createEvent(trace, "matches", patternUsed, o, new Object[]{input, pattern},
				                matchResult);
				recordEvent(trace, tagEvent, tags, input);

			}
		} catch (Throwable e) {
			LOG.error("Problem checking if pattern used was good", e);
		} finally {
			EventController.turnOnContrast();
		}
	}

	private static final Logger LOG =
	    Logger.getLogger(PatternController.class);

	private static final String GET_PATTERN_METHOD = "getPattern";
}
