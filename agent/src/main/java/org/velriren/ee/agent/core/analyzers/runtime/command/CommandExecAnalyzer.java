/*
 * Analyzes operating-system command launches for command injection through a
 * CommandInjectionAnalyzer. createVisitor wraps Runtime and ProcessBuilder with
 * ExecMethodInstrumenter, whose injected callbacks land in the static methods here. Each callback
 * reaches the shared singleton, flattens its arguments into one list of strings and passes that
 * list to analyze. start calls super.start before initOnce.
 */
package org.velriren.ee.agent.core.analyzers.runtime.command;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.Arrays;
import java.util.List;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.Type;
import lib.org.objectweb.asm.commons.Method;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.agent.core.analyzers.attack.CommandInjectionAnalyzer;
import org.velriren.ee.commons.ClassLoaderUtils;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class CommandExecAnalyzer extends DataFlowAnalyzer {
    
    private static final String runtimeClassName = "java.lang.Runtime";
    private static final String processBuilderClassName = "java.lang.ProcessBuilder";
    
    /**
     * This single shared instance serves every static callback. It is created during class
     * initialization, and the constructor is package-private.
     */
    private static final CommandExecAnalyzer instance = new CommandExecAnalyzer();
    
    public static final Type selfType = Type.getType(CommandExecAnalyzer.class);
    
    /**
     * ExecMethodInstrumenter uses selfType and this handle to target the ProcessBuilder callback.
     * The handle is resolved at class initialization by ClassLoaderUtils.findVoidMethod from the
     * static-method predicate and a ProcessBuilder parameter, the shape that exec(ProcessBuilder)
     * below has.
     */
    public static final Method execMethod = Method.getMethod(ClassLoaderUtils.findVoidMethod(ClassLoaderUtils.STATIC_METHOD_PREDICATE,
            CommandExecAnalyzer.class, ProcessBuilder.class));
    
    CommandExecAnalyzer() {
        super(VulnerabilityType.CMD_INJECTION, new CommandInjectionAnalyzer());
    }

    @Override
    public List<Class<?>> getInstrumentedClasses() {
        return Arrays.<Class<?>>asList(Runtime.class, ProcessBuilder.class);
    }
    
    @Override
    public void start(Instrumentation instrumentation) {
        super.start(instrumentation);
        initOnce(instrumentation);
    }
    
    @Override
    public ClassVisitor createVisitor(ClassVisitor inner, InstrumentationHelper helper) {
        ClassVisitor visitor = super.createVisitor(inner, helper);
        // Both target classes get the same ExecMethodInstrumenter, layered over the visitor the
        // superclass built, so the superclass instrumentation still applies.
        if (runtimeClassName.equals(helper.getClassName())) {
            visitor = new ExecMethodInstrumenter(visitor);
        } else if (processBuilderClassName.equals(helper.getClassName())) {
            visitor = new ExecMethodInstrumenter(visitor);
        }
        return visitor;
    }

    public static CommandExecAnalyzer getInstance() {
        return instance;
    }

    public Process exec(String... command) {
        return analyzeExec(Arrays.asList(command));
    }
    
    /**
     * Always returns null; callers get only the side effect of analyze.
     */
    public Process analyzeExec(List<String> value) {
        analyze(value);
        return null;
    }

    // callbacks for the instrumented Runtime#exec and ProcessBuilder#start methods

    public static void removeNullChars(String value) {
        getInstance().exec(new String[]{value});
    }

    public static void execArray(String[] value) {
        getInstance().exec(value);
    }

    /**
     * Command entries come first and environment entries follow, so {"ls","-l"} with env {"A=1"}
     * is analyzed as [ls, -l, A=1].
     */
    public static void exec(String[] values, String[] env) {
        getInstance().exec(getInstance().mergeArgs(values, env));
    }

    /**
     * The working directory is not part of what gets analyzed.
     */
    public static void exec(String[] values, String[] env, File dir) {
        getInstance().exec(getInstance().mergeArgs(values, env));
    }
        
    /**
     * Here the environment entries precede the command: env {"A=1"} and "ls" give [A=1, ls], and a
     * null env gives just [ls].
     */
    public static void exec(String command, String[] env) {
        getInstance().exec(getInstance().mergeArgs(env, command));
    }

    public static void exec(String command, String[] env, File dir) {
        getInstance().exec(getInstance().mergeArgs(env, command));
    }
    
    public static void exec(ProcessBuilder procBuilder) {
        getInstance().analyzeExec(procBuilder.command());
    }
    
    /**
     * Concatenates args1 then args2 into a new array. For example, {"a","b"} and {"c"} give
     * {"a","b","c"}, and two nulls give an empty array.
     */
    private String[] mergeArgs(String[] args1, String... args2) {
        // args1/args2 can be null so we have to check
        String[] al = new String[(args1 != null ? args1.length : 0) + (args2 != null ? args2.length : 0)];
        if (args1 != null) {
            System.arraycopy(args1, 0, al, 0, args1.length);
        }
        if (args2 != null) {
            System.arraycopy(args2, 0, al, args1 != null ? args1.length : 0, args2.length);
        }
        return al;
    }
    
}
