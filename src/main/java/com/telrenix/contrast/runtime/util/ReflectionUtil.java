/*
 * Reflection helpers for looking inside objects. They read fields by name through findField, which
 * covers only the instance's own declared fields. Fields and values are sorted into
 * wrapper-and-String types versus everything else. JVM type names are turned into source-style
 * names, and classes and their ancestors are searched for methods. ARRAY_TYPE_NAMES is a shared
 * static map filled in the static block. isTypeName, readableTypeName, classFromReadableName and
 * isSimpleValue all read it, so any entry added to it changes what they return.
 */
package com.telrenix.contrast.runtime.util;

import com.telrenix.contrast.org.apache.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReflectionUtil {

    /**
     * The "BOXED_TYPES" array contains a list of type literals
     * that represent all of the global context's wrapped
     * primitive types. This includes the Boolean, Byte, Character,
     * Short, Integer, Long, String, Double, and Float classes.
     *
     */
    private static final Class[] BOXED_TYPES = {
        Boolean.class,
        Byte.class,
        Character.class,
        Short.class,
        Integer.class,
        Long.class,
        String.class,
        Double.class,
        Float.class
    };

    /**
     * Object arguments come back unchanged. The primitive overloads below rely on autoboxing at
     * the return, so box(5) yields an Integer and box('x') a Character.
     */
    public static Object box(Object arg) {
        return arg;
    }

    public static Object box(byte arg) {
        return arg;
    }

    public static Object box(boolean arg) {
        return arg;
    }

    public static Object box(char arg) {
        return arg;
    }

    public static Object box(short arg) {
        return arg;
    }

    public static Object box(int arg) {
        return arg;
    }

    public static Object box(long arg) {
        return arg;
    }

    /**
     * double and float use explicit constructors, so each call creates a new wrapper instead of
     * going through valueOf; results still compare equal with equals.
     */
    public static Object box(double arg) {
        return new Double(arg);
    }

    public static Object box(float arg) {
        return new Float(arg);
    }

    /**
     * Returns true if @name is the name of a type,
     * otherwise, false.
     */
    public static boolean isTypeName(String name) {

        // Keys are array descriptors such as "[I", so "[I" counts as a type name here but "int[]"
        // and class names such as "java.lang.String" do not.
        Object o = ARRAY_TYPE_NAMES.get(name);
        if (o != null) {
            return true;
        }

        // Primitive keywords count as type names; "void" is not among them.
        String[] primitives = {"boolean", "char", "byte", "short", "int", "long", "double", "float"};

        for (String p : primitives) {
            if (p.equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Maps the JVM descriptor of each one-dimensional primitive array to its source spelling.
     * Multi-dimensional and object arrays have no entry. The map is public and non-final, so
     * outside code can change it.
     */
    public static Map<String, String> ARRAY_TYPE_NAMES = new HashMap<String, String>();
    /**
     * ANDed with the method's modifier bits before Modifier.toString in methodSignature.
     */
    public static final int MODIFIER_MASK = 1343;
    static {
        ARRAY_TYPE_NAMES.put("[Z", "boolean[]");
        ARRAY_TYPE_NAMES.put("[B", "byte[]");
        ARRAY_TYPE_NAMES.put("[C", "char[]");
        ARRAY_TYPE_NAMES.put("[S", "short[]");
        ARRAY_TYPE_NAMES.put("[I", "int[]");
        ARRAY_TYPE_NAMES.put("[J", "long[]");
        ARRAY_TYPE_NAMES.put("[D", "double[]");
        ARRAY_TYPE_NAMES.put("[F", "float[]");
    }

    /**
     * Builds the name followed by comma-separated parameter types with no spaces. For
     * String.indexOf(String, int) the result is "indexOf(java.lang.String,int)". Return type and
     * modifiers do not appear in the result.
     */
    public static String methodSignature(Method method) {
        StringBuilder b = new StringBuilder("");

        // modifiers and return type are computed but not part of the signature
        @SuppressWarnings("unused") String modifierString = Modifier.toString(method.getModifiers() & MODIFIER_MASK);
        @SuppressWarnings("unused") String returnTypeName = readableTypeName(method.getReturnType().getName());
        b.append(method.getName() + "(");
        Class[] paramTypes = method.getParameterTypes();
        for (int i = 0; i < paramTypes.length; i++) {
            b.append(readableTypeName(paramTypes[i].getName()));
            if (i != paramTypes.length - 1) {
                b.append(",");
            }
        }
        b.append(")");
        return b.toString();
    }

    /**
     * Looks only at fields declared by the runtime class of inst, so an inherited field throws
     * NoSuchFieldException. Access is enabled so private fields can be read. All the typed getters
     * below go through here.
     */
    public static Field findField(Object inst, String name) throws Exception {
        Field f = inst.getClass().getDeclaredField(name);
        f.setAccessible(true);

        return f;
    }

    public static Field makeAccessible(Object inst, Field f) {
        f.setAccessible(true);
        return f;
    }

    public static String getStringField(Object inst, String name) throws Exception {
        Field f = findField(inst, name);
        // A null field value comes back as null; a non-String value throws ClassCastException.
        return (String)f.get(inst);
    }

    public static Object getFieldAsString(Object inst, String name) throws Exception {
        Field f = findField(inst, name);
        // A null field value throws NullPointerException here, because toString is called on it.
        return f.get(inst).toString();
    }

    public static Class[] getClassArrayField(Object inst, String name) throws Exception {
        Field f = findField(inst, name);
        Class[] result = (Class[])f.get(inst);
        return result;
    }


    public static Object[] getObjectArrayField(Object inst, String name) throws Exception {
        Field f = findField(inst, name);
        // Array covariance lets any reference array pass this cast, such as a String[], but a
        // primitive array such as int[] throws ClassCastException.
        Object[] result = (Object[])f.get(inst);
        return result;
    }

    /**
     * Splits off the package at the last dot, then rewrites array descriptors. "[I" becomes
     * "int[]" through the map, and "java.util.Map" or "int" comes back unchanged. A descriptor
     * with no map entry, such as "[[I", is returned as given.
     */
    public static String readableTypeName(String name) {
        String packageName = "";

        int idx = name.lastIndexOf(".");
        if (idx > 0) {
            packageName = name.substring(0, idx);
        }
        String clsName = name.substring(idx + 1);
        if (clsName.startsWith("[")) {
            String arrayName = ARRAY_TYPE_NAMES.get(name);
            if (arrayName != null) {
                return arrayName;
            }
        } else if (clsName.endsWith(";")) {
            clsName = clsName.substring(0, clsName.length() - 1);
            clsName += "[]";
        }
        if (idx > 0) {
            return packageName + "." + clsName;
        }
        return clsName;
    }

    /**
     * "java.util.Map" gives "java.util"; a name without a dot gives "".
     */
    public static String packageOf(String className) {
        int idx = className.lastIndexOf(".");
        if (idx == -1) {
            return "";
        }

        return className.substring(0, idx);
    }

    /**
     * Matches a field on the exact runtime class of its current value, not its declared type, so a
     * primitive int field (read as Integer) qualifies. Static fields qualify too. A field can be
     * added at most once, because a value has only one class. A null value throws inside the try
     * and is printed, so that field is left out.
     */
    public static List<Field> getBoxedTypeFields(Object o) {

        List<Field> fields = new ArrayList<Field>();

        Field[] iffields = o.getClass().getDeclaredFields();
        for (Field f : iffields) {
            for (Class<?> cls : BOXED_TYPES) {
                try {
                    f.setAccessible(true);
                    Object value = f.get(o);
                    if (value.getClass().equals(cls)) {
                        fields.add(f);
                    }
                } catch (Exception e) {
                    e.printStackTrace();  // TODO this is probably bad
                }
            }
        }
        return fields;
    }

    /**
     * Adds each field whose current value is not of a boxed type. A null value throws before the
     * add, so a null-valued field appears in neither this list nor getBoxedTypeFields.
     */
    public static List<Field> getNonBoxedTypeFields(Object o) {

        List<Field> fields = new ArrayList<Field>();

        Field[] iffields = o.getClass().getDeclaredFields();
        for (Field f : iffields) {
            boolean skipSimple = false;
            try {
                f.setAccessible(true);
                Object value = f.get(o);

                for (Class<?> cls : BOXED_TYPES) {
                    if (value.getClass().equals(cls)) {
                        skipSimple = true;
                    }
                }
                if (!skipSimple) {
                    fields.add(f);
                }

            } catch (Exception e) {
                e.printStackTrace();  // TODO this is probably bad
            }
        }
        return fields;
    }

    // ----------------------------
    //
    // Boolean
    //
    // ----------------------------

    public static boolean isBooleanField(Field field) {
        // These is...Field checks look at the declared type and accept both the primitive and its
        // wrapper.
        return (field.getType().equals(boolean.class) || field.getType().equals(Boolean.class));
    }

    public static boolean isStringField(Field field) {
        return field.getType().equals(String.class);
    }

    public static boolean getBooleanField(Object inst, String name) throws Exception {
        Field f = findField(inst, name);
        // Field.get returns primitives already wrapped, so this cast and unboxing work for
        // primitive and wrapper fields alike. A null Boolean throws NullPointerException when
        // unboxed; the other typed getters behave the same way.
        return (Boolean)f.get(inst);
    }

    // ----------------------------
    //
    // Short
    //
    // ----------------------------

    public static boolean isShortField(Field field) {
        return (field.getType().equals(short.class) || field.getType().equals(Short.class));
    }

    public static short getShortField(Object inst, String name) throws Exception {
        Field f = findField(inst, name);
        return (Short)f.get(inst);
    }

    // ----------------------------
    //
    // Integer
    //
    // ----------------------------

    public static boolean isIntField(Field field) {
        return (field.getType().equals(int.class) || field.getType().equals(Integer.class));
    }

    public static int getIntField(Object inst, String name) throws Exception {
        Field f = findField(inst, name);
        return (Integer)f.get(inst);
    }

    // ----------------------------
    //
    // Long
    //
    // ----------------------------

    public static boolean isLongField(Field field) {
        return (field.getType().equals(long.class) || field.getType().equals(Long.class));
    }

    public static long getLongField(Object inst, String name) throws Exception {
        Field f = findField(inst, name);
        return (Long)f.get(inst);
    }

    // ----------------------------
    //
    // Float
    //
    // ----------------------------

    public static boolean isFloatField(Field field) {
        return (field.getType().equals(float.class) || field.getType().equals(Float.class));
    }

    /**
     * Decides from the class's modifier bits alone.
     */
    public static boolean isAbstractOrInterface(Class<?> clazz) {

        int modifiers = clazz.getModifiers();
        return Modifier.isAbstract(modifiers) || Modifier.isInterface(modifiers);
    }

    public float getFloatField(Object inst, String name) throws Exception {
        Field f = findField(inst, name);
        return (Float)f.get(inst);
    }

    // ----------------------------
    //
    // Double
    //
    // ----------------------------

    public static boolean isDoubleField(Field field) {
        return (field.getType().equals(double.class) || field.getType().equals(Double.class));
    }

    public static double getDoubleField(Object inst, String name) throws Exception {
        Field f = findField(inst, name);
        return (Double)f.get(inst);
    }

    // ----------------------------
    //
    // Character
    //
    // ----------------------------

    public static boolean isCharField(Field field) {
        return (field.getType().equals(char.class) || field.getType().equals(Character.class));
    }

    public static char getCharField(Object inst, String name) throws Exception {
        Field f = findField(inst, name);
        return (Character)f.get(inst);
    }

    // ----------------------------
    //
    // Byte
    //
    // ----------------------------

    public static boolean isByteField(Field field) {
        return (field.getType().equals(byte.class) || field.getType().equals(Byte.class));
    }

    public static byte getByteField(Object inst, String name) throws Exception {
        Field f = findField(inst, name);
        return (Byte)f.get(inst);
    }

    /**
     * Scans the map's values linearly, so only one-dimensional primitive array names resolve. For
     * example, "int[]" finds key "[I" and Class.forName returns int[].class. Any other name
     * returns null.
     */
    public static Class classFromReadableName(String readableName) {

        for (String key : ARRAY_TYPE_NAMES.keySet()) {
            if (ARRAY_TYPE_NAMES.get(key).equals(readableName)) {
                try {
                    return Class.forName(key);
                } catch (ClassNotFoundException e) {
                  return null;
                }
            }
        }
        return null;
    }

    /**
     * Compares exact classes, so a String counts as boxed here; a null argument throws
     * NullPointerException.
     */
    public static boolean isBoxedType(Object o) {

        for (Class<?> clazz: BOXED_TYPES) {
            if (clazz.equals(o.getClass())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Simple means boxed-type values plus one-dimensional primitive arrays, found by the class
     * name being a map key: new int[3] has the name "[I". Object arrays such as String[] are not
     * simple.
     */
    public static boolean isSimpleValue(Object o) {
        // FIXME: if the object isn't Serializable but is something we trust (e.g., a String)
        // our serialize/deserialize logic won't care.
        for (Class<?> clazz: BOXED_TYPES) {
            if (clazz.equals(o.getClass())) {
                return true;
            }
        }
        String readableName = o.getClass().getName();
        if (ARRAY_TYPE_NAMES.get(readableName) != null) {
            return true;
        }
        return false;
    }

   /**
    * Simple values return true without being written. Anything else is serialized into memory, and
    * a NotSerializableException, being an IOException, gives false. Exceptions that are not
    * IOExceptions propagate.
    */
   public static boolean isSerializable(Object o) {
        java.io.ObjectOutputStream oos = null;
        byte[] bytes = null;
        try {
            // simple values aren't actually serialized by our engine
            if (isSimpleValue(o)) {
                return true;
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(o);
            IOUtils.closeQuietly(oos);
            bytes = bos.toByteArray();
            // The ObjectOutputStream constructor writes a stream header, so any successful write
            // leaves a non-empty array.
            return bytes.length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * getMethods includes inherited public methods. The first method with that name wins, and
     * among overloads the order is not specified.
     */
    public static Method findPublicMethod(Class<?> cls, String name) {
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Checks whether a method with the specified name and parameter types exists in the class or one of its
     * ancestors. Will ignore access modifiers (to handle protected/private/package-access methods).
     */
    public static boolean hasMethod(Class<?> cls, String methodName, String[] parameterTypes) {
        // Searches getDeclaredMethods on every class and interface in the hierarchy, so private
        // and protected methods are found. Parameter names must use Class.getName form, such as
        // "java.lang.String", "int" or "[I".
        for (Class<?> clazz : getClassHierarchy(cls)) {

            Method[] methods = clazz.getDeclaredMethods();
            for (Method m : methods) {
                if (matchesSignature(clazz, m, methodName, parameterTypes)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares the name and each parameter type name in order; the return type is not compared.
     */
    private static boolean matchesSignature(Class<?> clazz, Method m, String methodName, String[] parameterTypes) {
        if (m.getName().equals(methodName)) {
            Class<?>[] actualParameterTypes = m.getParameterTypes();
            if (actualParameterTypes.length == parameterTypes.length) {
                boolean allMatch = true;
                for (int i = 0; i < actualParameterTypes.length; i++) {
                    allMatch = allMatch && actualParameterTypes[i].getName().equals(parameterTypes[i]);
                }
                if (allMatch) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The list runs from the root superclass down, and each level's interfaces come before the
     * class itself. For C extends Object implements I, the result is [Object, I, C]. An interface
     * reachable along several paths appears more than once.
     */
    public static List<Class<?>> getClassHierarchy(Class<?> clazz) {
        List<Class<?>> hierarchy = new ArrayList<Class<?>>(5);
        Class<?> superclass = clazz.getSuperclass();
        if (superclass != null) {
            hierarchy.addAll(getClassHierarchy(superclass));
        }
        hierarchy.addAll(getInterfacesRecursive(clazz));
        hierarchy.add(clazz);
        return hierarchy;
    }

    private static Collection<? extends Class<?>> getInterfacesRecursive(Class<?> clazz) {
        List<Class<?>> interfaces = new ArrayList<Class<?>>();
        for (Class<?> iface : clazz.getInterfaces()) {
            interfaces.add(iface);
            interfaces.addAll(0, getInterfacesRecursive(iface));
        }
        return interfaces;
    }

    /**
     * Sets a static field, bypassing private/protected modifiers.
     *
     * This method performs the following steps: - get the field - set it to accessible - stamp the value
     *
     */
    public static void setStaticField(Class<?> clazz, String fieldName, String fieldValue) throws Exception {
        // Only fields declared directly on clazz are found. The null receiver works because the
        // field is static, and the value is always a String.
        Field field = null;
        field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, fieldValue);
    }
}
