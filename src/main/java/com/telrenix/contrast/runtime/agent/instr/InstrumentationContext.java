/*
 * Mutable holder for facts about one class as it is loaded and rewritten: its names, code source,
 * loader, supertypes, raw bytes, access flags and a ChangeResult that records what instrumentation
 * did. Each field is set and read through a plain accessor pair with no checks or copying, so a
 * getter returns whatever a caller last stored, or null (0 for flags) until set. Listeners read
 * the flags and the ChangeResult from it while building their ClassVisitor chain.
 */
package com.telrenix.contrast.runtime.agent.instr;

import com.telrenix.contrast.runtime.agent.ChangeResult;
import com.telrenix.contrast.runtime.agent.DontObfuscate;

import java.security.CodeSource;
import java.util.Set;

@DontObfuscate
public class InstrumentationContext {


  private String className;
  /** the name of the class being loaded, e.g. com/foo/Bar */
  private String internalClassName;

  private CodeSource codeSource;

  private ClassLoader loader;

  /**
   * Shared record of adapters and changes; listeners and visitors append to it and mark it
   * changed.
   */
  private ChangeResult changer;

  private Set<String> ancestors;

  /** name of superclass, internal name. e.g. com/foo/Bar */
  private String superClassName;

  private String[] interfaces;

  /**
   * Stored and returned by reference, so every caller sees the same array.
   */
  private byte[] bytecode;

  /**
   * Access flags of the class; AppClassListener tests them with Modifier.isInterface to skip
   * interfaces.
   */
  private int flags;

  public void setClassName(String name) { className = name; }

  public String getClassName() { return className; }

  public void setCodeSource(CodeSource codeSource) {
    this.codeSource = codeSource;
  }

  public CodeSource getCodeSource() { return this.codeSource; }

  public void setLoader(ClassLoader loader) {
    this.loader = loader;
  }

  public ClassLoader getLoader() {
    return this.loader;
  }

  public void setChanger(ChangeResult changer) {this.changer = changer;}

  public ChangeResult getChanger() { return this.changer; }

  public Set<String> getAncestors() {
    return ancestors;
  }

  public void setAncestors(Set<String> ancestors) {
    this.ancestors = ancestors;
  }

  public String getSuperClassName() {
    return superClassName;
  }

  public void setSuperClassName(String s) {
    this.superClassName = s;
  }

  public String[] getInterfaces() {
    return interfaces;
  }

  public void setInterfaces(String[] interfaces) {
    this.interfaces = interfaces;
  }

  public void setInternalClassName(String name) { internalClassName = name; }

  public String getInternalClassName() { return internalClassName; }

  public void setBytecode(byte[] bytes) { this.bytecode = bytes; }

  public byte[] getBytecode() { return bytecode; }

  public int getFlags() {
    return flags;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

}
