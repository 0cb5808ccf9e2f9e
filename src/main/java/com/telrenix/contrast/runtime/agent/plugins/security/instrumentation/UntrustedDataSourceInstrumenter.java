/*
 * Emits bytecode into a method matched by policy sources of untrusted data, so that at run time
 * its arguments, receiver or return value are handed to EventController.trackObject with an origin
 * tag. matchingSources picks the policy's wildcard sources matching any of the given methods;
 * trackParameters then emits the argument and receiver tracking, and trackReturns emits the return
 * tracking. A scoped source enters its scope in trackParameters and leaves it in trackReturns, so
 * both must be emitted with the same source set. An unscoped source brackets each trackObject call
 * with its own enter and leave.
 */
package com.telrenix.contrast.runtime.agent.plugins.security.instrumentation;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.org.objectweb.asm.Opcodes;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.agent.plugins.security.MethodInstrumenter;
import com.telrenix.contrast.runtime.agent.plugins.security.WrappedContrastMethod;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;
import com.telrenix.contrast.runtime.model.ContrastMethod;
import com.telrenix.contrast.runtime.policy.PolicyNode;
import com.telrenix.contrast.runtime.policy.sources.UntrustedDataSource;
import com.telrenix.contrast.runtime.util.AsmTypes;
import com.telrenix.contrast.runtime.util.ConsoleLog;
import com.telrenix.contrast.runtime.util.ReflectionUtil;
import com.telrenix.contrast.runtime.util.StringUtil;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Instrumentation for a method that is deemed a source of untrusted data.
 * 
 */
public class UntrustedDataSourceInstrumenter implements Opcodes {

	/**
	 * JVM name of constructors; for these, receiver tracking and return cloning are skipped.
	 */
	private static final String CONSTRUCTOR_NAME = "<init>";

	/**
	 * Construct the set of matching {@link UntrustedDataSource}s.
	 * 
	 * @param methods the methods to match against the policy's sources
	 * @return the matching sources, or an empty set if none match
	 */
	public static Set<PolicyNode> matchingSources(List<ContrastMethod> methods) {
		// Stays null until the first match, so a method with no matches allocates nothing and gets
		// the shared EMPTY_SOURCES, which callers must not modify.
		Set<PolicyNode> matchingSources = null;
		for (UntrustedDataSource source : Contrast.getPolicy().getWildcardSources()) {
			for (ContrastMethod method : methods) {
				// A WrappedContrastMethod can only match a source marked inheritable.
				if (source.isInheritable() || !(method instanceof WrappedContrastMethod)) {
					// rule is inheritable, or the method segment is not
					// inherited itself
					if (source.match(method, false)) {
						// found a match, add the source:
						if (matchingSources == null) {
							matchingSources = new HashSet<>();
						}
						matchingSources.add(source);
					}
				}
			}
		}
		return (matchingSources != null ? matchingSources : EMPTY_SOURCES);
	}
	
	public static void trackParameters(MethodInstrumenter m, Set<PolicyNode> matchingSources) {
		for (PolicyNode ps : matchingSources) {
			if (ps instanceof UntrustedDataSource) {
				final UntrustedDataSource source = (UntrustedDataSource) ps;
				final boolean isConstructor = CONSTRUCTOR_NAME.equals(m
						.getMethodName());
				// instrument the parameters of the method

				if (source.isScoped()) {
					// Entered once per scoped source here; the matching leave is emitted in
					// trackReturns, so the scope spans the method body.
					enterScope(m);
				}

				if (source.trackObject()) {
					if (!isConstructor) {
						// don't track this if it's a constructor because the
						// object won't be initialized yet anyway
						trackObjectSource(m, source);
					}
				}

				// iterate over all params and track them (param indexes are
				// 1-based)
				Type[] argTypes = m.getArgTypes();
				for (int i = 0; i < argTypes.length; i++) {
					// Policy parameter indexes are 1-based while argTypes is 0-based; e.g. i = 0
					// is checked as parameter 1 and tagged "P1".
					if (source.trackParameter(i + 1)) {
						if (AsmTypes.isPrimitiveValueType(argTypes[i])
								|| AsmTypes.isBoxedType(argTypes[i])) {
							// skip adding these types as arguments
							LOG.info("Skipping adding parameter " + i + " of source "
									+ source.toString());
						} else {
							trackParameter(i, m, source);
						}
					}
				}
			}
		}
	}

	/**
	 * Replaces argument i with the result of cloneReturn, so the method body works on the clone,
	 * then pushes trackObject's arguments in this order: method name, descriptor, flags, receiver
	 * or null, class literal, boxed arguments, class array, return value, boxed return type,
	 * source id and origin tag. This order must match the parameter list of TRACK_OBJECT_METHOD.
	 */
	private static void trackParameter(int i, MethodInstrumenter im,
			UntrustedDataSource source) {
		final String className = im.getClassName();
		final String methodDesc = im.getDesc();
		final Type[] argTypes = im.getArgTypes();
		final String methodName = im.getMethodName();
		final boolean isStatic = Modifier.isStatic(im.getFlags());

		// replace the argument with a clone, then push the values for the trackObject() call

		Method cloneReturnMethod = ReflectionUtil.findPublicMethod(EventController.class, "cloneReturn");

		Type type = argTypes[i];
		
		im.loadArg(i);
		im.invokeStatic(Type.getType(EventController.class), com.telrenix.contrast.org.objectweb.asm.commons.Method.getMethod(cloneReturnMethod));
        // The cast restores the argument's declared type before the value is stored back into its
        // slot.
        im.checkCast(type);
		im.storeArg(i);

		im.visitLdcInsn(methodName);
		im.visitLdcInsn(methodDesc);
		im.visitLdcInsn(im.getFlags());

		if (isStatic) {
			// null
			im.visitInsn(ACONST_NULL);
		} else {
			// "this"
			im.visitIntInsn(ALOAD, 0);
		}
		AsmTypes.pushClassLiteral(im, className, im.getOwnerVersion());
		AsmTypes.pushBoxedArgsArray(im, isStatic, argTypes);
		AsmTypes.pushClassArray(im, im.getOwnerVersion(), isStatic, argTypes);
		// No return value exists at this point, so null fills that argument.
		im.visitInsn(ACONST_NULL); // return value
		AsmTypes.pushBoxedReturnType(im, im.getOwnerVersion(), methodDesc); // returnType
		im.visitLdcInsn(source.getId());
		im.push("P" + (i + 1));
		// For an unscoped source the scope covers only this one trackObject call.
		if (!source.isScoped()) {
			enterScope(im);
		}
		im.visitMethodInsn(INVOKESTATIC,
				Type.getInternalName(EventController.class),
				"trackObject", Type.getMethodDescriptor(TRACK_OBJECT_METHOD));
		if (!source.isScoped()) {
			leaveScope(im);
		}
	}

	/**
	 * Pushes the same argument sequence as trackParameter, without cloning anything, and tags the
	 * tracked receiver with "O".
	 */
	private static void trackObjectSource(MethodInstrumenter im,
			UntrustedDataSource source) {
		final String className = im.getClassName();
		final String methodDesc = im.getDesc();
		final Type[] argTypes = im.getArgTypes();
		final String methodName = im.getMethodName();
		final boolean isStatic = Modifier.isStatic(im.getFlags());

		// load values onto the stack for trackObject() entry call:

		im.visitLdcInsn(methodName);
		im.visitLdcInsn(methodDesc);
		im.visitLdcInsn(im.getFlags());

		if (isStatic) {
			// null
			im.visitInsn(ACONST_NULL);
		} else {
			// "this"
			im.visitIntInsn(ALOAD, 0);
		}
		AsmTypes.pushClassLiteral(im, className, im.getOwnerVersion());
		AsmTypes.pushBoxedArgsArray(im, isStatic, argTypes);
		AsmTypes.pushClassArray(im, im.getOwnerVersion(), isStatic, argTypes);
		im.visitInsn(ACONST_NULL); // return value
		AsmTypes.pushBoxedReturnType(im, im.getOwnerVersion(), methodDesc); // returnType
		im.visitLdcInsn(source.getId());
		im.push("O");
		if (!source.isScoped()) {
			enterScope(im);
		}
		// track source object
		im.visitMethodInsn(INVOKESTATIC,
				Type.getInternalName(EventController.class),
				"trackObject", Type.getMethodDescriptor(TRACK_OBJECT_METHOD));
		if (!source.isScoped()) {
			leaveScope(im);
		}
	}

	/**
	 * For each source that tracks returns, optionally clones the value on the stack, stores it in
	 * a local via boxReturnValue so the argument pushes do not disturb it, then calls trackObject
	 * with that value and the tag "R". opcode is the returning instruction, which decides whether
	 * cloning happens.
	 */
	public static void trackReturns(MethodInstrumenter mi, int opcode,
			int ownerVersion, Set<PolicyNode> matchingSources) {
		final String className = mi.getClassName();
		final String methodDesc = mi.getDesc();
		final Type[] argTypes = mi.getArgTypes();
		final String methodName = mi.getMethodName();
		final boolean isStatic = Modifier.isStatic(mi.getFlags());
		final boolean isCtor = CONSTRUCTOR_NAME.equals(methodName);
		Type returnType = Type.getReturnType(methodDesc);

		for (PolicyNode ps : matchingSources) {
			if (ps instanceof UntrustedDataSource) {
				final UntrustedDataSource source = (UntrustedDataSource) ps;

				if (source.trackReturn()) {
					// A void return is skipped except for a constructor; boxReturnValue receives
					// isCtor for that case.
					if (AsmTypes.isPrimitiveValueType(returnType) || (Type.VOID_TYPE.equals(returnType) && !isCtor)) {
						// primitive values and void returns can't be tracked
						LOG.info("Skipping instrumenting return type "
										+ returnType.getClassName()
										+ " on source: " + source.getId());
					} else {
						// clone the returned value
						if (opcode != ATHROW && !isCtor && CLONE_INPUT_ENABLED) {
							// Cloning is skipped when the method exits by throwing, for
							// constructors, and when the contrast.cloneinput property turns it
							// off.
							Method cloneReturnMethod = ReflectionUtil.findPublicMethod(EventController.class, "cloneReturn");
							mi.visitMethodInsn(INVOKESTATIC,
									Type.getInternalName(EventController.class),
									"cloneReturn", Type.getMethodDescriptor(cloneReturnMethod));
							mi.checkCast(returnType);
						}

						// save the object on the stack locally so it isn't
						// mucked up by pushing the arguments onto the stack
						int localret = AsmTypes.boxReturnValue(mi, opcode, methodDesc, isCtor);

						// load values for entry
						mi.visitLdcInsn(methodName);
						mi.visitLdcInsn(methodDesc);
						mi.visitLdcInsn(mi.getFlags());

						if (isStatic) {
							// null
							mi.visitInsn(ACONST_NULL);
						} else {
							// THIS
							mi.visitIntInsn(ALOAD, 0);
						}
						AsmTypes.pushClassLiteral(mi, className, ownerVersion);
						AsmTypes.pushBoxedArgsArray(mi, isStatic, argTypes);
						AsmTypes.pushClassArray(mi, ownerVersion, isStatic, argTypes);

						// Passes the stored return value where the entry-time calls push null.
						mi.loadLocal(localret);
						AsmTypes.pushBoxedReturnType(mi, ownerVersion, methodDesc);
						mi.visitLdcInsn(source.getId());
						mi.push("R");
						if (!source.isScoped()) {
							enterScope(mi);
						}
						mi.visitMethodInsn(INVOKESTATIC,
								Type.getInternalName(EventController.class),
								"trackObject", Type.getMethodDescriptor(TRACK_OBJECT_METHOD));
						if (!source.isScoped()) {
							leaveScope(mi);
						}
					}
				}
				// The leave pairs with the enter emitted in trackParameters and is emitted even
				// when the source does not track returns; e.g. a scoped source with trackReturn
				// false still gets its leave here.
				if (source.isScoped()) {
					leaveScope(mi);
				}
			}
		}
	}

	/**
	 * Emits a static call to EventController using the descriptor resolved from
	 * ENTER_SCOPE_METHOD.
	 */
	private static void enterScope(AdviceAdapter adapter) {
		adapter.visitMethodInsn(INVOKESTATIC,
				Type.getInternalName(EventController.class),
				ENTER_SCOPE_NAME, Type.getMethodDescriptor(ENTER_SCOPE_METHOD));
	}

	private static void leaveScope(AdviceAdapter adapter) {
		adapter.visitMethodInsn(INVOKESTATIC,
				Type.getInternalName(EventController.class),
				LEAVE_SCOPE_NAME, Type.getMethodDescriptor(LEAVE_SCOPE_METHOD));
	}

	/**
	 * Shared result for methods with no matching source.
	 */
	private static final Set<PolicyNode> EMPTY_SOURCES = new HashSet<>();
	
	/**
	 * @see {@link EventController#enterUntrustedDataScope()}
	 */
	private static final String ENTER_SCOPE_NAME = "enterUntrustedDataScope";
	/**
	 * @see {@link EventController#leaveUntrustedDataScope()}
	 */
	private static final String LEAVE_SCOPE_NAME = "leaveUntrustedDataScope";

	/**
	 * Resolved once at class load by name through ReflectionUtil; the emitted calls take their
	 * descriptors from these Method objects, so they follow EventController's actual signatures.
	 */
	private static final Method ENTER_SCOPE_METHOD = ReflectionUtil
		.findPublicMethod(EventController.class, ENTER_SCOPE_NAME);

	private static final Method LEAVE_SCOPE_METHOD = ReflectionUtil
		.findPublicMethod(EventController.class, LEAVE_SCOPE_NAME);
	
	private static final Method TRACK_OBJECT_METHOD = ReflectionUtil
			.findPublicMethod(EventController.class, "trackObject");
	
	/**
	 * Cloning stays on unless the property holds a value StringUtil.isFalse accepts; the default
	 * is "true".
	 */
	private static final boolean CLONE_INPUT_ENABLED = !StringUtil.isFalse(PrivilegedProperties.getSystemProperty("contrast.cloneinput", "true"));
	
	static {
		// Logs once at class load when the property disables cloning.
		if (!CLONE_INPUT_ENABLED) {
			ConsoleLog.logInfo("Disabled input cloning. Traces may not be stovepiped appropriately.");
		}
	}
	
	private static final Logger LOG = Logger.getLogger(UntrustedDataSourceInstrumenter.class);
}
