package com.prirarex.console.command;

import com.prirarex.console.AbstractCommand;
import com.prirarex.console.Console;

public class EchoCommand extends AbstractCommand {

    public EchoCommand() {
        super(new String[]{"text - Echo a text"});
    }

    @Override
    public String execute(Console console, String[] args) {
        if (args.length >= 2) {
            return args[1];
        }
        return "";
    }
}
