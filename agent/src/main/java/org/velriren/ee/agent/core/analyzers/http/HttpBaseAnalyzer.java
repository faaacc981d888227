package org.velriren.ee.agent.core.analyzers.http;

import org.velriren.ee.agent.core.analyzers.dataflow.VulnerabilityAnalyzer;
import org.velriren.ee.agent.core.analyzers.attack.AttackAnalyzer;
import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Base class for HTTP analyzers.
 */
public abstract class HttpBaseAnalyzer extends VulnerabilityAnalyzer implements HttpAnalyzer {

    /**
     * <p>
     * Constructor for HttpBaseAnalyzer.
     * </p>
     *
     * @param type
     *            a {@link org.velriren.ee.commons.threat.VulnerabilityType} object.
     */
    protected HttpBaseAnalyzer(VulnerabilityType type) {
        super(type);
    }
    
    
    /**
     * <p>
     * Constructor for HttpBaseAnalyzer.
     * </p>
     *
     * @param type
     *            a {@link org.velriren.ee.commons.threat.VulnerabilityType} object.
     * @param wa
     *            a {@link org.velriren.ee.agent.core.analyzers.attack.AttackAnalyzer} object.
     */
    protected HttpBaseAnalyzer(final VulnerabilityType type, final AttackAnalyzer wa) {
        super(type, wa);
    }

}
