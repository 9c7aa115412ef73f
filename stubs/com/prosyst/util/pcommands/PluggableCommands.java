/*
 * Stand-in for the framework console's command group API, which no package registry serves:
 * only the members that SimDBTool implements and the console stand-in calls.
 */
package com.prosyst.util.pcommands;

import java.io.PrintStream;

/**
 * A group of console commands, registered as a service with the properties "group" and
 * "description".
 */
public interface PluggableCommands {

	void executeCommand(String command, String[] args, PrintStream out);

	CommandInfo[] getCommandsInfo();

	String getGroupHelpMessage();

	String getGroupName();
}
