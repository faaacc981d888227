package org.velriren.ee.agent.core.analyzers.dataflow;

import java.util.EnumMap;
import java.util.Map;

import org.velriren.ee.agent.core.analyzers.stack.StackTraceStrategy;
import org.velriren.ee.agent.core.analyzers.stack.StackTraceStrategy.ElementSelector;
import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * The stack selectors that skip the JDK, the agent and the classes of the vulnerable operation
 * itself, so that a finding is located at its caller in the application.
 */
public final class StackTraceFilters {

    private static final String[] COMMON = { "java.", "javax.", "jdk.", "sun.", "com.sun.", LibraryPackages.HDIV.getDotted() };

    private static final Map<VulnerabilityType, ElementSelector> SELECTORS = new EnumMap<VulnerabilityType, ElementSelector>(VulnerabilityType.class);

    public StackTraceFilters() {
    }

    public static synchronized ElementSelector forVulnerability(VulnerabilityType type) {
        ElementSelector selector = SELECTORS.get(type);
        if (selector == null) {
            String[] own = type.getClassFilter();
            String[] all = new String[COMMON.length + own.length];
            System.arraycopy(COMMON, 0, all, 0, COMMON.length);
            System.arraycopy(own, 0, all, COMMON.length, own.length);
            selector = StackTraceStrategy.create(all);
            SELECTORS.put(type, selector);
        }
        return selector;
    }
}
