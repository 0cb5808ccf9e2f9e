package com.telrenix.contrast.runtime.agent.plugins.security.controller;

import com.telrenix.contrast.runtime.policy.rules.Event;
import com.telrenix.contrast.runtime.policy.rules.Rule;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for collecting objects to which tags should be propagated.
 */
public class ObjectGraphCollector {

	/**
	 * Plain prefix match; "org.w3c" has no trailing dot, so any class name with that prefix is
	 * excluded.
	 */
	private static final String[] EXCLUDED_PACKAGE_PREFIXES = new String[] {
		"sun.", "java.", "javax.", "com.sun.", "org.w3c"
	};
	
	/**
	 * Subclasses of these types are excluded as well.
	 */
	private static List<Class<?>> IO_TYPES = Arrays.asList(new Class<?>[]{
		InputStream.class,
		OutputStream.class,
		PrintWriter.class,
		Reader.class,
		Writer.class,
	});
	
	class TraversalState {
		int maxDepth = 0;
		int maxNodes = 0;
		int currentDepth = 0;
		HashMap<String, String> stringCache = new HashMap<String, String>();
		HashMap<Object, Integer> visitCounts = new HashMap<Object, Integer>();
	}

	/**
	 * Collect all the objects reachable from the source object with the default depth
	 * and traversal node maximums.
	 * @param o Root object for traversal
	 * @return Reachable objects
	 */
	public Set<Object> collectObjects(Object o) {
		// Default limits: depth 10, nodes 10.
		return collectObjects(o, 10, 10, null);
	}
	
	/**
	 * Collect all the objects reachable from the source object.
	 * @param o Root object for traversal
	 * @param maxDepth Maximum field depth
	 * @param maxNodes Maximum node count, stored but not enforced
	 * @param excludedPackages Not used
	 * @return Reachable objects
	 */
	public Set<Object> collectObjects(Object o, int maxDepth, int maxNodes, String[] excludedPackages) {
		
		TraversalState state = new TraversalState();
		state.maxDepth = maxDepth;
		state.maxNodes = maxNodes;
		
		return collect(o, state);
	}
	
	@SuppressWarnings("all")
	protected static Set<Object> collect(Object o, TraversalState state) {
		Set<Object> retSet = new HashSet<Object>();
		
		if (o == null) {
			return retSet;
		}

		try {
			// The root counts as depth 1, so maxDepth 10 reaches the root plus nine levels. The
			// finally block undoes this on every exit, including early returns. There is no
			// visited check; the depth cap alone bounds cycles.
			state.currentDepth++;
			
			if (state.currentDepth > state.maxDepth) {
				// cap max depth
				return retSet;
			}

			Class clazz = o.getClass();

			if (isLeafType(clazz)) {
				// skip leaf types, they have no references that can possibly be
				// tainted.
				return retSet;
			} else if (clazz.isArray()) {
				// closer inspection for arrays
				int size = Array.getLength(o);

				// Elements of primitive arrays come back boxed and produce nothing; the array
				// object itself is never added.
				for (int i = 0; i < size; i++) {
					Object array_element = Array.get(o, i);
					
					if (array_element != null) {
						retSet.addAll(collect(array_element, state));
					}
				}

				// we've processed every element of the array at this point,
				// don't need to
				// inspect the raw array instance itself
				return retSet;
			} else {
				// closer look for collection key/values
				if (List.class.isAssignableFrom(clazz)) {
					// Only String instances are ever added to the result; lists, sets and maps
					// contribute only what their elements yield.
					List l = (List) o;
					for (Object elem : l) {
						 retSet.addAll(collect(elem, state));
					}
				} else if (Set.class.isAssignableFrom(clazz)) {
					Set s = (Set) o;
					for (Object elem : s) {
						retSet.addAll(collect(elem, state));
					}
				} else if (Map.class.isAssignableFrom(clazz)) {
					Map m = (Map) o;
					// Both keys and values are followed.
					for (Object key : m.keySet()) {
						retSet.addAll(collect(key, state));
						retSet.addAll(collect(m.get(key), state));
					}
				} else if (clazz.equals(String.class)) {
					retSet.add(o);
				} else {
					if (!isTraversable(clazz)) {
						// filtered out by package or I/O type
						return retSet;
					}
					// getDeclaredFields does not include superclass fields.
					Field[] fields = clazz.getDeclaredFields();
					
					for (int i=0; i < fields.length; i++) {
						// only inspect non-static fields
						if (!Modifier.isStatic(fields[i].getModifiers()) && !fields[i].isSynthetic()) {
							fields[i].setAccessible(true);
							try {
								Object value = fields[i].get(o);
								
								if (value != null) {
									retSet.addAll(collect(value, state));
								}
							} catch (Exception e) {
								// A field that cannot be read is printed and skipped; traversal
								// continues with the next field.
								e.printStackTrace();
						}
					}
				}
			}
		}
		} finally {
			state.currentDepth--;
		}
		
		return retSet;
	}

 // note: returns true for wrapper primitives
	private static boolean isLeafType(Class<?> clazz) {
		// Character and Byte are not listed, but as java.lang classes they are stopped by
		// isTraversable.
		return (clazz.isPrimitive() || clazz == Object.class
				|| clazz.equals(Boolean.class) || clazz.equals(Short.class)
				|| clazz.equals(Integer.class) || clazz.equals(Long.class)
				|| clazz.equals(Float.class) || clazz.equals(Double.class));
	}

	private static boolean isTraversable(Class<?> clazz) {
		String className = clazz.getName();
		
		for (String pre : EXCLUDED_PACKAGE_PREFIXES) {
			if (className.startsWith(pre)) {
				// java/jsp/servlet objects + fields not traversable
				return false;
			}
		}
		
		for (Class iClass : IO_TYPES) {
			if (iClass.isAssignableFrom(clazz)) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Prints the objects collected from a sample Event.
	 */
	public static void main (String [] args) {
		com.telrenix.contrast.runtime.policy.rules.Rule r = new Rule();
		r.setCategory("category");
		r.setId("rule-id");
		r.setName("r=na");

		Event e = new Event(r);
		e.setDisallowedObjectTags(new String[]{"xcv", "bar"});

		ObjectGraphCollector collector = new ObjectGraphCollector();
		for (Object o : collector.collectObjects(e)) {
			System.out.println(o);
		}
	}
}
