/*
 * Injects ContextManager.get().onCallablesSubmitted(tasks) at the start of a wrapped method;
 * ExecutorServiceVisitor applies it to invokeAll and invokeAny when their first parameter is a
 * Collection.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.concurrency;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.org.objectweb.asm.commons.Method;
import com.telrenix.contrast.runtime.ContextManager;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

public class CallablesSubmitAdapter extends AdviceAdapter {

  protected CallablesSubmitAdapter(MethodVisitor mv, int access, String name, String desc) {
    super(AsmTypes.asmApiVersion(), mv, access, name, desc);
  }

  @Override
  protected void onMethodEnter() {
    // Emitted ahead of the original body, so the report comes before the executor handles any
    // task.
    invokeStatic(Type.getType(ContextManager.class), Method.getMethod(GET_CONTEXT));
    // The whole collection goes in as one argument, not each element; loadArg(0) skips this.
    loadArg(0);
    invokeVirtual(Type.getType(ContextManager.class), Method.getMethod(ON_CALLABLES_SUBMITTED));
    super.onMethodEnter();
  }

  private static final java.lang.reflect.Method GET_CONTEXT =
      ReflectionUtil.findPublicMethod(ContextManager.class, "get");
  private static final java.lang.reflect.Method ON_CALLABLES_SUBMITTED =
      ReflectionUtil.findPublicMethod(ContextManager.class, "onCallablesSubmitted");
}
