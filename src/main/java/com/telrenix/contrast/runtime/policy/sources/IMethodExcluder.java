/*
 * Contract for rejecting a method; true removes it from a dynamic source match.
 */
package com.telrenix.contrast.runtime.policy.sources;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.model.ContrastMethod;

@DontObfuscate
public interface IMethodExcluder
{
  boolean shouldExclude(ContrastMethod m);
}
