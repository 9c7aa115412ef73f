/*
 * Stand-in for the framework console's command group API, which no package registry serves:
 * only the members that SimDBTool and the console stand-in call.
 */
package com.prosyst.util.pcommands;

/**
 * One command of a group: its names, a description and its parameters as pairs of name and
 * description.
 */
public class CommandInfo {

	private String[] names;
	private String description;
	private String[] params;

	public CommandInfo(String[] names, String description, String[] params) {
		this.names = names;
		this.description = description;
		this.params = params;
	}

	public String[] getNames() {
		return names;
	}

	public String getDescription() {
		return description;
	}

	public String[] getParams() {
		return params;
	}
}
