/*
 * Fluent builder that fills one ConfiguredCommand and registers it under its name when a terminal
 * on-method or withHandler is called; with no registry, it only fills the command. Each terminal
 * call sets one behaviour and then publishes the same object.
 */
package com.prirarex.console;

import java.lang.instrument.UnmodifiableClassException;

public class CommandBuilder {

	String name;
	CommandRegistry registry;

	/**
	 * There is one command instance per builder, so repeated terminal calls register this same
	 * object again under the name.
	 */
	ConfiguredCommand builder = new ConfiguredCommand();

	public CommandBuilder() {
		super();
	}

	public CommandBuilder(String name, CommandRegistry registry) {
		super();
		this.name = name;
		this.registry = registry;
	}

	public CommandBuilder withArgs(String... args) {
		builder.setArgs(args);
		return this;
	}

	public CommandBuilder withArgumentCounts(int... count) {
		builder.setArgCounts(count);
		return this;
	}

	public CommandBuilder expert() {
		builder.expert = true;
		return this;
	}

	public void onRunnable(Runnable action) {
		builder.setAction(action);
		publish();
	}

	public void onProvider(OutputProvider strProvider) {
		builder.setProvider(strProvider);
		publish();
	}

	public void onHandler(Executor handler) {
		builder.setHandler(handler);
		publish();
	}

	/**
	 * Copies the usage lines and expert flag from an AbstractCommand; any other command supplies
	 * its toString as the single usage line.
	 */
	public void withHandler(Command cmd) {
		if (cmd instanceof AbstractCommand) {
			builder.expert = ((AbstractCommand) cmd).isExpert();
			builder.args = ((AbstractCommand) cmd).args;
		} else {
			builder.args = new String[] { cmd.toString() };
		}
		builder.setFallback(cmd);
		publish();
	}

	private void publish() {
		if (this.registry != null) {
			this.registry.register(name, builder);
		}
	}

	/**
	 * Callback that needs only the arguments, not the console.
	 */
	public static interface Executor extends Messages {
		String execute(String[] args) throws UnmodifiableClassException;
	}

	public static interface OutputProvider {
		String get();
	}

}
