/*
 * Describes a source method whose data is treated as untrusted. The track methods read target
 * codes: R is the return value, O is the object, P plus an index is one parameter and P* is every
 * parameter. flexiMatches filters a method first by class and inheritance setting, then by the
 * configured flags.
 */
package com.telrenix.contrast.runtime.policy.sources;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.model.ContrastMethod;
import com.telrenix.contrast.runtime.policy.SimplePattern;
import com.telrenix.contrast.runtime.policy.SourceMethod;
import com.telrenix.contrast.runtime.util.StringUtil;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@DontObfuscate
public class UntrustedDataSource extends SourceMethod{

    private static final Flag[] EMPTY_FLAGS = new Flag[] {};
    private static final Logger LOG = Logger.getLogger(UntrustedDataSource.class);

    private boolean deep;
    private boolean scoped;
    private Flag[] flags;
    private String[] targets;
  	/**
  	 * Defaults to ALL, so an inheritable source also matches the declared class itself unless this
  	 * is set to SUBCLASSES.
  	 */
  	private InheritanceTarget inheritanceTarget = InheritanceTarget.ALL;
  	private String[] identityTargets;

	private boolean enabled;

  public UntrustedDataSource(String id, String classPattern,  String[] modifiers) {
    super(id, new SimplePattern(classPattern), modifiers);
  }

  public UntrustedDataSource(String id, String classPattern, String[] modifiers, String identityTargets) {
    super(id, new SimplePattern(classPattern), modifiers);
    // A comma list such as a,b becomes two entries, with no trimming; when the text is empty,
    // identityTargets stays null.
    if(!StringUtil.isEmpty(identityTargets)) {
      this.identityTargets = identityTargets.split(",");
    }
  }

  public void setDeep(boolean deep) {
    this.deep = deep;
  }

  public boolean isDeep() {
    return deep;
  }

  public InheritanceTarget getInheritanceTarget() {
    return inheritanceTarget;
  }

  public void setInheritanceTarget(InheritanceTarget inheritanceTarget) {
    this.inheritanceTarget = inheritanceTarget;
  }

  public void setScoped(boolean scoped) {
    this.scoped = scoped;
  }

  public boolean isScoped() {
    return scoped;
  }

  public void setFlags(String[] flags) {
    this.flags = parseFlags(flags);
  }

  private Flag[] parseFlags(String[] flags) {
    List<Flag> parsed = new ArrayList<Flag>();
    // Names are upper-cased before lookup, so public maps to PUBLIC; an unknown name makes valueOf
    // throw, which is logged and the entry dropped, so the result can be shorter than the input.
    for (String f : flags) {
      try {
        parsed.add(Flag.valueOf(f.toUpperCase()));
      } catch (Exception e) {
        LOG.error("Problem converting modifier " + f);
      }
    }
    return parsed.toArray(EMPTY_FLAGS);
  }

  public Flag[] getFlags() {
    return flags;
  }

  public String[] getTargets() {
    return targets;
  }

  public void setTargets(String[] targets) {
    this.targets = targets;
  }

  public String[] getIdentityTargets() {
    return identityTargets;
  }

  @Override
  public String toString() {
    return "Source:" + super.toString() + "(id=" + getId() + ")";
  }

  public boolean isFlexiSource(){
    return "".equals(methodName.getSimplePattern());
  }

  public boolean trackParameter(int index) {
    boolean track = false;
    if(targets!=null&&targets.length>0) {
      for(String target : targets) {
        // P* matches any index, and otherwise the code must be exact for this index, such as P2
        // for index 2; the loop keeps going after a hit, but the result stays true.
        if(target.equals("P*")||("P"+index).equals(target)) {
          track = true;
        }
      }
    }
    return track;
  }

  public boolean trackParameters() {
    boolean track = false;
    if(getTargets()==null) {
      return track;
    }
    for(String t : getTargets()) {
      // Any code starting with P counts, including P* and P0.
      if(t.startsWith("P")) {
        return true;
      }
    }
    return track;
  }

  public boolean trackObject() {
    boolean track = false;
    if(targets!=null&&targets.length>0) {
      for(String target : targets) {
        if("O".equals(target)) {
          track = true;
        }
      }
    }
    return track;
  }

  public boolean trackReturn() {
    boolean track = false;
    if(targets!=null&&targets.length>0) {
      for(String target : targets) {
        if("R".equals(target)){
          track = true;
        }
      }
    }else {
      // With no targets configured, the return value is tracked by default.
      track = true;
    }
    return track;
  }

  public boolean flexiMatches(ContrastMethod method, Set<String> classes) {
    String dotClass = className.replace('.', '/');
    // Without inheritance, the method's class must equal className with dots turned into slashes,
    // so com.x.A must appear as com/x/A.
    if (!isInheritable() && !dotClass.equals(method.getClassName())) {
      return false;
    }
    if (isInheritable() && InheritanceTarget.ALL.equals(inheritanceTarget)) {
    	// For ALL, the converted name must be in classes or be the method's own class; for
    	// SUBCLASSES, only membership in classes counts.
    	if (!classes.contains(dotClass) && !method.getClassName().equals(dotClass)) {
    		return false;
    	}
    }else if (isInheritable() && InheritanceTarget.SUBCLASSES.equals(inheritanceTarget)) {
    	if(!classes.contains(dotClass)){
    		return false;
    	}
    }

    int mods = method.getFlags();
    // Every listed flag must be present on the method; flags is null until setFlags runs, so it
    // must be set first. For example, PUBLIC and STATIC together reject a public instance method.
    for (Flag m : flags) {
      if (Flag.PUBLIC.equals(m) && !Modifier.isPublic(mods)) {
        return false;
      }
      if (Flag.PRIVATE.equals(m) && !Modifier.isPrivate(mods)) {
        return false;
      }
      if (Flag.PROTECTED.equals(m) && !Modifier.isProtected(mods)) {
        return false;
      }
      if (Flag.STATIC.equals(m) && !Modifier.isStatic(mods)) {
        return false;
      }
      if (Flag.FINAL.equals(m) && !Modifier.isFinal(mods)) {
        return false;
      }
    }
    return true;
  }

	public void setEnabled(boolean b) {
		this.enabled = b;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
