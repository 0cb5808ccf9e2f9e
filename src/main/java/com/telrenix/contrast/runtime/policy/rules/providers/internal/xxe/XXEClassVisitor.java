/*
 * Picks a method adapter for each concrete method of a class the XXE rule matched, based on three
 * mode flags set before visiting. Factory mode tracks newInstance, builder mode instruments
 * setFeature and newDocumentBuilder, and parse mode wraps every parse overload. Each chosen method
 * is recorded on the shared ChangeResult. Methods that match no mode pass through unchanged.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.xxe;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.runtime.agent.ChangeResult;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.util.AsmTypes;

import java.lang.reflect.Modifier;

public class XXEClassVisitor extends ClassVisitor {

	/**
	 * The three flags are read on each visitMethod call, so they must be set before the class's
	 * methods are visited.
	 */
	private boolean parseMode;

	private boolean factoryMode;

	private boolean builderMode;

	private ChangeResult changeResult;

	public XXEClassVisitor(ClassVisitor cv, InstrumentationContext context) {
		super(AsmTypes.asmApiVersion(), cv);
		changeResult = context.getChanger();
	}

	public void setParseMode(boolean parseAccessors) {

		this.parseMode=parseAccessors;
	}

	/**
	 * Marks the visited class as DocumentBuilderFactory itself, whose newInstance()
	 * methods get tracked.
	 * @param factoryAccessors
	 */
	public void setFactoryMode(boolean factoryAccessors) {
		this.factoryMode=factoryAccessors;

	}

	public void setBuilderMode(boolean builderAccessors) {
		this.builderMode = builderAccessors;
		
	}
	
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Abstract and native methods have no body to wrap, so they keep the plain visitor.
		if (Modifier.isAbstract(access) || Modifier.isNative(access))
		{
			return mv;
		}
		
		// The modes are tested in this order and only the first true one applies, so a class with
		// factory mode set never gets parse instrumentation.
		if (factoryMode)
		{
			Type[] args = Type.getArgumentTypes(desc);
			// Only newInstance overloads with zero or two arguments are tracked; overloads of any
			// other arity pass through.
			if ("newInstance".equals(name) && (args.length == 0 || args.length == 2))
			{
				changeResult.changed();
				changeResult.addChange("Added XXE detection to newInstance()");
				return new TrackFactoryAdapter(api, mv, access, name, desc);				
			}
		}
		else if (builderMode)
		{
			Type[] args = Type.getArgumentTypes(desc);
			if ("setFeature".equals(name) && isSetFeatureSignature(args))
			{
				changeResult.changed();
				changeResult.addChange("Added XXE detection to setFeature()");
				return new FeatureCheckAdapter(api, mv, access, name, desc);				
			}
			else if ("newDocumentBuilder".equals(name) && args.length == 0)
			{
				changeResult.changed();
				changeResult.addChange("Added XXE propagation from insecure DocumentBuilderFactory via newDocumentBuilder()");
				return new PropagateDocBuilderAdapter(api, mv, access, name, desc);				
			}
		}
		else if (parseMode)
		{
			// Any descriptor is accepted, so every parse overload gets the trigger wrapper.
			if ("parse".equals(name))
			{
				changeResult.changed();
				changeResult.addChange("Added XXE trigger to parse("+desc+")");
				return new ParseTriggerAdapter(api, mv, access, name, desc);
			}
		}
		
		return mv;
	}

	private boolean isSetFeatureSignature(Type[] args) {
		if (2 != args.length)
		{
		    return false;
		}
		else
		{
		    String firstArgClassName = args[0].getClassName();
		    String secondArgClassName = args[1].getClassName();
		    // getClassName yields "boolean" for the primitive, so a setFeature(String, Boolean)
		    // taking a boxed value does not match.
		    if (!firstArgClassName.equals("java.lang.String"))
		    {
		        return false;
		    }
		    else if (!secondArgClassName.equals("boolean"))
		    {
		        return false;
		    }
		    return true;
		}
	}


}
