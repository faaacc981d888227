package com.prirarex.console.command;

import com.prirarex.console.Command;
import com.prirarex.console.Console;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class WriteFileCommand implements Command {
    private final String path;

    public WriteFileCommand(String file) {
        super();
        this.path = file;
    }

    @Override
    public String execute(Console console, String[] args) throws IOException {
        String text = args[1];
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(new File(console.resolvePath(path))));
            writer.write(text);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
        return "File " + path + " created";
    }
}
