package com.prirarex.vulnerabilities.core.check;

import com.prirarex.vulnerabilities.core.dependency.Engine;
import com.prirarex.vulnerabilities.core.dependency.analyzer.AnalysisPhase;
import com.prirarex.vulnerabilities.core.dependency.dependency.AnalyzedDependency;
import com.prirarex.vulnerabilities.core.dependency.exception.DatabaseException;
import com.prirarex.vulnerabilities.core.dependency.utils.Settings;
import com.prirarex.vulnerabilities.core.dependency.data.update.NvdCveUpdater;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import lib.org.slf4j.Logger;

import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class CveEngine extends Engine {
    /**
     * The Logger for use throughout the class
     */
    private static final Logger logger = VulnerabilityType.DEPENDENCY.getLogger();

    /**
     * The end phase.
     */
    private final AnalysisPhase endPhase = AnalysisPhase.FINAL;

    /**
     * The starting phase.
     */
    private final AnalysisPhase startPhase = AnalysisPhase.PRE_IDENTIFIER_ANALYSIS;

    /**
     * Set by the caller before updateDatabase; consumed and cleared by a successful update.
     */
    private boolean fullUpdate = false;

    /**
     * Set to false when offline and the database cannot be opened; findDependencies then skips
     * analysis.
     */
    boolean enabled = true;

    public CveEngine(ClassLoader classLoader, Settings settings) {
        super(classLoader, settings);
        // This replaces any start year the caller put in the same settings.
        settings.setInt("cve.startyear", ConfigProperty.DEPENDENCIES_ORIGIN_YEAR.getIntValue());
        this.accept(new File("test.js"));
    }

    /**
     * Registers the default analyzers and adds the XStream CVE fixer to the
     * finding analysis phase.
     */
    @Override
    protected void registerAnalyzers() {
        super.registerAnalyzers();
        CveFixerAnalyzer cveFixerAnalyzer = new CveFixerAnalyzer();
        // Appended to the finding-phase list that super.registerAnalyzers filled.
        analyzers.get(AnalysisPhase.FINDING_ANALYSIS).add(cveFixerAnalyzer);
    }

    public List<AnalyzedDependency> getDependencies() {
        return super.dependencies;
    }

    @Override
    protected void ensureDatabaseOpen() throws DatabaseException {
        if (this.endPhase.compareTo(AnalysisPhase.PRE_IDENTIFIER_ANALYSIS) >= 0) {
            super.ensureDatabaseOpen();
        }
    }

    /**
     * Checks whether the given phase lies outside the start and end phases.
     *
     * @param phase the phase to check
     * @return true if the phase is out of range; otherwise false
     */
    @Override
    protected boolean isPhaseOutOfRange(AnalysisPhase phase) {
        // Both bounds are inclusive: startPhase and endPhase themselves are in range.
        return phase.compareTo(startPhase) < 0 || phase.compareTo(endPhase) > 0;
    }

    @Override
    public void finishAnalysis() {
        // endPhase is always FINAL, so this always delegates.
        if (this.endPhase == AnalysisPhase.FINAL) {
            super.finishAnalysis();
        }
    }

    @Override
    public void updateDatabase(boolean autoUpdate, boolean interactive) 
    {
        // The superclass update runs first, then the NVD feeds are updated.
        super.updateDatabase(autoUpdate, interactive);
        try {
            NvdCveUpdater cu = new NvdCveUpdater();
			int cveValidForDays = ConfigProperty.DEPENDENCIES_CACHE_UPDATE_DAYS.getIntValue();
            	
            int cveValidForHours = settings.getInt("cve.check.validforhours");
            if (this.fullUpdate) {
            	// Falls back to 2002 when unset, although the constructor always sets
            	// cve.startyear.
            	final int startYear = settings.getInt("cve.startyear", 2002);
	            final int endYear = Calendar.getInstance().get(Calendar.YEAR);
	            // a full update resets the stored state of every yearly NVD feed
	            for (int y = startYear; y <= endYear; y++) {
	                // Each year's feed is stored under "NVD CVE <year>". Saving "0" clears its
	                // recorded state so the feed is fetched again.
	                database.getDatabaseProperties().save("NVD CVE " + y, "0");
	            }
	            
            	// Both validity settings are -1 for the full run. The hours value is restored
            	// after the update, and the days value is reset in both branches.
            	settings.setInt("cve.check.validforhours", -1);
            	settings.setInt("cve.url.modified.validfordays", -1);
            } else {
            	settings.setInt("cve.url.modified.validfordays", cveValidForDays);
            } 
            cu.update(this);
            
            if (this.fullUpdate) {
            	settings.setInt("cve.check.validforhours", cveValidForHours);
            }
            // Reached only on success. If cu.update throws, fullUpdate stays true and
            // validforhours stays -1 for the next call.
            this.fullUpdate = false;
        	settings.setInt("cve.url.modified.validfordays", cveValidForDays);
        } catch (Exception e) {
            logger.error("Error updating vulnerability database, fullUpdate:" + fullUpdate, e);
        }
    }

	public void setFullUpdate(boolean fullUpdate) {
		this.fullUpdate = fullUpdate;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
