package com.prirarex.console.command;

import com.prirarex.console.AbstractCommand;
import com.prirarex.console.Console;

public class DisconnectCommand extends AbstractCommand {

    public DisconnectCommand() {
        super(new String[]{"- To disconnect."});
    }

    @Override
    public String execute(Console console, String[] args) {
        console.close();
        return "Client disconnected";
    }
}
