package com.prirarex.console.command;

import com.prirarex.console.Command;
import com.prirarex.console.CommandDispatcher;
import com.prirarex.console.Console;

import java.io.IOException;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.List;

public class PipeCommand implements Command {

    List<PipeStage> stages;

    public PipeCommand(List<PipeStage> stages) {
        this.stages = stages;

    }

    public static Command wrapIfPiped(Command fallback, String[] argv, CommandDispatcher dispatcher) {
        if (hasPipeOperator(argv)) {
            return new PipeCommand(parseStages(argv, dispatcher));
        } else {
            return fallback;
        }
    }

    private static boolean hasPipeOperator(String[] argv) {
        for (String arg : argv) {
            if (">".equals(arg) || "|".equals(arg)) {
                return true;
            }
        }
        return false;
    }

    private static List<PipeStage> parseStages(String[] argv, CommandDispatcher dispatcher) {
        PipeStage stage = new PipeStage();
        List<PipeStage> stages = new ArrayList<PipeStage>();
        while ((stage = nextStage(argv, dispatcher, stage)) != null) {
            stages.add(stage);
        }
        return stages;
    }

    private static PipeStage nextStage(String[] argv, CommandDispatcher dispatcher, PipeStage previous) {
        if (previous.end == argv.length) {
            return null;
        }
        int writePos = -1;
        int pipePos = -1;
        int start = previous.end + 1;
        for (int i = start; i < argv.length; i++) {
            if (">".equals(argv[i])) {
                writePos = i;
                break;
            } else if ("|".equals(argv[i])) {
                pipePos = i;
                break;
            }
        }
        int end = Math.max(pipePos, writePos);
        if (end == -1) {
            end = argv.length;
        }
        String[] stageArgs = new String[end - start];
        System.arraycopy(argv, start, stageArgs, 0, stageArgs.length);
        boolean endPipe = writePos != -1;
        if (stageArgs.length == 0) {
            return null;
        }
        if (previous.writesToFile) {
            return new PipeStage(new WriteFileCommand(stageArgs[0]), stageArgs, end, endPipe);
        } else {
            return new PipeStage(dispatcher.lookupCommand(stageArgs), stageArgs, end, endPipe);
        }
    }

    @Override
    public String execute(Console console, String[] args) throws IOException, UnmodifiableClassException {
        String pipeResult = null;
        for (PipeStage stage : stages) {
            pipeResult = stage.runWithInput(console, pipeResult);
        }
        return pipeResult;
    }

    static class PipeStage {

        Command command;
        String[] args;
        int end;
        boolean writesToFile;

        public PipeStage() {
            this(null, null, -1, false);
        }

        public PipeStage(Command command, String[] args, int end, boolean endPipe) {
            this.command = command;
            this.args = args;
            this.end = end;
            this.writesToFile = endPipe;
        }

        public String run(Console console) throws IOException, UnmodifiableClassException {
            return command.execute(console, args);
        }

        public String runWithInput(Console console, String input) throws IOException, UnmodifiableClassException {
            String[] allArgs;
            if (input == null) {
                return run(console);
            } else {
                allArgs = new String[this.args.length + 1];
                System.arraycopy(this.args, 0, allArgs, 0, this.args.length);
                allArgs[allArgs.length - 1] = input;
                return command.execute(console, allArgs);
            }
        }
    }
}
