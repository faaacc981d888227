/*
 * Classifies an aspect class by its JVM internal name: fetchType strips one of two aspect package
 * prefixes and maps what follows to SINK, PROPAGATION or SOURCE, or to UNKNOWN when nothing
 * matches.
 */
package org.velriren.ee.dataflow.asm.aspects;


public enum AspectType {
    PROPAGATION,
    SINK,
    SOURCE,
    UNKNOWN;

    public static final String ASPECT_PACKAGE = "org/velriren/ee/dataflow/asm/aspects/";
    public static final String JDK9_ASPECT_PACKAGE = "org/velriren/ee/dataflow/jdk9/asm/aspects/";

    private static String resultSetAspectPath;

    static {
        resultSetAspectPath = "org/velriren/ee/dataflow/asm/aspects/sink/sql/ResultSetAspect";
    }

    /**
     * Names outside both packages give UNKNOWN. For example,
     * org/velriren/ee/dataflow/asm/aspects/propagation/Base64Aspect strips to
     * propagation/Base64Aspect and returns PROPAGATION.
     */
    public static AspectType fetchType(String internalName) {
        String path = stripAspectPackage(internalName);

        if (path != null) {
            // Compares the full, unstripped name against the ResultSet aspect path.
            if (internalName.equals(resultSetAspectPath))
                return SINK;

            if (path.startsWith("sink"))
                return SINK;

            if (path.startsWith("propagation"))
                return PROPAGATION;

            if (path.startsWith("source"))
                return SOURCE;
        }

        return UNKNOWN;
    }

    private static String stripAspectPackage(String internalName) {
        if (internalName.startsWith(ASPECT_PACKAGE))
            return internalName.substring(ASPECT_PACKAGE.length());
        else if (internalName.startsWith(JDK9_ASPECT_PACKAGE))
            return internalName.substring(JDK9_ASPECT_PACKAGE.length());

        return null;
    }
}
