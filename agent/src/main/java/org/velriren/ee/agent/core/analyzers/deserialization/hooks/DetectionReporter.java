/*
 * Holds the static entry points that instrumented code calls; each one forwards to the shared
 * DeserializationDetector, passing command arguments for execution checks or a class name for the
 * dangerous-class check. reportClass is the only instance method and is reached through
 * getInstance.
 */
package org.velriren.ee.agent.core.analyzers.deserialization.hooks;

import java.io.File;
import java.io.ObjectStreamClass;

/**
 * Class responsible to report Deserialization Vulnerabilities detections.
 */
public class DetectionReporter {

    private static DetectionReporter instance;

    /**
     * Created lazily on first call.
     */
    public static DetectionReporter getInstance() {
        if (instance == null) {
            instance = new DetectionReporter();
        }
        return instance;
    }

    /**
     * envp and dir are ignored. The three parameters match the exec overload that
     * RuntimeExecVisitor hooks.
     */
    public static void reportExec(String[] cmdarray, String[] envp, File dir) {
        DeserializationDetector.getInstance()
                .checkCommandExecution(cmdarray);
    }

    public static void reportProcessStart(ProcessBuilder builder) {
        DeserializationDetector.getInstance()
                .checkCommandExecution(builder.command()
                        .toArray(new String[0]));
    }

    /**
     * A null descriptor is skipped, so checkSerializedClass never sees a null name from here.
     */
    public static void reportObjectStream(ObjectStreamClass osc) {
        if (osc != null) {
            report("ObjectInputStream", osc.getName());
        }
    }

    /**
     * Uses the canonical name, so a nested class is reported as Outer.Inner rather than getName's
     * Outer$Inner.
     */
    void reportClass(String type, Class<?> clazz) {
        if (clazz != null) {
            report(type, clazz.getCanonicalName());
        }
    }

    private static void report(String type, String name) {
        DeserializationDetector.getInstance()
                .checkSerializedClass(type, name);
    }
}
