package com.prirarex.console.command;

import com.prirarex.console.AbstractCommand;
import com.prirarex.console.Console;

import java.text.DecimalFormat;
import java.util.Map;

public class ThreadDumpCommand extends AbstractCommand {

    public ThreadDumpCommand() {
        super(new String[]{
                "- Dumps threads status",
                "details - Dumps threads status and stacktraces"
        });
    }

    private String dumpThreads(boolean details) {
        //scan for top-level thread group
        ThreadGroup topLevelThreadGroup = Thread.currentThread().getThreadGroup();
        while (topLevelThreadGroup.getParent() != null) {
            topLevelThreadGroup = topLevelThreadGroup.getParent();
        }
        StringBuilder builder = new StringBuilder();
        Thread[] threads = new Thread[topLevelThreadGroup.activeCount() + 50];
        int threadCount = topLevelThreadGroup.enumerate(threads);
        builder.append("Running threads: " + threadCount + '\n');
        DecimalFormat format = new DecimalFormat("000 ");
        DecimalFormat priority_format = new DecimalFormat("00 ");
        for (int i = 0; i < threadCount; i++) {
            builder.append(format.format(i) + ": ");
            String name = crop(threads[i].getName(), 30, "...");
            builder.append(" Name: " + padRight(name, 31));
            int priority = threads[i].getPriority();
            builder.append(" Priority: " + priority_format.format(priority) + " ");
            if (threads[i].isAlive()) {
                builder.append(" Alive ");
            } else {
                builder.append("       ");
            }
            if (threads[i].isDaemon()) {
                builder.append(" Daemon ");
            } else {
                builder.append("        ");
            }
            if (threads[i].isInterrupted()) {
                builder.append(" Interrupted ");
                builder.append('\n');
            } else {
                builder.append('\n');
            }
        }
        if (details) {
            //thread stacks
            Map stacks = Thread.getAllStackTraces();

            for (int i = 0; i < threadCount; i++) {
                StackTraceElement[] stack = (StackTraceElement[]) stacks.get(threads[i]);
                if (stack == null) {
                    continue;
                }
                String name = crop(threads[i].getName(), 60, "...");
                builder.append("\nName: " + padRight(name, 31)).append('\n');
                for (StackTraceElement element : stack) {
                    builder.append(element).append('\n');
                }
            }
        }
        return builder.toString();
    }

    @Override
    public String execute(Console console, String[] args) {
        return dumpThreads(args.length == 2);
    }
}
