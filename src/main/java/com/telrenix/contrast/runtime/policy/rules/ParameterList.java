/*
 * Pairs an array of parameters with an And or Or mode. Both start null and are filled only through
 * the setters, which keep the given array itself.
 */
package com.telrenix.contrast.runtime.policy.rules;

import com.telrenix.contrast.runtime.agent.DontObfuscate;

@DontObfuscate
public class ParameterList
{
	@DontObfuscate
	public enum Mode
	{
		And, Or
	}
	Mode mode;

	Parameter[] parameters;
	
	public Mode getMode()
    {
        return mode;
    }
	public Parameter[] getParameters()
    {
        return parameters;
    }
	public void setParameters(Parameter[] parameters)
    {
        this.parameters = parameters;
    }
	public void setMode(Mode mode)
    {
        this.mode = mode;
    }

		
}
