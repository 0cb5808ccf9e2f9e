/*
 * Chooses status advice by method name. A name found in the table gets StatusMethodAdvice with
 * that name's code, and a method named status whose first parameter is an int gets
 * StatusCodeAdvice, which passes the argument instead. Each wrapped method marks the class changed
 * and records a change entry. Matching ignores access flags, the rest of the descriptor and the
 * class being visited, so every overload of a listed name is wrapped.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.play;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.util.AsmTypes;

import java.util.HashMap;
import java.util.Map;

/**
 * Class visitor which tracks when request status values are being set
 * 
 */
public class StatusMethodVisitor extends ClassVisitor {

    private InstrumentationContext context;

    /**
     * Maps method names to the code they report, and seeOther and redirect both map to 303. The
     * table is filled once in the static block and only read afterwards.
     */
    private static Map<String,Integer> statusCodes = new HashMap<String,Integer>();

    static {
        statusCodes.put("ok", 200);
        statusCodes.put("created", 201);
        statusCodes.put("movedPermanently", 301);
        statusCodes.put("found", 302);
        statusCodes.put("seeOther", 303);
        statusCodes.put("redirect", 303);
        statusCodes.put("badRequest", 400);
        statusCodes.put("unauthorized", 401);
        statusCodes.put("forbidden", 403);
        statusCodes.put("notFound", 404);
        statusCodes.put("temporaryRedirect", 307);
        statusCodes.put("internalServerError", 500);
    }
    
    public StatusMethodVisitor(ClassVisitor cv, InstrumentationContext context) {
        super(AsmTypes.asmApiVersion(), cv);
        this.context = context;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

        // The table is checked first, so a name listed there never reaches the status check.
        Integer code = statusCodes.get(name);
        if (code != null) {
            mv = new StatusMethodAdvice(code, mv, access, name, desc);
            context.getChanger().changed();
            context.getChanger().addChange("Added PlayStatusMethodAdapter to " + desc);
        } else if ("status".equals(name) && hasIntArgument(desc)) {
            mv = new StatusCodeAdvice(mv, access, name, desc);
            context.getChanger().changed();
            context.getChanger().addChange("Added PlayStatusCodeMethodAdapter to " + desc);
        }
        return mv;
    }
    
    /**
     * Only the first parameter counts: (I)V and (ILjava/lang/String;)V match, while ()V and
     * (Ljava/lang/String;I)V do not.
     */
    private boolean hasIntArgument(String desc) {
        Type[] types = Type.getArgumentTypes(desc);
        if (types.length > 0) {
            Type t = types[0];
            if (Type.INT_TYPE.equals(t)) {
                return true;
            }
        }
        return false;
    }
}
