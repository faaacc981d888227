package com.prirarex.console.command;

import com.prirarex.console.AbstractCommand;
import com.prirarex.console.Command;
import com.prirarex.console.CommandRegistry;
import com.prirarex.console.Console;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HelpCommand extends AbstractCommand {

    public static final String HELP_COMMAND = "?";

    private final CommandRegistry registry;

    public HelpCommand(CommandRegistry commandRegistry) {
        super(new String[]{"- Display this help menu."});
        this.registry = commandRegistry;
    }

    @Override
    public String execute(Console console, String[] args) {
        boolean expert = false;
        if (args.length == 2) {
            expert = "+".equals(args[1]);
        }
        StringBuilder builder = new StringBuilder();
        Map<String, Command> commands = registry.getCommands();
        int nameLen = 0;
        int descStartLength = 0;
        List<String[]> helps = new ArrayList<String[]>();
        for (Map.Entry<String, Command> entry : commands.entrySet()) {
            //if expert OR it is not an expert command, then display
            if (expert || !(entry.getValue() instanceof AbstractCommand) || !((AbstractCommand) entry.getValue()).isExpert()) {
                String command = entry.getKey();
                nameLen = Math.max(nameLen, command.length());
                String[] helpLines = entry.getValue().toString().split("\n");
                for (String line : helpLines) {
                    descStartLength = Math.max(descStartLength, line.indexOf('-'));
                    if (command != null) {
                        helps.add(new String[]{command, line});
                        command = null; //only display command on first line
                    } else {
                        helps.add(new String[]{"", line});
                    }
                }
            }
        }
        for (String[] help : helps) {
            int pos = help[1].indexOf('-');

            String command = "";
            String description = "- No help provided";

            if (pos != -1) {
                command = help[1].substring(0, pos);
                description = help[1].substring(pos);
                //make sure the hyphen is followed by a space
                if (!description.startsWith("- ")) {
                    description = description.replaceFirst("-", "- ");
                }
            }

            builder.append(padRight(help[0], nameLen + 1))
                    .append(padRight(command, descStartLength + 1))
                    .append(description).append("\r\n");
        }
        return builder.toString();
    }
}
