package org.velriren.ee.agent.core.analyzers.dataflow;

import java.lang.instrument.Instrumentation;

import org.velriren.ee.agent.core.analyzers.attack.SqlInjectionChecker;
import org.velriren.ee.agent.core.analyzers.input.TaintScoreFactory;
import org.velriren.ee.agent.core.analyzers.scoring.Score;
import org.velriren.ee.commons.ClassLoaderUtils;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.analyzers.ProtectionType;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * SQL injection: the data flow hands every tainted query that reaches a JDBC sink to
 * {@link #apply(Object)}, which reports it and checks it as an attack through the
 * {@link SqlInjectionChecker} status. That status also decides which classes the data flow
 * instruments.
 */
public class SqlInjectionAnalyzer extends DataFlowAnalyzer implements Function<Object, Object> {

    private static final SqlInjectionAnalyzer INSTANCE = new SqlInjectionAnalyzer();

    private SqlInjectionAnalyzer() {
        super(VulnerabilityType.SQL_INJECTION, new SqlInjectionChecker());
    }

    public static SqlInjectionAnalyzer getInstance() {
        return INSTANCE;
    }

    @Override
    public void start(Instrumentation instrumentation) {
        super.start(instrumentation);
        initOnce(instrumentation);
        // java.sql is not seen from the boot class path: the JDBC aspects go into the system class
        // loader, which every application loader reaches.
        for (String aspect : new String[] { "StatementAspect", "ConnectionAspect", "ResultSetAspect" }) {
            try {
                ClassLoaderUtils.loadClass("org.velriren.ee.dataflow.asm.aspects.sink.sql." + aspect, ClassLoader.getSystemClassLoader());
            } catch (Exception e) {
                logError("JDBC aspect not loaded: " + aspect, e);
            }
        }
    }

    @Override
    public ProtectionType canBlock() {
        return ProtectionType.BLOCK;
    }

    /**
     * Reports the tainted query and checks it; the query is returned unchanged, or the check
     * throws when it blocks.
     */
    @Override
    public Object apply(Object query) {
        if (query instanceof TaintedObject) {
            checkTainted(((TaintedObject<?>) query).getValue());
        }
        return query;
    }

    /**
     * A tainted ORDER BY element weighs on the score too.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected Score[] getScoreFactors(TaintedObject<?> taintedObject) {
        Score[] base = super.getScoreFactors(taintedObject);
        Score[] scores = new Score[base.length + 1];
        System.arraycopy(base, 0, scores, 0, base.length);
        scores[base.length] = TaintScoreFactory.scoreFor((TaintedObject<String>) taintedObject);
        return scores;
    }

    @Override
    protected void onReset() {
        TaintScoreFactory.initialize();
    }
}
