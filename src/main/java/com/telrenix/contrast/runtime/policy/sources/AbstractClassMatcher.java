/*
 * Base for matchers that test a method identity; each subclass supplies matches and toString, and
 * the includeStatic flag tells callers whether static methods may be checked at all.
 */
package com.telrenix.contrast.runtime.policy.sources;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.model.MethodIdentity;

@DontObfuscate
public abstract class AbstractClassMatcher
{

  private boolean          includeStatic;

  public boolean shouldIncludeStatic()
  {
    return includeStatic;
  }

  public void setIncludeStatic(boolean includeStatic)
  {
    this.includeStatic = includeStatic;
  }

  public AbstractClassMatcher(boolean includeStatic)
  {
    this.includeStatic = includeStatic;
  }

  public abstract boolean matches(MethodIdentity identity);

  @Override
  public abstract String toString();

}
