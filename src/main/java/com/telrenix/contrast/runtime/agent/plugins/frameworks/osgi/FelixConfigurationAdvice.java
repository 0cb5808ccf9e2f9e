package com.telrenix.contrast.runtime.agent.plugins.frameworks.osgi;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Opcodes;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

/**
 * Method visitor which will be used to inspect constructors for the class
 * org.apache.felix.framework.Felix and will insert a call that modifies the
 * configuration before the framework initializes.
 */
public class FelixConfigurationAdvice extends AdviceAdapter implements
		Opcodes {

	/**
	 * For constructors, AdviceAdapter emits onMethodEnter after the super() or this() call, so the
	 * map is supplemented before the rest of the constructor body runs.
	 */
	protected FelixConfigurationAdvice(MethodVisitor mv, int access,
			String name, String descriptor) {
		super(AsmTypes.asmApiVersion(), mv, access, name, descriptor);
	}

	/**
	 * Just before the constructor is run, calls supplementFelixConfiguration
	 * in the GlassFishController class.
	 */
	@Override
	protected void onMethodEnter() {
		// The call descriptor comes from the reflected method. It is (Ljava/util/Map;)V only while
		// supplementFelixConfiguration keeps that signature.
		Method m =
		    ReflectionUtil.findPublicMethod(GlassFishController.class,
		                                    SUPPLEMENT_METHOD_NAME);
		// load the parameter to the constructor onto the stack
		visitIntInsn(ALOAD, 1);
		// add an instruction calling the static method in GlassFishController
		visitMethodInsn(INVOKESTATIC,
		    Type.getInternalName(GlassFishController.class),
		    SUPPLEMENT_METHOD_NAME, Type.getMethodDescriptor(m));
		super.onMethodEnter();
	}
	
	private final static String SUPPLEMENT_METHOD_NAME =
	    "supplementFelixConfiguration";

}
