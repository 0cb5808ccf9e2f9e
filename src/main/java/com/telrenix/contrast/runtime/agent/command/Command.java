package com.telrenix.contrast.runtime.agent.command;

/**
 * Represents a command that the user wants to run.
 * 
 */
public abstract class Command {

    /**
     * Takes no arguments; input reaches a command only through execute's args.
     */
    public Command() {
        super();
    }

    /**
     * Executes the command
     * @param args from the user
     */
    public abstract void execute(String[] args);

    /**
     * Get the action String for this command. The same one that appears
     * on the command line to run this command.
     * 
     * @return action name
     */
    public abstract String getName();

    /**
     * Get a description of this command, shown in the help output.
     * 
     * @return description
     */
    public abstract String getDescription();

    // short-hand usage
    protected static final String USAGE = "Usage: java -jar contrast.jar";
}
