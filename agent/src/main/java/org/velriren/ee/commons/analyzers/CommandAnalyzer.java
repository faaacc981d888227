package org.velriren.ee.commons.analyzers;

import java.util.List;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;

/**
 * An analyzer that checks a command, such as a NoSQL query, and returns the tainted values it
 * finds in it.
 */
public interface CommandAnalyzer {

	List analyze(Object command, TaintedObjects taintedObjects);
}
