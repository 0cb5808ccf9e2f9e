package com.telrenix.contrast.runtime.agent.plugins.frameworks.concurrency;

import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.Method;
import com.telrenix.contrast.runtime.ContextManager;
import com.telrenix.contrast.runtime.agent.instr.LastChanceAdapter;
import com.telrenix.contrast.runtime.util.ReflectionUtil;

/**
 * Brackets the body of call() with ContextManager.onCallableStarted(this) and
 * onCallableEnded(this). The ended call runs on every return and, through a catch-all handler,
 * on any thrown exception.
 */
public class CallableCallAdapter extends LastChanceAdapter {

  protected CallableCallAdapter(MethodVisitor mv, int access, String name, String desc) {
    super(mv, access, name, desc);
  }

  @Override
  public void onMethodEnterTryBlock() {
    // The ContextManager from get() must be below this on the stack for the virtual call.
    invokeStatic(Type.getType(ContextManager.class), Method.getMethod(GET_CONTEXT));
    loadThis();
    invokeVirtual(Type.getType(ContextManager.class), Method.getMethod(ON_CALLABLE_STARTED));
  }

  /**
   * AdviceAdapter runs this before every return and every athrow in the method itself. Thrown
   * exits are left to onUncaughtException, so every path ends exactly once.
   */
  @Override
  protected void onMethodExit(int opcode) {
    if (opcode != ATHROW) {
      emitCallableEnded();
    }
  }

  void emitCallableEnded() {
    invokeStatic(Type.getType(ContextManager.class), Method.getMethod(GET_CONTEXT));
    loadThis();
    invokeVirtual(Type.getType(ContextManager.class), Method.getMethod(ON_CALLABLE_ENDED));
  }

  @Override
  public void onUncaughtException() {
    emitCallableEnded();
  }

  private static final java.lang.reflect.Method GET_CONTEXT =
      ReflectionUtil.findPublicMethod(ContextManager.class, "get");
  private static final java.lang.reflect.Method ON_CALLABLE_STARTED =
      ReflectionUtil.findPublicMethod(ContextManager.class, "onCallableStarted");
  private static final java.lang.reflect.Method ON_CALLABLE_ENDED =
      ReflectionUtil.findPublicMethod(ContextManager.class, "onCallableEnded");
}
