package com.prirarex.console.command;

import com.prirarex.console.AbstractCommand;
import com.prirarex.console.Console;

import java.io.File;
import java.text.SimpleDateFormat;

public class ListDirectoryCommand extends AbstractCommand {

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public ListDirectoryCommand() {
        super(new String[]{"- List the current working directory."});
    }

    @Override
    public String execute(Console console, String[] args) {
        if (args.length > 1) {
            return listDirectory(console, args[1]);
        }
        return listCurrentDirectory(console);
    }


    protected String listCurrentDirectory(Console console) {
        return listDirectory(console, console.currentDir());
    }

    protected String listDirectory(Console receiver, String path) {
        File dir = null;
        if (receiver.currentDir().equals(path)) {
            dir = new File(receiver.currentDir());
        } else {
            dir = new File(receiver.resolvePath(path));
        }
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files == null) {
                return path + " - the directory cannot be read";
            }
            StringBuilder builder = new StringBuilder();
            for (File file : files) {
                if (file.isDirectory()) {
                    builder.append("<dir> ");
                } else {
                    builder.append("    ");
                }
                builder.append(file.getName()).append(" ").append(dateFormat.format(file.lastModified()))
                        .append(' ').append(file.length())
                        .append("\n");
            }
            return builder.toString();
        }
        return path + " - either it is not a directory or it does not exist";
    }

}
