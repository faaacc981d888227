/*
 * Finding-phase analyzer that adds a fixed XStream remote code execution vulnerability to a
 * dependency whose Maven identifier names com.thoughtworks.xstream:xstream at version 1.4.6 or
 * lower. It parses each software identifier of the dependency and compares versions through the
 * numeric encoding from parseVersion.
 */
package com.prirarex.vulnerabilities.core.check;

import com.prirarex.vulnerabilities.core.IdentifierParser;
import com.prirarex.vulnerabilities.core.dependency.Engine;
import com.prirarex.vulnerabilities.core.dependency.analyzer.AnalysisPhase;
import com.prirarex.vulnerabilities.core.dependency.analyzer.Analyzer;
import com.prirarex.vulnerabilities.core.dependency.dependency.Dependency;
import com.prirarex.vulnerabilities.core.dependency.dependency.CvssV2;
import com.prirarex.vulnerabilities.core.dependency.dependency.Vulnerability;
import com.prirarex.vulnerabilities.core.dependency.dependency.naming.Identifier;
import com.prirarex.vulnerabilities.core.dependency.utils.Settings;

public class CveFixerAnalyzer implements Analyzer {

    @Override
    public void analyze(final Dependency dependency, final Engine engine) {
        // An exception from any identifier is printed and ends the loop, so later identifiers of
        // the same dependency are not checked.
        try {
            for (final Identifier vs : dependency.getSoftwareIdentifiers()) {
                final IdentifierParser.ParsedIdentifier p = IdentifierParser.parse(vs);
                if (vs.getValue() != null && p.isValid() && "com.thoughtworks.xstream".equals(p.namespace) && "xstream".equals(p.name) && "maven".equals(p.type) && !"".equals(p.version)) {
                    // Example: 1.4.6 encodes to 10406 and is flagged, 1.4.10 encodes to 10410 and
                    // is not, and 1.4 has no third part, maps to 99999 and is not flagged.
                    if (this.parseVersion(p.version) <= this.parseVersion("1.4.6")) {
                        final Vulnerability vuln = new Vulnerability();
                        vuln.setName("CVE-2013-7285");
                        vuln.setCvssV2(new CvssV2(5.0f, "", "low", "not required", "partial", "partial", "partial", "medium"));
                        vuln.setDescription("XStream can be used for Remote Code Execution. All versions until and including version 1.4.6 are affected");
                        dependency.addVulnerability(vuln);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes a major.minor.patch version as a comparable number; versions that
     * can not be parsed map to 99999.
     */
    private long parseVersion(String t) {
    	try { 
    		String[] parts = t.split("\\."); 
    		int[] v = new int[parts.length];
    		for (int j = 0; j < v.length; j++) {
    			v[j] = Integer.parseInt(parts[j]);	
    		}
    		return ((v[0]*100L)+v[1])*100L+v[2];
    	} catch (Exception e) { 
    		return 99999; 
    	}
    }

    @Override
    public String getName() {
        return "CVEFixer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        // Must match the phase list that CveEngine adds this analyzer to.
        return AnalysisPhase.FINDING_ANALYSIS;
    }

    @Override
    public void initialize(final Settings props) { }

    @Override
    public void prepare(final Engine engine) { }

    @Override
    public void close() { }

    @Override
    public boolean supportsParallelProcessing() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

}
