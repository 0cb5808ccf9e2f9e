/*
 * Injects a call at the start of setFeature so that XXEController.checkBuilderFactoryFeature sees
 * the factory, the feature name and the value before the real method runs. This lets the
 * controller update the factory's XXE tags.
 */
package com.telrenix.contrast.runtime.policy.rules.providers.internal.xxe;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

public class FeatureCheckAdapter extends AdviceAdapter {

	
	private static final String checkFeatureMethodName = "checkBuilderFactoryFeature";

	protected FeatureCheckAdapter(int api, MethodVisitor mv, int access, String name, String desc) {
		super(api, mv, access, name, desc);
	}

	@Override
	protected void onMethodEnter() {

		// These three pushes must match the (DocumentBuilderFactory, String, boolean) parameters
		// of checkBuilderFactoryFeature, because the call's descriptor is taken from that method
		// by reflection.
		visitIntInsn(ALOAD, 0);
		visitIntInsn(ALOAD, 1);
		visitIntInsn(ILOAD, 2);
		Method method = ReflectionUtil.findPublicMethod(XXEController.class, checkFeatureMethodName);

		visitMethodInsn(
		    INVOKESTATIC,
		    Type.getInternalName(XXEController.class), 
		    checkFeatureMethodName,
		    Type.getMethodDescriptor(method));
		
		super.onMethodEnter();
	}

	

}
