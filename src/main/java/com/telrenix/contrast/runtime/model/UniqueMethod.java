/*
 * Describes a method by its declaring class, its name and the names of its parameter and return
 * types, which are parsed from a JVM method descriptor using ASM's Type. Equality and hashing use
 * only the declaring class, the name and the parameter names. Overloads therefore differ, but
 * methods that differ only in return type or modifiers compare equal. The modifier bits drive the
 * constructor, static, abstract and native checks, and getSignature formats the parts into a
 * readable line.
 */
package com.telrenix.contrast.runtime.model;

import com.telrenix.contrast.org.objectweb.asm.Type;
import com.telrenix.contrast.runtime.agent.DontObfuscate;

import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Represents a method identified by its declaring class, name and parameter types.
 * 
 * The modifiers are tracked but not used for equality, since they could be different with polymorphic classes.
 * 
 */
@DontObfuscate
public class UniqueMethod {
    private String name;
    private String declaringClass;
    private String returnTypeName;
    private String[] parameterTypeNames;
    
    private int modifiers;

    /**
     * The signature must be a method descriptor such as "(Ljava/lang/String;I)V", which gives
     * return type "void" and parameters {"java.lang.String", "int"}.
     */
    public UniqueMethod(String declaringClassType, String methodName, String methodSignature, int modifers) {
        name = methodName;
        declaringClass = declaringClassType;
        returnTypeName = Type.getReturnType(methodSignature).getClassName();
        parameterTypeNames = toClassNames(Type.getArgumentTypes(methodSignature));
        
        modifiers = modifers;
    }
    
    private String[] toClassNames(Type[] types) {
        String[] names = new String[types.length];
        
        int i = 0;
        for (Type type : types) {
            names[i++] = type.getClassName();                    
        }
        
        return names;
    }

    public String getName() {
        return name;
    }
     
    public void setName(String name) {
        this.name = name;
    }
    
    public String getDeclaringClassType() {
        return declaringClass;
    }
    
    public String getReturnTypeName() {
        return returnTypeName;
    }

    public void setReturnType(String returnType) {
        this.returnTypeName = returnType;
    }

    public String[] getParameterTypeNames() {
        return parameterTypeNames;
    }

    public void setParameterTypes(String[] parameterTypes) {
        this.parameterTypeNames = parameterTypes;
    }

    /**
     * Only the instance constructor name "<init>" counts; a static initializer named "<clinit>"
     * returns false.
     */
    public boolean isConstructor() {
        return "<init>".equals(name);
    }
    
    public boolean isInterfaceOrAbstract() {
        return Modifier.isInterface(modifiers) || Modifier.isAbstract(modifiers); 
    }
    
    public boolean isStatic() {
        return Modifier.isStatic(modifiers);
    }
    
    public int getModifiers() {
        return modifiers;
    }

    public void setModifiers(int modifiers) {
        this.modifiers = modifiers;
    }    
    
    /**
     * Returns a list names from a list of classes.
     * @param list
     * @return
     */
    public static String[] getNames(Class<?>[] list) {
        
        // Class.getName gives binary names for arrays, e.g. "[I" for int[], while
        // descriptor-derived names read "int[]", so the two forms differ for array types.
        String[] names = new String[list.length];

        for (int i = 0; i < list.length; i++) {
            names[i] = list[i].getName();
        }
        
        return names;
    }
    
    /**
     * Formats the method name with the arguments and return type.
     * @return
     */
    public String getSignature() {
        // For the example descriptor on method bar of class Foo this builds "void
        // Foo.bar(java.lang.String,int)"; a method with no parameters gives "()".
        StringBuilder signature = new StringBuilder();
        
        signature.append(getReturnTypeName() + " ");
        signature.append(getDeclaringClassType());
        signature.append(".");
        signature.append(getName());
        signature.append("(");
        
        String[] args = getParameterTypeNames();
        
        for (int i = 0; i < args.length; i++) {
            signature.append(args[i]);
            
            // The comma goes only between arguments, never after the last one.
            if (i < args.length - 1) {
                signature.append(",");
            }
        }
        signature.append(")");
        
        return signature.toString();
    }
    
    public boolean isRealCode() {
        return isReal(getModifiers());
    }
    
    /**
     * Checks any modifier set passed in, not just this method's; true means the method is neither
     * abstract, interface nor native, so it has a bytecode body.
     */
    public boolean isReal(int modifiers) {
        return (!Modifier.isAbstract(modifiers) && 
                        !Modifier.isInterface(modifiers) && 
                        !Modifier.isNative(modifiers));
    }
    
    @Override
    public String toString() {
        return getSignature();
    }
    
    @Override
    public int hashCode() {
        // Built from the same three parts that equals compares, so equal methods hash alike.
        // Changing the name or parameter types through the setters while the object is in a
        // hash-based collection leaves it stored under its old hash.
        return (getDeclaringClassType() + "." + getName()).hashCode() * 31 + Arrays.hashCode(getParameterTypeNames());
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UniqueMethod)) {
            return false;
        }
        
        UniqueMethod m = (UniqueMethod)obj;
        if (!getDeclaringClassType().equals(m.getDeclaringClassType())) {
            return false;
        }
        
        if (!getName().equals(m.getName())) {
            return false;
        }
        
        if (!Arrays.equals(getParameterTypeNames(), m.getParameterTypeNames())) {
            return false;
        }
        
        return true;
    }
}
