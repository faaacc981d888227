/*
 * Contract for registering commands by name, looking them up from tokens and creating builders
 * bound to the registry.
 */
package com.prirarex.console;

import java.util.Map;

public interface CommandRegistry {

	public abstract Command findCommand(String[] args);

	public abstract Map<String, Command> getCommands();

	public abstract void register(String command, Command commandObject);

	public abstract CommandBuilder newBuilder(String name);

}
