/*
 * Decides whether a recorded trace of method calls satisfies a rule's event pattern. matches2
 * picks a strategy from the pattern's connector: every event present, any one event present, or
 * all events in order. Each strategy compares the pattern's method names with the callee names of
 * the trace's CodeEvents, and matches2 then inverts the result for positive patterns. canMatch and
 * isActive return false unconditionally.
 */
package com.telrenix.contrast.runtime.agent.plugins.security.controller;

import com.telrenix.contrast.runtime.model.CodeEvent;
import com.telrenix.contrast.runtime.model.Trace;
import com.telrenix.contrast.runtime.model.UniqueMethod;
import com.telrenix.contrast.runtime.policy.MethodPattern;
import com.telrenix.contrast.runtime.policy.rules.Event;
import com.telrenix.contrast.runtime.policy.rules.EventPattern;
import com.telrenix.contrast.runtime.policy.rules.Rule;

import java.util.List;

public class RuleMatcher {
	
	public static boolean canMatch(Rule rule){
		return false;
	}

	public boolean isActive() {
		return false;
	}
	
	public static boolean matches2(Rule rule, Trace trace) {
		boolean ret = false;
		EventPattern pattern = rule.getEventPattern();
		// There is no default branch, so a connector outside these three leaves ret false before
		// the positive inversion. With an empty event list, All yields true, Choice yields false
		// and Sequence yields true.
		switch (rule.getEventPattern().getConnector()){
		case All:
			ret = matchesAll(pattern,trace); 
			break;
		case Choice:
			ret = matchesAnyChoice(pattern,trace);
			break;
		case Sequence:
			ret = matchesSequence(pattern,trace); 
			break;
		}
		// a positive pattern matches when the events are absent
		if (pattern.getType().equals(EventPattern.Type.Positive)) ret = !ret;
		return ret; 
	}
	
	/**
	 * Matches greedily in order: idx points at the next pattern event, each trace event whose
	 * callee name matches it advances idx, and non-matching calls in between are skipped. For
	 * pattern [a, b] over calls [b, a, c, b], the first b is skipped, a moves idx to 1, c is
	 * skipped and the last b moves it to 2, so the result is true.
	 */
	private static boolean matchesSequence(EventPattern p, Trace t) {
		Event[] events = p.getEvents();
		List<CodeEvent> traceEvents = t.getEvents();
		int idx = 0;
		for (int i = 0; i < traceEvents.size(); i++){
			if (idx >= events.length) break;  //no more events
			Event e = events[idx];
			MethodPattern mp = e.getMethod();
			UniqueMethod um = traceEvents.get(i).getCallee();
			if (mp.getMethodName().matches(um.getName())){
				idx++;
			}
		}
		if (idx == events.length) return true;
		return false;
	}

	private static boolean matchesAnyChoice(EventPattern p, Trace t){
		Event[] events = p.getEvents();
		for (int i = 0; i< events.length; i++){
			if (containsEvent(events[i], t)) return true;
		}
		return false;
	}
	
	private static boolean matchesAll(EventPattern p, Trace t){
		Event[] events = p.getEvents();
		for (int i = 0; i< events.length; i++){
			if (!containsEvent(events[i], t)) return false;
		}	
		return true;
	}
	
	/**
	 * Scans the trace events for one whose callee name matches this event's method pattern; an
	 * empty trace yields false.
	 */
	private static boolean containsEvent(Event e, Trace t){
		for (int i = 0; i < t.getEvents().size(); i++){
			CodeEvent traceEvent = (CodeEvent) t.getEvents().get(i);
			MethodPattern p = e.getMethod();
			UniqueMethod um = traceEvent.getCallee();
			if (p.getMethodName().matches(um.getName())) return true;
		}
		return false;
	}
}
