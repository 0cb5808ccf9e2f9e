package com.telrenix.contrast.runtime.agent.plugins.frameworks.osgi;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.runtime.util.AsmTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Class which forwards all calls to a delegate ClassVisitor, except that it
 * examines methods seen and adds MethodVisitors to the constructor.
 */
public class FelixClassVisitor extends ClassVisitor {

	public FelixClassVisitor(ClassVisitor cv) {
		super(AsmTypes.asmApiVersion(), cv);
	}

	/**
	 * Inspects the method we've encountered - if it is the constructor,
	 * substitutes a method visitor that will modify the constructor to add the
	 * Contrast packages.
	 */
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		// The delegate's visitor is always obtained first, so every method is still written
		// through whether or not it matches.
		MethodVisitor mv = super.visitMethod(access, name, desc, signature,
				exceptions);
		if (!CONSTRUCTOR_NAME.equals(name)) {
			return mv;
		}
		// constructor found!
		constructorFound = true;
		// Every constructor is wrapped whatever its descriptor, so each one must take the
		// configuration Map as its first parameter.
		return new FelixConfigurationAdvice(mv, access, name, desc);
	}

	/**
	 * Set once any constructor has been seen and never reset.
	 */
	boolean constructorFound = false;

	public boolean getConstructorFound() {
		return constructorFound;
	}

	public Collection<String> getDescriptions() {
		List<String> descriptions = new ArrayList<String>();
		descriptions.add("Marked as Felix configuration method");
		return descriptions;
	}

	private final static String CONSTRUCTOR_NAME = "<init>";

}
