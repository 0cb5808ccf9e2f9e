/*
 * Holds the static sensors that the injected bytecode calls, tracking XXE risk as tags on the
 * trace of each DocumentBuilderFactory. newInstance registers a factory and tags it as expanding
 * entities. setFeature adds or removes that tag and a disallow-doctype tag. newDocumentBuilder
 * carries the factory trace to the builder only while it expands entities and lacks the disallow
 * tag. parse reports a finding when such a builder reads a traced source. The tracking, feature,
 * propagation and parse sensors log every Throwable instead of letting it reach application code.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.xxe;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.runtime.ApplicationManager;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.HttpManager;
import com.telrenix.contrast.runtime.TraceEvent;
import com.telrenix.contrast.runtime.agent.ContrastEngine;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.Sensor;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.plugins.security.Finding;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;
import com.telrenix.contrast.runtime.model.HttpRequest;
import com.telrenix.contrast.runtime.model.InvalidTagRangeException;
import com.telrenix.contrast.runtime.model.MethodEvent;
import com.telrenix.contrast.runtime.model.ModelException;
import com.telrenix.contrast.runtime.model.TagRange;
import com.telrenix.contrast.runtime.model.Trace;
import com.telrenix.contrast.runtime.model.UniqueMethod;
import com.telrenix.contrast.runtime.policy.rules.Rule;
import com.telrenix.contrast.runtime.util.ObjectShare;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;

import org.xml.sax.InputSource;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Static entry points used by the instrumented XXE code
 */
@DontObfuscate
public class XXEController {

	private static final String expandsEntitiesTag      = "expands-entities";

	/**
	 * Tags applied to every newly tracked factory; its one entry is the same name as
	 * expandsEntitiesTag.
	 */
	private static final String[] expandsEntitiesTags = { 
		"expands-entities"
	};

	private static final String disallowDoctypeTag      = "disallow-doctype";

	private static final String providerKey             = "$PROVIDER$";
	/**
	 * Used both as the trigger scope name and as the rule id looked up in reportTriggerFinding.
	 */
	private static final String xxeTriggerScope         = "xxe-dbf";
	
	private static final String disallowDoctypeFeature = "http://apache.org/xml/features/disallow-doctype-decl";

	private static final String externalEntitiesFeature = "http://xml.org/sax/features/external-general-entities";

	private static final HttpManager httpManager        = HttpManager.get();
	private static final Logger logger = Logger.getLogger(XXEController.class);

	@Sensor
	public static void trackDocumentBuilderFactory(Object f) {
		try {
			if (f == null) {
				return;
			}

			// A non-factory argument makes this cast throw ClassCastException, which the catch
			// below logs.
			DocumentBuilderFactory factory = (DocumentBuilderFactory)f;
			Class<?> factoryClass = factory.getClass();

			EventController.trackObject("newInstance", 
					"()L" + Type.getType(factoryClass).getInternalName()+";", 
					9, 
					null, 
					DocumentBuilderFactory.class, 
					ObjectShare.EMPTY_OBJ_ARRAY, 
					ObjectShare.EMPTY_CLASS_ARRAY, 
					factory, 
					factoryClass, 
					providerKey, 
					"R");
			
			logger.debug("Tracking factory " + factory);
			
			// a new factory is treated as expanding entities until setFeature() says otherwise
			addTags(factory, expandsEntitiesTags);
			
		} catch (Throwable t) {
			logger.debug("Problem tracking DocumentBuilderFactory for XXE", t);
		}
	}
	
	private static void addTag(DocumentBuilderFactory factory, String tag) throws InvalidTagRangeException {
		addTags(factory, new String[] { tag });
	}
	
	private static void addTags(DocumentBuilderFactory factory, String [] tags) throws InvalidTagRangeException {

		// A factory with no trace in the map is skipped silently, and later checks then treat it
		// as untracked.
		Trace trace = (Trace)EventController.getMap().get(factory);
		if (trace == null) {
			logger.debug("Couldn't find factory " + factory);
			return;
		}
		
		for (String tag: tags) {
			// A tag already present is not added again, so repeated setFeature(..., true) calls
			// leave a single range.
			if (!trace.hasTag(tag)) {
				// Each tag range spans the factory's whole toString, from 0 to its length, e.g. 0
				// to 40 for a 40-character string.
				TagRange range = new TagRange(0, factory.toString().length());
				range.setTag(tag);
				trace.getTagRanges().add(range);
			}
		}
	}

	@Sensor
	public static void checkBuilderFactoryFeature(DocumentBuilderFactory factory, String feature, boolean value) {
		try {
			logger.debug("DBF = " + factory + ", feature = " + feature + ", value=" + value);
			// Only the external-general-entities and disallow-doctype features change tags; any
			// other name, null included, is ignored. Example: setFeature(disallow-doctype, true)
			// adds the disallow tag, after which newDocumentBuilder no longer propagates.
			if (externalEntitiesFeature.equals(feature)) {
				if (value) {
					addTag(factory, expandsEntitiesTag);
				}
				else {
					removeTag(factory, expandsEntitiesTag);
				}
			}
			else if (disallowDoctypeFeature.equals(feature)) {
				if (value) {
					addTag(factory, disallowDoctypeTag);
				}
				else {
					removeTag(factory, disallowDoctypeTag);
				}
			}
		} catch (Throwable t) {
			logger.debug("Problem analyzing arguments to DocumentBuilderFactory.setFeature()", t);
		}
		
	}

	private static void removeTag(DocumentBuilderFactory factory, String tag) {

		Trace trace = (Trace)EventController.getMap().get(factory);
		if (trace == null) {
			logger.debug("Couldn't find factory trace to remove tags " + factory);
			return;
		}
		List<TagRange> tagRanges = trace.getTagRanges().getTagRanges();
		
		// need to do this to avoid concurrent modification exception
		List<TagRange> del = new ArrayList<>();
		
		for (TagRange range : tagRanges) {
			String tagv = range.getTag();
			// Every range carrying the tag is collected, not just the first.
			if (tagv.equals(tag)) {
				del.add(range);
			}
		}
		
		for (TagRange range : del) {
			tagRanges.remove(range);			
		}
		
	}

	@Sensor
	public static void propagateDocumentBuilder(DocumentBuilderFactory factory, DocumentBuilder builder)
	{
		try
		{
			logger.debug("Trying to propagate document builder from " + factory + " to " + builder);
			// Entering and leaving the propagator scope are paired through the finally block,
			// which also covers the early returns below.
			EventController.enterPropagatorScope();
	
			if (EventController.isInPropagationScope()) {
				return;
			}
			Trace t = EventController.getTrace(factory);
			// Propagation needs all three: a trace on the factory, the expands tag, and no
			// disallow tag.
			if ((t == null) || (!t.hasTag(expandsEntitiesTag)) || (t.hasTag(disallowDoctypeTag))) {
				logger.debug("Not propagating taint because factory not tracked ("+(t==null)+") or trace has the required tags: " + (t != null ? t.getTagRanges() : "(none)" ));
				return;
			}
			
			Class<?> docFactoryClass = factory.getClass();
			EventController.traceO2R("newDocumentBuilder",
					"()L" + Type.getType(builder.getClass()).getInternalName() + ";",
					1,
					factory,
					docFactoryClass,
					ObjectShare.EMPTY_OBJ_ARRAY,
					ObjectShare.EMPTY_CLASS_ARRAY,
					builder,
					builder.getClass(),
					-1);
		}
		catch (Throwable t)
		{
			logger.error("Problem propagating DocumentBuilderFactory to DocumentBuilder", t);
		}
		finally {
			EventController.leavePropagatorScope();
		}
	}
	
	@Sensor
	public static void docBuilderParseTrigger(DocumentBuilder d, Object s) {
		
		try {
		
			// The scope entered here is not left in this method. The adapter's injected
			// leaveParserTriggerScope call at each exit of parse closes it, including after the
			// early returns.
			EventController.enterTriggerScope(xxeTriggerScope);
			
			if (EventController.isInTriggerScope(xxeTriggerScope)) {
				return;
			}
			
			Trace t = EventController.getTrace(d);
			// Applies the same tag test as propagation, this time to the builder's trace.
			if ((t == null) || (!t.hasTag(expandsEntitiesTag)) || (t.hasTag(disallowDoctypeTag))) {
				logger.debug("Not firing trace as either builder (" + d + ") is untracked ("+(t==null)+" or tags are set right");
				return;
			}
			// A finding is reported only when the parse source itself has a trace.
			Trace s_trace = EventController.getTrace(s);
			if (s_trace != null) {
				reportTriggerFinding(d, t, s, s_trace);
			}
		
		} catch (Throwable th) {
			logger.error("Problem checking XXE trigger during document parsing", th);
		}
		
	}
	
	@Sensor
	public static void leaveParserTriggerScope() {
		EventController.leaveTriggerScope(xxeTriggerScope);
	}


	private static void reportTriggerFinding(DocumentBuilder d, Trace t, Object s, Trace s_trace) throws Exception {

	    Application application = ApplicationManager.get().current();
	    if (application == null) {
	    	return;
	    }

		Rule rule = Contrast.getPolicy().getRuleById(xxeTriggerScope);
	    // Nothing is reported without a current application, an enabled rule with this id and a
	    // non-null source.
	    if (rule == null || !rule.isEnabled() || s == null) {
	    	return;
	    }
	    
        // index of the calling frame in the current stack
	    int stackDepth = EventController.getFrameDepth() + 1;
	    
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();

	    // If the depth lies past the end of the stack, this access throws, and
	    // docBuilderParseTrigger's catch logs it with no finding.
	    StackTraceElement frame = stack[stackDepth];
        Class<?> paramClass = null;
  	   
        if (s instanceof InputStream) {
        	paramClass = InputStream.class;
        }
        else if (s instanceof File) {
        	paramClass = File.class;
        }
        else if (s instanceof InputSource) {
        	paramClass = InputSource.class;
        }
        else if (s instanceof String) {
        	paramClass = String.class;
        }
    	Class<?> builderClass = DocumentBuilder.class;
  	    
    	
        // The event always names DocumentBuilder with an InputSource descriptor, whichever parse
        // overload ran; only the method name comes from the calling frame.
        UniqueMethod method = new UniqueMethod(builderClass.getName(), frame.getMethodName(), "(Lorg/xml/sax/InputSource;)V", 0);
        MethodEvent event = new MethodEvent(rule, method, d, new Object[] { s }, null);

        event.setTimestamp(System.currentTimeMillis());
        event.setThreadDesc(Thread.currentThread());
        event.setStack(stack);
        event.overrideStackDepth(stackDepth);
        event.setType(MethodEvent.Type.Trigger);

        // Copies the source trace's tags onto the event before it is attached to that trace.
        event.updateTags(s_trace);
	       
	    try {
        	s_trace.addTriggerEvent(event);

	        Finding finding = new Finding(rule.getId(), s_trace);
	        finding.setApp(application);
	        HttpRequest req = httpManager.currentRequest(true);
	        if (req != null) {
	        	finding.setRequest(req.clone());
	        }
	        finding.calculateHash();
			logger.info("Added finding for rule ID: XXE");
			Contrast.traceOccurred(new TraceEvent(s_trace));
			ContrastEngine.queueReport(finding);

        } catch (ModelException me) {
			// A ModelException from adding the event or building the finding is treated as a
			// duplicate, so no report is queued for it.
			logger.info("Duplicate event detected for rule ID: XXE");
	    }
	}


	@Sensor
	public static void xxeTriggerSAXXerces1(SAXParser s, Object src) {
		
		try {
		
			// An untracked source ends the check before any parser property is read.
			if (!EventController.isTracked(src)) {
				return;
			}
			
			Object feature = s.getProperty(externalEntitiesFeature);

			if (feature != null && feature instanceof Boolean) {
				boolean enabled = (Boolean)feature;
				if (enabled) {

				}
			}
		}
		catch (SAXNotRecognizedException e) {
			logger.debug("Couldn't check for XXE [not recognized]", e);
		}
		catch (SAXNotSupportedException e) {
			logger.debug("Couldn't check for XXE [unsupported]", e);
		} 
		catch (Throwable t) {
			logger.debug("Couldn't check for XXE [other]", t);
		}
	}

	public static void xxeTriggerSAXXerces2() {
	
	}

	public static void xxeTriggerStAX() {
	
	}
	
	public static void xxeTriggerXOM() {
	
	}
}
