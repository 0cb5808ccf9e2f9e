/*
 * Holds process-wide constants: empty arrays of several element types, parameter-type and argument
 * arrays for reflection calls, the platform line separator, one pretty-printing Gson instance and
 * a pool of internal class names. Every field is public static final and is set when the class
 * initializes, with the pool filled by the static block.
 */
package com.telrenix.contrast.runtime.util;

import com.telrenix.contrast.com.google.gson.Gson;
import com.telrenix.contrast.com.google.gson.GsonBuilder;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.Sensor;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@Sensor
@DontObfuscate
public class ObjectShare {

	/**
     * An empty String array.
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * An empty Object array.
     */
    public static final Object[] EMPTY_OBJ_ARRAY = new Object[0];

    /**
     * An empty Class array.
     */
    public static final Class<?>[] EMPTY_CLASS_ARRAY = new Class[0];

    /**
     * Shared empty String.
     */
    public static final String EMPTY_STRING = "";

    /**
     * Shared parameter type arrays for reflection calls.
     */
    public static final Class<?>[] SINGLE_BOOLEAN_ARRAY = new Class<?>[]{Boolean.TYPE};
    /**
     * These arrays match reflective signatures: one String, two Strings, and a File followed by a
     * String.
     */
    public static final Class<?>[] SINGLE_STRING_ARRAY = new Class<?>[]{String.class};
    public static final Class<?>[] DOUBLE_STRING_ARRAY = new Class<?>[]{String.class, String.class};
    public static final Class<?>[] FILE_STRING_ARRAY = new Class<?>[]{File.class, String.class};

    /**
     * Internal names of classes treated as bootstrapped.
     */
    public static final String[] BOOTSTRAPPED_CLASSES = new String[]{
            "java/io/BufferedReader", "java/io/PrintWriter", "java/io/File",
            "java/lang/StringBuilder", "java/lang/StringBuffer", "java/lang/String"};

    /**
     * Argument array holding Boolean.TRUE, matching a reflective call whose parameter types are
     * SINGLE_BOOLEAN_ARRAY.
     */
    public static final Object[] TRUE_OBJ_ARRAY = new Object[]{Boolean.TRUE};

    public static final StackTraceElement[] EMPTY_STACKTRACE_RAW = new StackTraceElement[0];

    public static final int[] EMPTY_INT_ARRAY = new int[0];

    public static final boolean[] EMPTY_BOOLEAN_ARRAY = new boolean[0];

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /**
     * Read once through PrivilegedProperties when the class initializes.
     */
    public static final String LINE_SEPARATOR = PrivilegedProperties.getSystemProperty("line.separator");

    /**
     * Pretty printing produces indented multi-line JSON. A Gson instance can be shared across
     * threads.
     */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * new String always yields a distinct object, never an interned literal, so compare this value
     * with equals, not ==.
     */
    public static final String PROGUARD_APACHE = new String(new char[]{'o', 'r', 'g', '.', 'a', 'p', 'a', 'c', 'h', 'e', '.'});

    /**
     * Pool of commonly used internal class names
     */
    public static final Map<String, String> STRING_POOL = new HashMap<String, String>();

    static {
        // Each key maps to an equal string, so get with any equal name returns this one pooled
        // instance. A name not listed returns null.
        STRING_POOL.put("java/io/Serializable", "java/io/Serializable");
        STRING_POOL.put("java/io/IOException", "java/io/IOException");
        STRING_POOL.put("java/security/PrivilegedAction", "java/security/PrivilegedAction");
        STRING_POOL.put("java/util/ListResourceBundle", "java/util/ListResourceBundle");
        STRING_POOL.put("java/lang/Runnable", "java/lang/Runnable");
        STRING_POOL.put("java/lang/Cloneable", "java/lang/Cloneable");
        STRING_POOL.put("java/util/concurrent/Callable", "java/util/concurrent/Callable");
        STRING_POOL.put("java/lang/annotation/Annotation", "java/lang/annotation/Annotation");
        STRING_POOL.put("java/lang/Enum", "java/lang/Enum");
        STRING_POOL.put("java/lang/Comparable", "java/lang/Comparable");
        STRING_POOL.put("java/lang/Enumeration", "java/lang/Enumeration");
        STRING_POOL.put("java/lang/Thread", "java/lang/Thread");
        STRING_POOL.put("java/io/InputStream", "java/io/InputStream");
        STRING_POOL.put("java/lang/Exception", "java/lang/Exception");
        STRING_POOL.put("java/lang/RuntimeException", "java/lang/RuntimeException");
        STRING_POOL.put("java/util/Iterator", "java/util/Iterator");
        STRING_POOL.put("java/util/Comparator", "java/util/Comparator");

    }

}
