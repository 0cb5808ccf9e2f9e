package com.telrenix.contrast.runtime.policy.sources;

import com.telrenix.contrast.runtime.agent.DontObfuscate;

/**
 * UntrustedDataSource defaults to ALL. flexiMatches reads this only when the source is
 * inheritable.
 */
@DontObfuscate
public enum InheritanceTarget
{

  // whether method should be tracked on based class and sub classes, or only
  // the sub classes?

  ALL,SUBCLASSES

}
