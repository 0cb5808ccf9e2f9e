/*
 * Decides whether to apply XXEClassVisitor to a loaded class, and with which modes, from the
 * class's internal name and its ancestor set. The exact DocumentBuilderFactory class gets factory
 * mode, its subclasses get builder mode, and DocumentBuilder and its subclasses get parse mode.
 * Other classes pass through with the given visitor. The rule supplies no response watcher and no
 * application analyzer.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.xxe;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.policy.rules.providers.ApplicationAnalyzer;
import com.telrenix.contrast.runtime.policy.rules.providers.HttpWatcher;
import com.telrenix.contrast.runtime.policy.rules.providers.RuleProvider;

import java.util.Set;

@DontObfuscate
public class XXERule extends RuleProvider {

	private static final Logger logger = Logger.getLogger(XXERule.class);
	
	private static final String documentBuilderFactoryClassName = "javax/xml/parsers/DocumentBuilderFactory";
	private static final String documentBuilderClassName = "javax/xml/parsers/DocumentBuilder";

	@Override
	public ClassVisitor getVisitor(ClassVisitor cv, InstrumentationContext context) {
		String className = context.getInternalClassName();
		Set<String> ancestors = context.getAncestors();
		boolean isDBF = className.equals(documentBuilderFactoryClassName);
		boolean isDBFAncestor = ancestors.contains(documentBuilderFactoryClassName);
		boolean isBuilder = documentBuilderClassName.equals(className);
		boolean isBuilderAncestor = ancestors.contains(documentBuilderClassName);
		
		boolean parseAccessors = isBuilder || isBuilderAncestor;
		boolean factoryAccessors = isDBF || isDBFAncestor;
		if (parseAccessors || factoryAccessors)
		{
			// Records the adapter name on the shared changer before the visitor adds its own
			// per-method changes.
			context.getChanger().addAdapter("XXEVisitor");
			XXEClassVisitor xcv = new XXEClassVisitor(cv, context);
			xcv.setParseMode(parseAccessors);
			// Factory mode uses the exact-name test and builder mode the ancestor test, so the
			// base factory's newInstance is tracked while subclasses get setFeature and
			// newDocumentBuilder instrumented.
			xcv.setFactoryMode(isDBF);
			xcv.setBuilderMode(isDBFAncestor);
			cv = xcv;
		}
		return cv;
	}

	@Override
	public HttpWatcher getResponseWatcher()
	{
		return null;
	}

	@Override
	public ApplicationAnalyzer getApplicationAnalyzer() {
		return null;
	}
}
