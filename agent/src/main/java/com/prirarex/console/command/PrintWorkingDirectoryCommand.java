package com.prirarex.console.command;

import com.prirarex.console.AbstractCommand;
import com.prirarex.console.Console;

public class PrintWorkingDirectoryCommand extends AbstractCommand {

    public PrintWorkingDirectoryCommand() {
        super(new String[]{"- Display the current working directory."});
    }

    @Override
    public String execute(Console console, String[] args) {
        return console.currentDir();
    }
}
