/*
 * Holds the agent's protection analyzers and registers an "analyzer" console command over them.
 * The command prints each analyzer's detection and protection policies, either for all analyzers
 * or for one vulnerability type, or it changes one analyzer's policy. Analyzers added through the
 * constructor or addAnalyzer go into the inherited collection that getAnalyzers and getAnalyzer
 * read.
 */
package org.velriren.ee.agent.core.management;

import java.util.Arrays;

import com.prirarex.console.Console;

import org.velriren.ee.commons.agent.services.AgentCommand;
import org.velriren.ee.commons.analyzers.Analyzer;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.analyzers.DetectionPolicy;
import org.velriren.ee.commons.analyzers.ProtectionPolicy;
import org.velriren.ee.commons.analyzers.ProtectionType;
import org.velriren.ee.commons.function.Predicate;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class ProtectionAnalyzers extends Analyzers {

    public ProtectionAnalyzers() {
        // accepted argument counts match the branches of AnalyzerStatusCommand.execute
        registerCommand("analyzer")
                .withArgumentCounts(new int[] { 1, 2, 4 })
                .withHandler(new AnalyzerStatusCommand());
    }

    /**
     * Calls the no-argument constructor first, so the command is registered before any analyzer is
     * added.
     */
    public ProtectionAnalyzers(Analyzer... analyzers) {
        this();
        for (Analyzer analyzer : analyzers)    {
            addAnalyzer(analyzer);
        }
    }

    public void addAnalyzer(Analyzer analyzer) {
        super.addAll(Arrays.asList(analyzer));
    }

    class AnalyzerStatusCommand extends AgentCommand {

        public AnalyzerStatusCommand() {
            super(new String[] { "- Dumps analyzers status",
                    "name - Dumps analyzer status",
                    "name <detection/protection> status - Sets analyzer detection or protections status" });
        }

        /**
         * args[0] is the command word. Lengths 1, 2 and 4 mean no argument, a type name, or a type
         * name with a policy kind and value; any other length returns an empty string.
         */
        @Override
        public String execute(Console console, final String[] args) {
            if (args.length == 1)    {
                return dumpStatus(new Predicate<VulnerabilityType>() {
                    @Override
                    public boolean test(VulnerabilityType t) {
                        return true;
                    }
                });
            } else if (args.length == 2) {
                return dumpStatus(new Predicate<VulnerabilityType>() {
                    @Override
                    public boolean test(VulnerabilityType t) {
                       // valueOf runs on each test, so an unknown type name throws
                       // IllegalArgumentException only when at least one analyzer exists to test.
                       return t == VulnerabilityType.valueOf(args[1].toUpperCase());
                    }
                });
            } else if (args.length == 4) {
                String analyzerName = args[1];
                // Only the exact lower-case word "detection" selects the detection policy; any
                // other word, even "Detection", sets the protection policy. Type and policy names
                // are upper-cased, so their case does not matter.
                boolean detectionPolicy = "detection".equals(args[2]);
                String policyName = args[3];
                Analyzer analyzer = getAnalyzer(VulnerabilityType.valueOf(analyzerName.toUpperCase()));
                if (detectionPolicy) {
                    analyzer.getStatus().setDetectionPolicy(DetectionPolicy.valueOf(policyName.toUpperCase()));
                } else {
                    analyzer.getStatus().setProtectionPolicy(ProtectionPolicy.valueOf(policyName.toUpperCase()));
                }
                return "Analyzer policy set";
            }
            return "";
        }

        /**
         * Writes one line per analyzer whose id passes the filter. The detection cell is still
         * passed to padRight when canDetect is false, and protection is shown only when canBlock
         * is not NONE.
         */
        private String dumpStatus(Predicate<VulnerabilityType> idFilter) {
            StringBuilder response = new StringBuilder();
            for (Analyzer analyzer : getAnalyzers()) {
                if (!idFilter.test(analyzer.getId())) {
                    continue;
                }
                response.append(padRight(analyzer.getId().toString(), 32))
                .append(padRight(analyzer.canDetect() ? " Detection:" + analyzer.getStatus().getDetectionPolicy() : "", 14))
                .append(analyzer.canBlock()!=ProtectionType.NONE ? " Protection:" + analyzer.getStatus().getProtectionPolicy() : "")
                .append('\n');
            }
            return response.toString();
        }

    }
}
