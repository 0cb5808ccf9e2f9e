/*
 * Prints command-line usage followed by one "\tname - description" line for each command in a list
 * built fresh on every call.
 */
package com.telrenix.contrast.runtime.agent.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Prints out the list of commands.
 */
public class HelpCommand extends Command {

    @Override
    public void execute(String[] args)  {
        // add more commands here as they're made
        List<Command> commands = new ArrayList<Command>();
        // Commands print in the order they are added here, and only commands added to this list
        // are shown.
        commands.add(new InstallCommand());
        commands.add(new InfoCommand());
        commands.add(new DiagnosticCommand());
        commands.add(new VerifyCommand());
        commands.add(new OverridesCommand());

        System.out.println("Usage: java -jar contrast.jar <command action> [arguments]");
        System.out.println("The commands are as follows:");
        
        for (Command cmd : commands) {
            // The tab is printed separately so that each command line is indented under the
            // heading.
            System.out.print("\t");
            System.out.println(cmd.getName() + " - " + cmd.getDescription());
        }
    }

    @Override
    public String getName() {
        return "help";
    }

    @Override
    public String getDescription() {
        return "print this stuff out.";
    }

}
