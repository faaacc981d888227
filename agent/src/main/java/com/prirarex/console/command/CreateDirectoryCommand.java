package com.prirarex.console.command;

import com.prirarex.console.AbstractCommand;
import com.prirarex.console.Console;

import java.io.File;

public class CreateDirectoryCommand extends AbstractCommand {

    public CreateDirectoryCommand() {
        super(new String[]{"directory - Create a directory."});
    }

    @Override
    public String execute(Console console, String[] args) {
        String result = "";
        for (int i = 1; i < args.length; i++) {
            String dir = args[i];
            result = createDirectory(console, dir);
            if (!result.equals("")) {
                return result;
            }
        }
        return result;
    }

    protected String createDirectory(Console console, String directory) {
        File dir = new File(console.resolvePath(directory));
        if (!dir.mkdirs()) {
            return "Failed to create directory '" + directory + "'";
        }
        return "Directory " + directory + " created";
    }
}
