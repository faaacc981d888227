package com.prirarex.console.command;

import com.prirarex.console.Command;
import com.prirarex.console.Console;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

public class LoggingCommand implements Command {
    private final Command delegate;

    private static Logger log = LoggerFactory.getLogger("CommandConsole");

    //Whether the command responses are logged
    public static boolean traceResponses = true;

    public LoggingCommand(Command delegate) {
        this.delegate = delegate;
    }

    @Override
    public String execute(Console receiver, String[] args) {
        try {
            log.info("Executing command:" + Arrays.asList(args));
            String output = delegate.execute(receiver, args);
            if (traceResponses) {
                log.info("Returned:" + output);
            }
            return output;
        } catch (Throwable t) {
            log.warn("Error executing command", t);
            StringWriter sw = new StringWriter();
            sw.write("Error executing command\n");
            t.printStackTrace(new PrintWriter(sw));
            return sw.toString();
        }
    }
}
