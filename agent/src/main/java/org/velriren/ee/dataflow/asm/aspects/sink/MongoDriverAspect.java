/*
 * Wraps each MongoDB protocol document in a NoSQLDocument and runs the inherited NoSQL injection
 * check on it.
 */
package org.velriren.ee.dataflow.asm.aspects.sink;

import org.velriren.ee.commons.analyzers.bytecode.NoSQLDocument;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

public class MongoDriverAspect extends DataFlowTools {

    public static void reviewProtocol(Object document) {
        checkNoSqlInjection(new NoSQLDocument(document, NoSQLDocument.Type.MONGO_DB));
    }
}
