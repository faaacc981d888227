package com.prirarex.console.command;

import com.prirarex.console.AbstractCommand;
import com.prirarex.console.Console;
import com.prirarex.console.PipeServer;

public class ConsoleConfigCommand extends AbstractCommand {

    public ConsoleConfigCommand() {
        super(true, new String[]{"- console configuration"});
    }

    @Override
    public String execute(Console console, String[] args) {
        if (args.length % 2 != 1) {
            return argumentsError(args.length);
        }

        for (int i = 1; i < args.length; i++) { //skip the first argument
            String key = args[i++];

            if ("fastResponse".equals(key)) {
                PipeServer.POLL_INTERVAL = Boolean.parseBoolean(args[i]) ? 100 : 1000;
            }
            if ("traceResponse".equals(key)) {
                LoggingCommand.traceResponses = Boolean.parseBoolean(args[i]);
            }
        }
        return "";
    }
}
