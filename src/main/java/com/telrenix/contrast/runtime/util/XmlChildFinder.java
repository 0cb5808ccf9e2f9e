package com.telrenix.contrast.runtime.util;

import com.telrenix.contrast.nanoxml.XMLElement;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class XmlChildFinder {

	/**
     * Find a child element in an element that matches a given name. The matching child element is retrieved without
     * regard to case.
     *
     * @param elem
     *            The parent element to search through.
     * @param name
     *            The name of the child element to return.
     * @return The child element with the given name, or null if there is none.
     */
    public static XMLElement findChild(XMLElement elem, String name) {
        Enumeration children = elem.enumerateChildren();
        while (children.hasMoreElements()) {
            XMLElement child = (XMLElement) children.nextElement();
            // Only direct children are searched, and the first match in enumeration order wins.
            // name must not be null.
            if (name.equalsIgnoreCase(child.getName())) {
                return child;
            }
        }
        return null;
    }
    
    /**
     * Returns every direct child whose name matches, ignoring case, in enumeration order. When
     * none match it returns an empty list, never null.
     */
    public static List<XMLElement> findChildren(XMLElement elem, String name) {
    	List<XMLElement> list = new ArrayList<XMLElement>();
        Enumeration children = elem.enumerateChildren();
        while (children.hasMoreElements()) {
            XMLElement child = (XMLElement) children.nextElement();
            if (name.equalsIgnoreCase(child.getName())) {
                list.add(child);
            }
        }
        return list;
    }
	
}
