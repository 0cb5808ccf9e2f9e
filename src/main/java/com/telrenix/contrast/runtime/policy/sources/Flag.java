/*
 * Modifier names a source can require on a matched method.
 */
package com.telrenix.contrast.runtime.policy.sources;

import com.telrenix.contrast.runtime.agent.DontObfuscate;

@DontObfuscate
public enum Flag
{

	PUBLIC,PROTECTED,PRIVATE,STATIC,FINAL;

}
