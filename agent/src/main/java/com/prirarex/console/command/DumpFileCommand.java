package com.prirarex.console.command;

import com.prirarex.console.AbstractCommand;
import com.prirarex.console.Console;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DumpFileCommand extends AbstractCommand {

    public DumpFileCommand() {
        super(new String[]{"file - Dump file contents."});
    }

    @Override
    public String execute(Console console, String[] args) {
        return readFile(console, args[1]);
    }

    private static String readFile(Console receiver, String file) {
        StringBuilder builder = new StringBuilder();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(new File(receiver.resolvePath(file))));

            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }

        return builder.toString();
    }
}
