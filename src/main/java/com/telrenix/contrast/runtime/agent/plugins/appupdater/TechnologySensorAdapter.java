/*
 * Method adapter that, at entry to each method it wraps, pushes its technology label as a constant
 * and emits a static call to ActivityController.onTechnologyUse. Every invocation of the method
 * therefore reports the label.
 */
package com.telrenix.contrast.runtime.agent.plugins.appupdater;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

class TechnologySensorAdapter extends AdviceAdapter {
    private String technology;

    protected TechnologySensorAdapter(MethodVisitor mv, int access,
            String name, String desc,String technology) {
        super(AsmTypes.asmApiVersion(), mv, access, name, desc);
        this.technology = technology;
    }
    
    @Override
    protected void onMethodEnter() {	
    	// The call's descriptor is derived from the reflected method, which is looked up by class
    	// and name only, so it follows the sensor's actual signature.
    	Method technologyMethod =ReflectionUtil.findPublicMethod(ActivityController.class, ActivityController.TECHNOLOGY_CALLBACK);
        visitLdcInsn(technology);
        // Technology method - does not return anything
        visitMethodInsn(INVOKESTATIC,Type.getInternalName(ActivityController.class),
        		ActivityController.TECHNOLOGY_CALLBACK,Type.getMethodDescriptor(technologyMethod));
        // Runs after the injected call, so downstream entry advice comes after the sensor.
        super.onMethodEnter();
    }
}
