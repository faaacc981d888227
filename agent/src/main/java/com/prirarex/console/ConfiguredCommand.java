/*
 * Command whose behaviour CommandBuilder sets piece by piece. execute first checks the argument
 * count against the allowed list, then runs the first behaviour present in a fixed order: action,
 * provider, handler, then fallback command. A result that equals one of the shared error texts, or
 * is null, is turned into a full message with usage.
 */
package com.prirarex.console;

import java.io.IOException;
import java.lang.instrument.UnmodifiableClassException;

class ConfiguredCommand extends AbstractCommand {
	public static final String OK_MESSAGE = "OK";
	/**
	 * Allowed values of args.length; null disables the check.
	 */
	int[] argCounts;
	Runnable action;
	CommandBuilder.Executor handler;
	CommandBuilder.OutputProvider provider;
	Command fallback;

	public ConfiguredCommand() {
		// Starts with one empty usage line until setArgs replaces it.
		super("");
		argCounts = null;
	}

	protected void setArgs(String[] arguments) {
		this.args = arguments;
	}

	protected void setArgCounts(int... count) {
		this.argCounts = count;
	}

	protected void setAction(Runnable action) {
		this.action = action;
	}

	protected void setHandler(CommandBuilder.Executor handler) {
		this.handler = handler;
	}

	protected void setProvider(CommandBuilder.OutputProvider provider) {
		this.provider = provider;
	}

	protected void setFallback(Command fallback) {
		this.fallback = fallback;
	}

	@Override
	public String execute(Console console, String[] args) throws IOException, UnmodifiableClassException {
		if (argCounts != null) {
			if (!isExpectedCount(args.length)) {
				return argumentsError(args.length);
			}
		}
		if (action != null) {
			action.run();
			// An action returns nothing, so a fixed OK is reported.
			return OK_MESSAGE;
		}
		if (provider != null) {
			return provider.get();
		}

		String message = dispatch(console, args);

		return resolveMessage(message, args.length);
	}

	private String resolveMessage(String message, int numberOfArgs) {
		// Example: a handler returning ARGUMENTS_ERROR for a 3-token line becomes "Invalid
		// arguments number:3" plus the usage lines.
		if (ARGUMENTS_ERROR.equals(message)) {
			return argumentsError(numberOfArgs);
		} else if (FORMAT_ERROR.equals(message) || message == null) {
			return formatError();
		}
		return message;
	}

	private String dispatch(Console console, String[] args) throws IOException, UnmodifiableClassException {
		if (handler != null) {
			return handler.execute(args);
		} else {
			// Used when no handler is set; CommandBuilder.withHandler supplies this fallback.
			return fallback.execute(console, args);
		}

	}

	private boolean isExpectedCount(int len) {
		for (int i : argCounts) {
			if (i == len) {
				return true;
			}
		}
		return false;
	}

}
