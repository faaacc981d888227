package com.prirarex.console.command;

import com.prirarex.console.AbstractCommand;
import com.prirarex.console.Console;

public class ChangeDirectoryCommand extends AbstractCommand {

    public ChangeDirectoryCommand() {
        super(new String[]{"directory - Change the current working directory to the provided arguments."});
    }

    @Override
    public String execute(Console console, String[] args) {
        if (args.length > 1) {
            return console.changeDir(args[1]);
        }
        return "";
    }
}
