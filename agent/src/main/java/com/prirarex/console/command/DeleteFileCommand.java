package com.prirarex.console.command;

import com.prirarex.console.AbstractCommand;
import com.prirarex.console.Console;

import java.io.File;

public class DeleteFileCommand extends AbstractCommand {

    public DeleteFileCommand() {
        super(new String[]{"name - Delete file or directory"});
    }

    @Override
    public String execute(Console console, String[] args) {
        File f = new File(console.resolvePath(args[1]));
        return f.getAbsolutePath() + (f.delete() ? " deleted" : " not deleted");
    }
}
