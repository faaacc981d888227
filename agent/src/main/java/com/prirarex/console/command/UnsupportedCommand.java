package com.prirarex.console.command;

import com.prirarex.console.Command;
import com.prirarex.console.Console;

public class UnsupportedCommand implements Command {

    @Override
    public String execute(Console console, String[] args) {
        return "Supplied command is not supported - Enter '?' for list of valid commands";
    }
}
