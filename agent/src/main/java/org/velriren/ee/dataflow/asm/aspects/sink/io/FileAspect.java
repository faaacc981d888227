/*
 * Hands the path arguments of java.io.File construction to DataFlowTools.sampleTaintedCallback
 * under PATH_TRAVERSAL. The init overloads that take the constructed File return it unchanged.
 * init(String, String) checks parent and child separately and, like initFile, returns nothing.
 */
package org.velriren.ee.dataflow.asm.aspects.sink.io;

import java.io.File;
import java.net.URI;

import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

public class FileAspect {

    public static File init(String arg, File theFile) {
        DataFlowTools.sampleTaintedCallback(VulnerabilityType.PATH_TRAVERSAL, arg);
        return theFile;
    }

    public static void init(String parent, String child) {
        DataFlowTools.sampleTaintedCallback(VulnerabilityType.PATH_TRAVERSAL, parent);
        DataFlowTools.sampleTaintedCallback(VulnerabilityType.PATH_TRAVERSAL, child);
    }

    public static void initFile(String arg) {
        DataFlowTools.sampleTaintedCallback(VulnerabilityType.PATH_TRAVERSAL, arg);
    }

    public static File init(URI uri, File theFile) {
        DataFlowTools.sampleTaintedCallback(VulnerabilityType.PATH_TRAVERSAL, uri);
        return theFile;
    }
}
