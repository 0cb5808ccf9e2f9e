/*
 * Injects ContextManager.get().onCallableSubmitted(task) at the start of a wrapped method;
 * ExecutorServiceVisitor uses it for submit methods whose first parameter is a Callable.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.concurrency;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.org.objectweb.asm.commons.Method;
import com.telrenix.contrast.runtime.ContextManager;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

public class CallableSubmitAdapter extends AdviceAdapter {

  protected CallableSubmitAdapter(MethodVisitor mv, int access, String name, String desc) {
    super(AsmTypes.asmApiVersion(), mv, access, name, desc);
  }

  @Override
  protected void onMethodEnter() {
    // Runs before the original body, so the hook sees the task before the executor acts on it.
    invokeStatic(Type.getType(ContextManager.class), Method.getMethod(GET_CONTEXT));
    // loadArg(0) skips this and loads the first declared parameter, the submitted Callable.
    loadArg(0);
    invokeVirtual(Type.getType(ContextManager.class), Method.getMethod(ON_CALLABLE_SUBMITTED));
    super.onMethodEnter();
  }

  private static final java.lang.reflect.Method GET_CONTEXT =
      ReflectionUtil.findPublicMethod(ContextManager.class, "get");
  private static final java.lang.reflect.Method ON_CALLABLE_SUBMITTED =
      ReflectionUtil.findPublicMethod(ContextManager.class, "onCallableSubmitted");
}
