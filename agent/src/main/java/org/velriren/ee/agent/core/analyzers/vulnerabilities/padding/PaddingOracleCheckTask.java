package org.velriren.ee.agent.core.analyzers.vulnerabilities.padding;

/**
 * Runnable given to the BadPaddingException aspect. Each run calls the analyzer's
 * checkBadPadding check.
 */
final class PaddingOracleCheckTask implements Runnable {
    private final PaddingOracleAnalyzer analyzer;

    private PaddingOracleCheckTask(PaddingOracleAnalyzer analyzer) {
        this.analyzer = analyzer;
    }

    @Override
    public void run() {
        analyzer.checkBadPadding();
    }

    public static Runnable create(PaddingOracleAnalyzer analyzer) {
        return new PaddingOracleCheckTask(analyzer);
    }
}
