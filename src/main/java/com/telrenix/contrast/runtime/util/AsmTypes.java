package com.telrenix.contrast.runtime.util;

import com.telrenix.contrast.org.apache.commons.io.FileUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.org.objectweb.asm.ClassReader;
import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.Label;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.objectweb.asm.Opcodes;
import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.org.objectweb.asm.commons.AdviceAdapter;
import com.telrenix.contrast.org.objectweb.asm.util.CheckClassAdapter;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for emitting bytecode with ASM and for checking class files on disk. They cover
 * load, store and return opcodes, boxing, argument arrays and tracking guards.
 */
public class AsmTypes implements Opcodes {

	/**
	 * Every ClassVisitor this class creates is built with this API level.
	 */
	public static int asmApiVersion() {
		return ASM9;
	}

	private static Map<String, Type> STRING_TO_TYPE = new HashMap<>();

	private static Map<Type, String> TYPE_TO_STRING = new HashMap<>();

	private static final String CLASS_DESCRIPTOR = Type
			.getDescriptor(Class.class);

    private static final Logger LOG = Logger.getLogger(AsmTypes.class);

	/**
	 * This stays null if the lookup in the static block fails, and invokeIsTracked needs it to be
	 * set.
	 */
	private static Method isTrackedMethod;

	private static final Class<?>[] OBJECT_PARAM_TYPES = new Class[]{Object.class};

	static {
    	// The lookup maps hold only primitive descriptors. Char is not in TYPE_TO_STRING, so
    	// getPrimitiveDescriptor falls back to Type.toString() for it.
    	STRING_TO_TYPE.put("J", Type.LONG_TYPE);
        STRING_TO_TYPE.put("Z", Type.BOOLEAN_TYPE);
        STRING_TO_TYPE.put("D", Type.DOUBLE_TYPE);
        STRING_TO_TYPE.put("F", Type.FLOAT_TYPE);
        STRING_TO_TYPE.put("L", Type.LONG_TYPE);
        STRING_TO_TYPE.put("I", Type.INT_TYPE);
        STRING_TO_TYPE.put("B", Type.BYTE_TYPE);
        STRING_TO_TYPE.put("S", Type.SHORT_TYPE);
        

        TYPE_TO_STRING.put(Type.LONG_TYPE, "J");
        TYPE_TO_STRING.put(Type.BOOLEAN_TYPE, "Z");
        TYPE_TO_STRING.put(Type.DOUBLE_TYPE, "D");
        TYPE_TO_STRING.put(Type.FLOAT_TYPE, "F");
        TYPE_TO_STRING.put(Type.INT_TYPE, "I");
        TYPE_TO_STRING.put(Type.BYTE_TYPE, "B");
        TYPE_TO_STRING.put(Type.SHORT_TYPE, "S");

        // A failed lookup is logged and not rethrown, so class initialisation still completes.
        try {
        	isTrackedMethod = EventController.class.getDeclaredMethod("isTracked", OBJECT_PARAM_TYPES);
        } catch(Throwable t) {
        	LOG.error("Problem looking up isTracked() method. Serious problem!", t);
        }
	}

    /**
     * Dotted class names of boxed primitive types recognised by {@link #isBoxedType(Type)}.
     */
    private static final List<String> BOXED_TYPE_NAMES = Arrays.asList("java.lang.Boolean",
																	   "java.lang.Short",
																	   "java.lang.Integer",
																	   "java.lang.Long",
																	   "java.lang.Double",
																	   "java.lang.Float");


    private static final Type EVENT_CONTROLLER_TYPE;

    private static final Type BINARY_SCOPE_TRACKER_TYPE;


    /**
     * This compares against the dotted name from getClassName(). Byte and Character are not in the
     * list, so they give false.
     */
    public static boolean isBoxedType(Type type) {
        String className = type.getClassName();
        return BOXED_TYPE_NAMES.contains(className);
    }

    /**
     * Gets opcode for loading a particular "type" of value onto the stack. <br/>
     * E.g. for an int value, {@link Opcodes#ILOAD} will get the value from the local variable array and load it onto the
     * stack. In practice, the loading instructions include ILOAD, LLOAD, FLOAD, DLOAD and ALOAD types.
     *
     * @param type the type for which to get the opcode for loading its value onto the stack
     * @return int value representing the opcode for the type's loading instruction
     */
    public static int loadOpcode(final Type type) {
        // Anything not matched below, including void, arrays and objects, falls through to ALOAD.
        if (isIntLike(type)) {
            return Opcodes.ILOAD;
        } else if (type == Type.FLOAT_TYPE) {
            return Opcodes.FLOAD;
        } else if (type == Type.LONG_TYPE) {
            return Opcodes.LLOAD;
        } else if (type == Type.DOUBLE_TYPE) {
            return Opcodes.DLOAD;
        }
        return Opcodes.ALOAD;

    }

    /**
     * Gets opcode for storing a particular "type" of value into a local variable array. E.g. for an int value,
     * {@link Opcodes#ISTORE} will get the value from the stack and store it in the variable array. In practice, the storing
     * instructions include ISTORE, LSTORE, FSTORE, DSTORE and ASTORE types.
     *
     * @param type the type for which to get the opcode for storing its value into a local array
     * @return int value representing the opcode for the type's storing instruction
     */
    public static int storeOpcode(final Type type) {
        if (isIntLike(type)) {
            return Opcodes.ISTORE;
        } else if (type == Type.FLOAT_TYPE) {
            return Opcodes.FSTORE;
        } else if (type == Type.LONG_TYPE) {
            return Opcodes.LSTORE;
        } else if (type == Type.DOUBLE_TYPE) {
            return Opcodes.DSTORE;
        }
        return Opcodes.ASTORE;
    }

    /**
     * Gets opcode for returning a particular "type" of value to the caller. <br/>
     * E.g. for an int value, {@link Opcodes#IRETURN} will take the value from the stack and return it to caller. In
     * practice, the returning instructions include IRETURN, LRETURN, FRETURN, DRETURN and ARETURN types.
     *
     * @param type the type for which to get the opcode for returning its value to the caller
     * @return int value representing the opcode for the type's returning instruction
     */
    public static int returnOpcode(final Type type) {
        if (isIntLike(type)) {
            return Opcodes.IRETURN;
        } else if (type == Type.FLOAT_TYPE) {
            return Opcodes.FRETURN;
        } else if (type == Type.LONG_TYPE) {
            return Opcodes.LRETURN;
        } else if (type == Type.DOUBLE_TYPE) {
            return Opcodes.DRETURN;
        }
        return Opcodes.ARETURN;
    }

    /**
     * Checks if a type is an "int-like" primitive, in that its loaded, stored, and returned with i-prefixed opcodes.
     *
     * @param type the type to check if int-like
     * @return true if type is a short, int, boolean, byte, or char; false if not
     */
    public static boolean isIntLike(final Type type) {
        // The JVM holds these types as int in locals and on the stack, so they share the
        // I-prefixed opcodes.
        if ((type == Type.SHORT_TYPE) || (type == Type.INT_TYPE) || (type == Type.BOOLEAN_TYPE) || (type == Type.BYTE_TYPE)
                || (type == Type.CHAR_TYPE)) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether a type is a primitive value type.
     *
     * @param type the type to check being a primitive
     * @return true if the type is a primitive value type; otherwise false
     */
    public static boolean isPrimitive(final Type type) {
        // This is true only for the int-like types, float, long and double. Void and reference
        // types map to ALOAD, so they give false.
        return loadOpcode(type) != Opcodes.ALOAD;
    }

    /**
     * Gets the primitive descriptor for the type. E.g. for a long type, will return "J" as opposed to
     * <code>Ljava/lang/Long;</code>.
     *
     * @param type the type from which to get the primitive descriptor
     * @return the primitive descriptor for a primitive type, e.g. "J" if the type is long.
     */
    public static String getPrimitiveDescriptor(final Type type) {
        final String descriptor = TYPE_TO_STRING.get(type);
        if (descriptor != null) {
            return descriptor;
        }
        // For any ASM Type, toString() gives its descriptor, e.g. "C" for char or
        // "Ljava/lang/String;" for String.
        return type.toString();
    }

    /**
     * Checks whether the type specified is a "wide" type (long or double), which uses two arguments on the local variable
     * array.
     *
     * @param type the type to check being wide or not
     * @return true if the type is double or long; otherwise false
     */
    public static boolean isWide(final Type type) {
        return (type == Type.DOUBLE_TYPE) || (type == Type.LONG_TYPE);
    }

    /**
     * Pushes {@link System#out} and then a string, before making a method call, useful for making System outs for
     * debugging from ASM code.
     *
     * @param mv the mv to instrument
     * @param message the message to print out
     */
    public static void emitPrintln(MethodVisitor mv, String message) {
        mv.visitFieldInsn(GETSTATIC, "java/lang/System", "out", "Ljava/io/PrintStream;");
        mv.visitLdcInsn(message);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/io/PrintStream", "println", "(Ljava/lang/String;)V");
    }

    /**
     * Gets the boxed Object type for a particular primitive type. E.g. {@link java.lang.Boolean java.lang.Boolean}
     * type for a boolean, {@link java.lang.Long java.lang.Long} for a long, etc.
     *
     * @param type the primitive type to get the boxed version for
     * @return the boxed Object type instance for the given type
     */
    public static Type getBoxedType(final Type type) {
        if (type == Type.BOOLEAN_TYPE) {
            return Type.getType(Boolean.class);
        } else if (type == Type.BYTE_TYPE) {
            return Type.getType(Byte.class);
        } else if (type == Type.CHAR_TYPE) {
            return Type.getType(Character.class);
        } else if (type == Type.SHORT_TYPE) {
            return Type.getType(Short.class);
        } else if (type == Type.INT_TYPE) {
            return Type.getType(Integer.class);
        } else if (type == Type.LONG_TYPE) {
            return Type.getType(Long.class);
        } else if (type == Type.FLOAT_TYPE) {
            return Type.getType(Float.class);
        } else if (type == Type.DOUBLE_TYPE) {
            return Type.getType(Double.class);
        } else if (type == Type.VOID_TYPE) {

        }
        // Void and reference types give null, so callers must pass a non-void primitive.
        return null;
    }

    /**
     * Gets the boxed type name for a primitive type. E.g. <code>java/lang/Boolean</code> type for a boolean, <code>java/lang/Long</code>
     * for a long, etc.
     *
     * @param type the primitive type to get the boxed version for
     * @return the boxed Object type name for the given type, e.g. "java/lang/Integer" if the specified type is an int
     */
    public static String getBoxedInternalName(final Type type) {
        if (type == Type.BOOLEAN_TYPE) {
            return Type.getInternalName(Boolean.class);
        } else if (type == Type.BYTE_TYPE) {
            return Type.getInternalName(Byte.class);
        } else if (type == Type.CHAR_TYPE) {
            return Type.getInternalName(Character.class);
        } else if (type == Type.SHORT_TYPE) {
            return Type.getInternalName(Short.class);
        } else if (type == Type.INT_TYPE) {
            return Type.getInternalName(Integer.class);
        } else if (type == Type.FLOAT_TYPE) {
            return Type.getInternalName(Float.class);
        } else if (type == Type.LONG_TYPE) {
            return Type.getInternalName(Long.class);
        } else if (type == Type.DOUBLE_TYPE) {
            return Type.getInternalName(Double.class);
        }
        return null;
    }

    /**
     * Gets the descriptor for the <code>valueOf</code> method of the corresponding boxed Object type for a given primitive.
     *
     * @param type the primitive type for which to get the valueOf return type and argument descriptor
     * @return the correct method descriptor for a valueOf method for a boxed type. E.g.
     *         <code>(Z)Ljava/lang/Boolean;</code> for the boolean type, <code>(D)Ljava/lang/Double;</code> for a double,
     *         etc.
     */
    public static String getValueOfDescriptor(final Type type) {
        if (type == Type.BOOLEAN_TYPE) {
            return "(Z)Ljava/lang/Boolean;";
        } else if (type == Type.BYTE_TYPE) {
            return "(B)Ljava/lang/Byte;";
        } else if (type == Type.CHAR_TYPE) {
            return "(C)Ljava/lang/Character;";
        } else if (type == Type.SHORT_TYPE) {
            return "(S)Ljava/lang/Short;";
        } else if (type == Type.INT_TYPE) {
            return "(I)Ljava/lang/Integer;";
        } else if (type == Type.FLOAT_TYPE) {
            return "(F)Ljava/lang/Float;";
        } else if (type == Type.LONG_TYPE) {
            return "(J)Ljava/lang/Long;";
        } else if (type == Type.DOUBLE_TYPE) {
            return "(D)Ljava/lang/Double;";
        }
        return null;
    }

    /**
     * Pushes a new Object array onto the stack and fills it from the local variables holding the method arguments,
     * boxing primitives if necessary.
     *
     * @param adapter is the local adapter to this method
     * @param isStatic flag that tells us if the observed method is static
     * @param argumentTypes are the types of arguments
     */
    public static void pushBoxedArgsArray(final AdviceAdapter adapter, boolean isStatic, final Type[] argumentTypes) {
        // If there are no arguments, then just use the shared empty array
        if (argumentTypes.length == 0) {
        	// Zero arguments reuse one shared array, so no allocation is emitted.
        	adapter.getStatic(Type.getType(ObjectShare.class), "EMPTY_OBJ_ARRAY", Type.getType(ObjectShare.EMPTY_OBJ_ARRAY.getClass()));
        	return;
        }

        { // This block creates the args array on the stack
        	// ICONST covers 0 to 5. Larger counts use SIPUSH, which holds up to 32767, far above
        	// the JVM limit of 255 argument slots.
        	final int intConstCode = getIconstOpcode(argumentTypes.length);
        	if (intConstCode != -1) {
        		adapter.visitInsn(intConstCode);
			}
			else {
				adapter.visitIntInsn(SIPUSH, argumentTypes.length);
			}

            adapter.visitTypeInsn(Opcodes.ANEWARRAY, Type.getInternalName(Object.class));
        }
    	int widePlusSlotOffset = 0;
    	for (int arrCounter = 0; arrCounter < argumentTypes.length; arrCounter++) {
    		Type argumentType = argumentTypes[arrCounter];
    		// AASTORE consumes the array reference, so a copy must stay on the stack for the next
    		// element and for the caller.
    		adapter.visitInsn(DUP); // We always dup the top, which is the array.

            { // This block pushes the arrCounter value for filling in this array element
            	final int intConstCode = getIconstOpcode(arrCounter);
            	if (intConstCode != -1) {
            		adapter.visitInsn(intConstCode);
    			}
    			else {
    				adapter.visitIntInsn(SIPUSH, arrCounter);
    			}
            }

            // The idea here is that when the previous argument is wide, then the next argument is
            // in another slot
            if (arrCounter != 0 && isWide(argumentTypes[arrCounter - 1]))
            	widePlusSlotOffset++;

            // Each earlier long or double takes two local slots, which is what widePlusSlotOffset
            // adds. For an instance method (long, int), the long is read from slot 1 and the int
            // from slot 1 + 1 + 1 = 3.
            int slotIndex = isStatic ? arrCounter : arrCounter + 1; // Add 1 for an object instance, which is in slot zero for instance methods
            adapter.visitIntInsn(loadOpcode(argumentType), slotIndex + widePlusSlotOffset);

            // Primitives are boxed with valueOf before storing, because the array holds Objects.
            if (isPrimitive(argumentType)) {
                adapter.visitMethodInsn(INVOKESTATIC, getBoxedInternalName(argumentType), "valueOf",
                        getValueOfDescriptor(argumentType));
            }

            // The stack before this is array, array, index, value. Afterwards only the array is
            // left.
            adapter.visitInsn(AASTORE);
    	}
    }

    /**
     * This returns the ICONST opcode for -1 to 5, or -1 as a marker that the caller must use
     * SIPUSH or BIPUSH.
     */
    public static int getIconstOpcode(int argCount) {
    	switch (argCount) {
		case -1:
			return ICONST_M1;
		case 0:
			return ICONST_0;
		case 1:
			return ICONST_1;
		case 2:
			return ICONST_2;
		case 3:
			return ICONST_3;
		case 4:
			return ICONST_4;
		case 5:
			return ICONST_5;
		}
		return -1;
    }

    /**
     * Pushes a Class array holding the classes of the given argument types onto the stack, using a shared array from
     * {@link ObjectShare} where one fits.
     *
     * @param adapter to use to push instructions
     * @param classVersion the class file version of the instrumented class
     * @param isStatic flag that tells us if the observed method is static
     * @param argumentTypes are the types of arguments
     */
    public static void pushClassArray(final AdviceAdapter adapter, int classVersion, boolean isStatic, final Type[] argumentTypes) {
        // If there are no arguments, then just use an empty array
        if (argumentTypes.length == 0) {
        	adapter.getStatic(Type.getType(ObjectShare.class), "EMPTY_CLASS_ARRAY", Type.getType(ObjectShare.EMPTY_CLASS_ARRAY.getClass()));
        	return;
        }

        if (argumentTypes.length == 1) {
        	if ("java/lang/String".equals(argumentTypes[0].getClassName())) {
        		adapter.getStatic(Type.getType(ObjectShare.class), "SINGLE_STRING_ARRAY", Type.getType(ObjectShare.EMPTY_CLASS_ARRAY.getClass()));
        		return;
        	}
        }

        if (argumentTypes.length == 2) {
        	if ("java/lang/String".equals(argumentTypes[0].getClassName()) && "java/lang/String".equals(argumentTypes[1].getClassName())) {
        		adapter.getStatic(Type.getType(ObjectShare.class), "DOUBLE_STRING_ARRAY", Type.getType(ObjectShare.EMPTY_CLASS_ARRAY.getClass()));
        		return;
        	}
        	else if ("java/io/File".equals(argumentTypes[0].getClassName()) && "java/lang/String".equals(argumentTypes[1].getClassName())) {
        		adapter.getStatic(Type.getType(ObjectShare.class), "FILE_STRING_ARRAY", Type.getType(ObjectShare.EMPTY_CLASS_ARRAY.getClass()));
        		return;
        	}
        }

        // Otherwise build the array element by element
        {
        	final int intConstCode = getIconstOpcode(argumentTypes.length);
        	if (intConstCode != -1) {
        		adapter.visitInsn(intConstCode);
			}
			else {
				adapter.visitIntInsn(SIPUSH, argumentTypes.length);
			}
        }

        adapter.visitTypeInsn(Opcodes.ANEWARRAY, Type.getInternalName(Class.class));

        for (int arrCounter = 0; arrCounter < argumentTypes.length; arrCounter++) {
            Type argumentType = argumentTypes[arrCounter];
            adapter.visitInsn(DUP); // Dup the top, which is the array.

            { // This block pushes the arrCounter value for filling in this array element
            	final int intConstCode = getIconstOpcode(arrCounter);
            	if (intConstCode != -1) {
            		adapter.visitInsn(intConstCode);
    			}
    			else {
    				adapter.visitIntInsn(SIPUSH, arrCounter);
    			}
            }

            // push a class onto the stack
            if (isPrimitiveValueType(argumentType)) {
                // Boxed.TYPE is the primitive Class (e.g. int.class), not the boxed class.
                adapter.visitFieldInsn(GETSTATIC, getBoxedType(argumentType).getInternalName(), "TYPE", CLASS_DESCRIPTOR);
            } else { // a class that's not primitive
                pushTypeLiteral(adapter, argumentType, classVersion);
            }

            adapter.visitInsn(AASTORE);
        }
    }

    /** Checks whether the type is a primitive value type other than void. */
    public static boolean isPrimitiveValueType(Type t){
        return isIntLike(t) || t == Type.DOUBLE_TYPE || t == Type.LONG_TYPE || t == Type.FLOAT_TYPE;
    }

    /**
     * Tests if a class represents a type.
     *
     * @param clazz the class to test being a type
     * @param type the type to test against
     * @return true if the class is the specified type; false if not
     */
    public static boolean isTypeOf(Class<?> clazz, Type type) {
        return Type.getType(clazz).equals(type);
    }


    /**
     * Tests whether a modifier can represent an instrumentable methodNode, e.g. not static, abstract, or native.
     *
     * @param modifiers the modifiers to test
     * @return true if the methodNode associated with the modifiers can be instrumented; false if not
     */
    public static boolean isInstrumentableModifier(final int modifiers) {
        if (!Modifier.isStatic(modifiers) && !Modifier.isAbstract(modifiers) && !Modifier.isNative(modifiers)) {
            return true;
        }
        return false;
    }


    /**
     * Creates a new temporary local of type {@link Object} and stores the boxed return value of the original method in it.
     *
     * @param adapter the instrumented adapter
     * @param opcode the return opcode for the method
     * @param desc the descriptor of the method
     * @param isConstructor when true, slot zero (the new object) is stored for RETURN and ATHROW; otherwise null is
     *            stored
     * @return int value of the newly created local slot
     */
    public static int boxReturnValue(AdviceAdapter adapter, int opcode, String desc, boolean isConstructor) {
        // The new local is typed Object, so every return kind is stored boxed.
        int retValLocalIndex = adapter.newLocal(Type.getType(Object.class));

        // For ATHROW the exception stays on the stack untouched, and only the extra value pushed
        // here is stored.
        if (opcode == RETURN || opcode == ATHROW) {
            // there's no return value to box
            if (isConstructor) {
                adapter.visitIntInsn(Opcodes.ALOAD, 0);
            } else {
                adapter.visitInsn(Opcodes.ACONST_NULL);
            }
        } else if (opcode == ARETURN) {
            // there's an explicit return type, but it's an Object
            adapter.visitInsn(Opcodes.DUP);
        } else if (opcode == LRETURN || opcode == DRETURN) {
            // there is some wide numerical type being returned
            adapter.visitInsn(Opcodes.DUP2);
            // DUP2 is used because a long or double fills two stack words. The original value is
            // kept for the real return and the copy is boxed.
            adapter.visitMethodInsn(Opcodes.INVOKESTATIC, AsmTypes.getBoxedInternalName(Type.getReturnType(desc)), "valueOf",
                    AsmTypes.getValueOfDescriptor(Type.getReturnType(desc)));
        } else {
            // generic method call to box any boxable numerical type
            adapter.visitInsn(Opcodes.DUP);
            adapter.visitMethodInsn(Opcodes.INVOKESTATIC, AsmTypes.getBoxedInternalName(Type.getReturnType(desc)), "valueOf",
                    AsmTypes.getValueOfDescriptor(Type.getReturnType(desc)));
        }

        // This pops the boxed copy, leaving the original return value or exception on the stack as
        // before.
        adapter.storeLocal(retValLocalIndex);

        return retValLocalIndex;
    }


    /**
     * Pushes the class literal of a method's return type onto the stack, using the boxed class for primitives and
     * {@link Void} for void.
     *
     * @param mv the method visitor to use
     * @param classByteCodeVersion the class file version of the instrumented class
     * @param retType the method descriptor whose return type is pushed
     */
    public static void pushBoxedReturnType(MethodVisitor mv, int classByteCodeVersion, String retType) {
        final Type type = Type.getReturnType(retType);
        // Void is not primitive under isPrimitive, so it reaches the next branch and is pushed as
        // Void.class.
        if (AsmTypes.isPrimitive(type)) {
            pushTypeLiteral(mv, AsmTypes.getBoxedType(type), classByteCodeVersion);
        } else if (type == Type.VOID_TYPE) {
            pushTypeLiteral(mv, Type.getType(Void.class), classByteCodeVersion);
        } else {
            pushTypeLiteral(mv, type, classByteCodeVersion);
        }
    }

    /** Pushes the class for an internal name, using Class.forName for class files older than Java 5. */
    public static void pushClassLiteral(MethodVisitor mv, String returnTypeName, int classByteCodeVersion) {
        final Type tt = Type.getType("L"+returnTypeName+";");
        // LDC of a class constant needs class file version 49 or later. V1_1 is encoded with a
        // minor version in its high bits, so it compares above V1_5 and must be excluded
        // explicitly.
        if (classByteCodeVersion >= Opcodes.V1_5 && classByteCodeVersion != Opcodes.V1_1) {
            mv.visitLdcInsn(tt);
        }
        else {
            mv.visitLdcInsn(returnTypeName.replace('/', '.'));
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/Class", "forName",
                "(Ljava/lang/String;)Ljava/lang/Class;");
        }
    }

    /** Pushes the class for a type, using Class.forName for class files older than Java 5. */
    private static void pushTypeLiteral(MethodVisitor mv, Type type, int classByteCodeVersion) {
        // The same version rule applies as in pushClassLiteral. Older class files load the class
        // by its dotted name at run time.
        if (classByteCodeVersion >= Opcodes.V1_5 && classByteCodeVersion != Opcodes.V1_1) {
            mv.visitLdcInsn(type);
        }
        else {
            mv.visitLdcInsn(type.getInternalName().replace('/', '.'));
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/Class", "forName",
                "(Ljava/lang/String;)Ljava/lang/Class;");
        }
    }

    /**
     * Scans a directory of class files under the current user's workspace and verifies them.
     *
     * @param args user provided arguments on the line
     * @throws IOException for any file reading problems.
     */
    public static void main(String[] args) throws IOException {
        final String usersMavenHome = "/Users/"+PrivilegedProperties.getSystemProperty("user.name")+"/Documents/Workspaces/ExampleWorkspace/engine-compatibility-tests/target/classes";

        int numClasses =  countClassFiles(new File(usersMavenHome));
        System.out.println("Classes scanned: "+numClasses);
    }

    /**
     * Scans directory for all files with the -AFTER.class ending and verifies if the ASM bytecode is correct.
     *
     * @param argument a path to a directory
     * @return the number of class files scanned.
     * @throws IOException for any file reading problems.
     */
    public static int countClassesIn(String argument) throws IOException {
      return countClassFiles(new File(argument));
    }

      /**
       * Recursive method that will scan a directory for class files ending with "-AFTER.class", then verify the ASM is correct.
       *
       * @param dir the directory to scan for class files
       * @return the number of files scanned
       * @throws IOException for any file reading error
       */
    private static int countClassFiles(File dir) throws IOException {
        File[] contents = dir.listFiles();
        int successfulCount = 0;
        for (File file : contents) {
            if (file.isDirectory()) {
                successfulCount += countClassFiles(file);
            } else if (file.isFile()) {
                if (file.getName().endsWith("-AFTER.class")) {
                    // The count grows before reading, so files that fail to parse or verify are
                    // still counted.
                    successfulCount++;
                    // read the bytes of the classfile
                    try {
                        byte[] toAnalyze = FileUtils.readFileToByteArray(file);
                        ClassReader reader = new ClassReader(toAnalyze);
                        // The pass-through visitor only parses the header and constant pool.
                        // Malformed files throw here and reach the catch below.
                        reader.accept(new ClassVisitor(asmApiVersion()) {
							@Override
							public void visit(int version, int access, String name,
									String signature, String superName,
									String[] interfaces) {
								super.visit(version, access, name, signature, superName,
										interfaces);
							
							}
                        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG);
                        // Verification problems are printed to standard out and do not stop the
                        // scan.
                        CheckClassAdapter.verify(reader, false, new PrintWriter(System.out));
                    } catch (Exception e) {
                        // A failure in one file is reported and the scan goes on with the rest.
                        System.err.println(file.getAbsolutePath()+": "+e.getMessage());
                    }
                }
            }
        }
        return successfulCount;
    }

    /**
     * Invokes {@link EventController#isTracked}.
     *
     * @param adapter to use to call isTracked
     */
	public static void invokeIsTracked(AdviceAdapter adapter) {
        // The descriptor comes from the reflected method, so it follows changes to the isTracked
        // signature.
        adapter.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            Type.getInternalName(EventController.class),
            "isTracked",
            Type.getMethodDescriptor(isTrackedMethod));
	}


    /**
     * Emits a guard that jumps to the given label when the event controller is disabled or when either of its
     * scope trackers holds a non-zero value.
     *
     * @param adapter the instrumented adapter
     * @param start the label jumped to when the guard fails
     */
	public static void emitTrackingGuard(final AdviceAdapter adapter, final Label start) {
        // Execution falls through only when enabled is true and both scope values are zero. Any
        // other case jumps to start.
        adapter.getStatic(EVENT_CONTROLLER_TYPE, "enabled", Type.BOOLEAN_TYPE);
        // IFEQ jumps when the boolean is false (zero).
        adapter.visitJumpInsn(Opcodes.IFEQ, start);
        // samplingScope value must be zero
        adapter.getStatic(EVENT_CONTROLLER_TYPE, "samplingScope", BINARY_SCOPE_TRACKER_TYPE);
        adapter.invokeVirtual(
            BINARY_SCOPE_TRACKER_TYPE,
            new com.telrenix.contrast.org.objectweb.asm.commons.Method("get", "()Ljava/lang/Object;"));
        // get() returns Object, so the value is cast to Integer and unboxed before the int
        // comparison. A value that is not an Integer would throw ClassCastException at run time.
        adapter.checkCast(Type.getType(Integer.class));
        adapter.invokeVirtual(
            Type.getType(Integer.class),
            new com.telrenix.contrast.org.objectweb.asm.commons.Method("intValue", "()I"));
        // IFNE jumps when the unboxed value is not zero.
        adapter.visitJumpInsn(Opcodes.IFNE, start);
        // tracker value must be zero
        adapter.getStatic(EVENT_CONTROLLER_TYPE, "tracker", BINARY_SCOPE_TRACKER_TYPE);
        adapter.invokeVirtual(
            BINARY_SCOPE_TRACKER_TYPE,
            new com.telrenix.contrast.org.objectweb.asm.commons.Method("get", "()Ljava/lang/Object;"));
        adapter.checkCast(Type.getType(Integer.class));
        adapter.invokeVirtual(
            Type.getType(Integer.class),
            new com.telrenix.contrast.org.objectweb.asm.commons.Method("intValue", "()I"));
        adapter.visitJumpInsn(Opcodes.IFNE, start);

	}

    static {
        // Both final type fields are set here. This block runs after the earlier static
        // initialisers, in source order.
        EVENT_CONTROLLER_TYPE = Type.getType(EventController.class);

        BINARY_SCOPE_TRACKER_TYPE = Type.getType(BinaryScopeTracker.class);
    }
}
