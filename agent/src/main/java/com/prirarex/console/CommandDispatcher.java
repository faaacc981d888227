/*
 * Maps command names to commands and turns a tokenized line into the command to run. findCommand
 * looks up the first token, lets PipeCommand wrap the command when the line is piped, and wraps
 * the result in a LoggingCommand. Empty input or an unknown name yields the default command, which
 * is an UnsupportedCommand unless it is replaced. Built-in file, thread and help commands are
 * registered at construction, and servers and the ServerManager add more through register.
 */
package com.prirarex.console;

import com.prirarex.console.command.ChangeDirectoryCommand;
import com.prirarex.console.command.ConsoleConfigCommand;
import com.prirarex.console.command.CreateDirectoryCommand;
import com.prirarex.console.command.DeleteFileCommand;
import com.prirarex.console.command.DisconnectCommand;
import com.prirarex.console.command.DumpFileCommand;
import com.prirarex.console.command.EchoCommand;
import com.prirarex.console.command.HelpCommand;
import com.prirarex.console.command.ListDirectoryCommand;
import com.prirarex.console.command.LoggingCommand;
import com.prirarex.console.command.PipeCommand;
import com.prirarex.console.command.PrintWorkingDirectoryCommand;
import com.prirarex.console.command.ThreadDumpCommand;
import com.prirarex.console.command.UnsupportedCommand;
import com.prirarex.console.parser.ArgumentSplitter;
import com.prirarex.console.parser.DefaultArgumentSplitter;

import java.util.Map;
import java.util.TreeMap;

public class CommandDispatcher implements CommandRegistry {

	/**
	 * The TreeMap keeps commands sorted by name.
	 */
	private final Map<String, Command> commands;
	/**
	 * Splits raw lines into tokens; ConsoleSession reads this field directly and
	 * ServerManager.setTokenizer replaces it.
	 */
	ArgumentSplitter tokenizer;

	private Command defaultCommand;

	public CommandDispatcher() {
		this.commands = new TreeMap<String, Command>();
		this.defaultCommand = new UnsupportedCommand();
		this.tokenizer = new DefaultArgumentSplitter();

		register("?", new HelpCommand(this));
		register("quit", new DisconnectCommand());
		register("cd", new ChangeDirectoryCommand());
		register("ls", new ListDirectoryCommand());
		register("pwd", new PrintWorkingDirectoryCommand());
		register("mkdir", new CreateDirectoryCommand());
		register("cat", new DumpFileCommand());
		register("rm", new DeleteFileCommand());
		register("echo", new EchoCommand());
		register("thread", new ThreadDumpCommand());
		register("ccfg", new ConsoleConfigCommand());
	}

	void clearCommands() {
		this.commands.clear();
	}

	public Command findCommand(String[] args) {

		// A null or empty token array skips lookup, so lookupCommand never receives an empty array
		// from here.
		if (args == null || args.length <= 0) {
			return defaultCommand;
		}

		Command command = lookupCommand(args);
		if (command != null) {
			command = runCommand(command, args);
			// Only found commands are wrapped for logging; the default command is returned as it
			// is.
			return new LoggingCommand(command);
		} else {
			return defaultCommand;
		}
	}

	public Command lookupCommand(String[] args) {
		// Names must match the first token exactly, including case.
		return commands.get(args[0]);
	}

	public Command runCommand(Command command, String[] args) {
		return PipeCommand.wrapIfPiped(command, args, this);
	}

	public Map<String, Command> getCommands() {
		return commands;
	}

	public void register(String command, Command commandObject) {

		// A null name replaces the default command instead of adding a map entry.
		if (command == null) {
			defaultCommand = commandObject;
		} else {
			commands.put(command, commandObject);
		}
	}

	public CommandBuilder newBuilder(String commandName) {
		return new CommandBuilder(commandName, this);
	}

	public String[] skipArgs(String[] args, int offset) {
		// Example: five arguments with offset 3 give a two-element array holding the last two; an
		// offset larger than the length throws NegativeArraySizeException.
		String[] remainingArgs = new String[args.length - offset];
		System.arraycopy(args, offset, remainingArgs, 0, (args.length - offset));
		return remainingArgs;
	}

}
