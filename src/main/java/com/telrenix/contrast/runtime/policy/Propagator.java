package com.telrenix.contrast.runtime.policy;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;

import java.util.Arrays;

/**
 * The propagator node represents a single propagation edge.
 * 
 *
 */
@DontObfuscate
public class Propagator extends ExactPolicyNode implements Cloneable {

	Logger log = Logger.getLogger(Propagator.class);
	
	/**
	 * A specific instruction for removing or adding tainted parameters/etc.
	 * 
	 *
	 */
	@DontObfuscate
	public static enum Command {
		/** Make tainted */
		ALL,
		/** Insert after the specified index */
		INSERT, 
		/** Append to the specified parameters */
		APPEND, 
		/** Remove the tainting */
		REMOVE, 
		/** Replace the tainting */
		REPLACE, 
		/** Only keep substring set */
		SUBSET, 
		/** General case were the taint moves from one location to another */
		KEEP,
		/** Guess the propagation */
		GUESS
	}

	/**
	 * The direction of propagation.
	 * 
	 *
	 */
	@DontObfuscate
	public static enum Type {
		/**
		 * The letter before the 2 decides what isTracked inspects: P the arguments, O the target
		 * object, and A either of them.
		 */
		P2O,
		P2A,
		P2R,
		O2R,
		O2P,
		O2A,
		O2O,
		A2R,
		A2A
	}
	
	/** The type of propagation this object should use P1 P2 O R */
	Type type;
	
	/** The exact command this object should take, remove add replace etc. */
	Command command;
	
	/** The id of the propagator */
	String id;
	
	/** The parameter indexes to track if the command is part of the propagation */
	int [] taintedParameters;
	
	/** List of arguments that correspond to the command */
    String[] commandArguments;

    /** The integer values of the command arguments so we don't have to do it on the fly. */
    int[] integerCommandArguments;
    
    /** Marks which command arguments are literal values rather than parameter indexes */
    boolean[] literalCommandArguments = new boolean[2];

    /** If this edge is a scoping edge. */
    boolean scoped;
    
    /** Should we propagate based on tagging of the method return value? */
    boolean returnTracked;
    
    /** Deep */
    boolean deep;
    
    /**
     * Get the propagator type (obj->arg, arg->obj, etc.)
     * @return the type
     */
	public Type getType() {
	    return type;
    }

	/**
	 * Set the type
	 * @param type the propagator type for this propagator
	 */
	public void setType(Type type) {
	    this.type = type;
    }

	/**
	 * If the parameter of the method propagates this will return true
	 * @param paramIndex
	 * @return true if it propagates
	 */
	public boolean doesParameterPropagate(int paramIndex) {
		// A linear scan; taintedParameters must be set or this throws.
		for (int cam=0;cam<taintedParameters.length;cam++)
		{
			if (taintedParameters[cam]==paramIndex)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the string command arguments
	 * @return the command arguments
	 */
    public String [] getCommandArguments() {
    	return commandArguments;
    }
	
	/**
	 * Get a specific parameter value.
	 * 
	 * Literal arguments return their own value; the others are indexes
	 * into the method arguments.
	 * 
	 * @param index the index of the intger command argument
	 * @param args the arguments to this method
	 * @return the integer value of the arguments
	 */
	public int getParameterValue(int index, Object [] args) {
		// Configuration problems are only logged here, and execution carries on to the lookup
		// below.
		if (commandArguments==null||commandArguments.length==0||integerCommandArguments==null||integerCommandArguments.length==0) {
			log.error("Configuration problem 1 with command parameters for "+getId());
		}
		// Literal values are returned before args is looked at, so they work even when args is
		// null.
		if (literalCommandArguments!=null&&literalCommandArguments[index]) {
	        return integerCommandArguments[index];
	    }

	    if (args==null||index > integerCommandArguments.length ||integerCommandArguments[index]>args.length)
	    {
	        log.error("Configuration problem 2 with command parameters for "+getId());
	    }
		// The referenced method argument must be a boxed Integer, or the cast throws. For example,
		// after parsing ["P2","0"], index 0 returns (Integer) args[1] and index 1 returns 0.
		return (Integer)args[integerCommandArguments[index]]; 
		 
	}
	
	/**
	 * Ctor
	 */
	public Propagator() {
	    
	}
	
	/**
	 * Set the command
	 * @param command the command to do
	 */
	public void setCommand(Command command) {
		this.command = command;
	}
	
	/**
	 * Get the tainted parameters associated with this propagator
	 * @return tainted parameters
	 */
	public int[] getTaintedParameters() {
	    return taintedParameters;
    }
	
	/**
	 * Set the tainted parameters associated with this object
	 * @param taintedParameters parameters associated with this object
	 */
	public void setTaintedParameters(int[] taintedParameters) {
	    this.taintedParameters = taintedParameters;
    }

	/**
	 * Get the ID of this propagator
	 * @return this id
	 */
    public String getId() {
        return id;
    }
    
    /**
     * Set the id of this propagator
     * @param id this propagators id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Get the command for this propagator
     * @return the propagator command
     */
	public Command getCommand() {
	    return command;
    }
	
	/**
	 * Set the string command arguments
	 * @param commandArguments the command arguments at this edge
	 */
	public void setCommandArguments(String[] commandArguments) {
	    this.commandArguments = commandArguments;
    }

	public boolean isReturnTracked() {
	    return returnTracked;
    }

	public void setReturnTracked(boolean returnTracked) {
	    this.returnTracked = returnTracked;
    }
	
	/**
	 * "P" followed by a number names a 1-based method parameter and is stored 0-based, so "P2"
	 * becomes 1. Any other value is a literal integer. Each element must be non-empty and numeric,
	 * or charAt or parseInt throws.
	 */
	public void parseCommandArguments(String[] args) {
        // The same array is kept as commandArguments and then edited in place, so afterwards
        // getCommandArguments returns "2" rather than "P2".
        setCommandArguments(args);
        integerCommandArguments = new int[args.length];
        literalCommandArguments = new boolean[args.length];
        // A single empty string means no arguments. The arrays still hold one entry, with value 0
        // and not literal.
        if (args.length!=1||(args[0]).length()>0) {
            for (int cam=0;cam<args.length;cam++) {
                if (args[cam].charAt(0)=='P') {
                    args[cam] = args[cam].substring(1);
                    integerCommandArguments[cam] = Integer.parseInt(args[cam])-1;
                }
                else{
                    literalCommandArguments[cam] = true;
                    integerCommandArguments[cam] = Integer.parseInt(args[cam]);
                }
            }
        }
	}
	
	public void setLiteralCommandArguments(boolean[] literal) {
	    this.literalCommandArguments = literal;
	}
	
	public void setIntegerCommandArguments(int[] args) {
	    this.integerCommandArguments = args;
	}
	
	/**
	 * Check if this is tracked 
	 * 
	 * @param target
	 * @param arguments
	 * @param result
	 * @return true if this object has been detected as tracked
	 */
	public boolean isTracked(Object target, Object [] arguments, Object result) {
        // type must be set, because a switch on a null enum throws.
        switch (type) {
            case P2A:
            case P2O:
            case P2R:
                return EventController.isTracked(arguments);
            case O2A:
            case O2R:
            case O2P:
            case O2O:
                return EventController.isTracked(target);
            case A2A:
            case A2R:
                return EventController.isTracked(arguments) || EventController.isTracked(target);
        }
        return false;
	}
	
	@Override
	public Propagator clone() {
	    // Builds a fresh Propagator and copies only the fields set below. new String(id) requires
	    // id to be non-null.
	    Propagator newOne = new Propagator();
	    newOne.setId(new String(this.id));
	    newOne.setCommand(this.command);
	    newOne.setLiteralCommandArguments(this.literalCommandArguments!=null?this.literalCommandArguments.clone():null);
	    newOne.setIntegerCommandArguments(this.integerCommandArguments!=null?this.integerCommandArguments.clone():null);
	    newOne.setCommandArguments(this.commandArguments!=null?this.commandArguments.clone():null);
	    newOne.setTaintedParameters(this.taintedParameters!=null?this.taintedParameters.clone():null);
	    newOne.setType(this.type);
	    newOne.setScoped(this.scoped);
	    newOne.setDeep(this.deep);
	    newOne.setReturnTracked(this.returnTracked);
	    return newOne;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// This extends the inherited hash with the propagator's own fields. scoped, deep,
		// returnTracked and the parsed argument arrays are left out, the same as in equals.
		int result = super.hashCode();
		result = prime * result + ((command == null) ? 0 : command.hashCode());
		result = prime * result + Arrays.hashCode(commandArguments);
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + Arrays.hashCode(taintedParameters);
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The parent equals already returns false for null or a different class.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		Propagator other = (Propagator) obj;
		if (command != other.command)
			return false;
		if (!Arrays.equals(commandArguments, other.commandArguments))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (!Arrays.equals(taintedParameters, other.taintedParameters))
			return false;
		if (type != other.type)
			return false;
		return true;
	}

    public boolean isScoped() {
        return scoped;
    }

    public void setScoped(boolean scoped) {
        this.scoped = scoped;
    }

    public boolean isDeep() {
        return deep;
    }

    public void setDeep(boolean deep) {
        this.deep = deep;
    }

    @Override
    public String toString() {
        // Produces, for example, "Propagator p1:a.B.m(int)*".
        return "Propagator "+id+":"+super.toString();
    }

	

}
