package com.telrenix.contrast.runtime.agent.plugins.frameworks.concurrency;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.org.objectweb.asm.commons.Method;
import com.telrenix.contrast.runtime.ContextManager;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

/**
 * Brackets the body of call() with ContextManager.onCallableStarted(this) and
 * onCallableEnded(this).
 */
public class CallableCallAdapter extends AdviceAdapter {

  protected CallableCallAdapter(MethodVisitor mv, int access, String name, String desc) {
    super(AsmTypes.asmApiVersion(), mv, access, name, desc);
  }

  @Override
  protected void onMethodEnter() {
    super.onMethodEnter();
    // The ContextManager from get() must be below this on the stack for the virtual call.
    invokeStatic(Type.getType(ContextManager.class), Method.getMethod(GET_CONTEXT));
    loadThis();
    invokeVirtual(Type.getType(ContextManager.class), Method.getMethod(ON_CALLABLE_STARTED));
  }

  /**
   * AdviceAdapter runs this before every return and every athrow in the method itself. An
   * exception thrown by a callee leaves without the ended call. The opcode is ignored, so both
   * paths report in the same way.
   */
  @Override
  protected void onMethodExit(int opcode) {
    invokeStatic(Type.getType(ContextManager.class), Method.getMethod(GET_CONTEXT));
    loadThis();
    invokeVirtual(Type.getType(ContextManager.class), Method.getMethod(ON_CALLABLE_ENDED));
  }

  private static final java.lang.reflect.Method GET_CONTEXT =
      ReflectionUtil.findPublicMethod(ContextManager.class, "get");
  private static final java.lang.reflect.Method ON_CALLABLE_STARTED =
      ReflectionUtil.findPublicMethod(ContextManager.class, "onCallableStarted");
  private static final java.lang.reflect.Method ON_CALLABLE_ENDED =
      ReflectionUtil.findPublicMethod(ContextManager.class, "onCallableEnded");
}
