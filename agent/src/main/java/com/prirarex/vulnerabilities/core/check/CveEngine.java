package com.prirarex.vulnerabilities.core.check;

import com.prirarex.vulnerabilities.core.dependency.Engine;
import com.prirarex.vulnerabilities.core.dependency.analyzer.AnalysisPhase;
import com.prirarex.vulnerabilities.core.dependency.data.nvdcve.DatabaseException;
import com.prirarex.vulnerabilities.core.dependency.utils.Settings;
import com.prirarex.vulnerabilities.core.dependency.data.update.exception.UpdateException;

import java.io.File;
import java.util.Calendar;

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
        // EVIDENCE_PROCESSING runs exactly the phases PRE_IDENTIFIER_ANALYSIS..FINAL (see isPhaseOutOfRange).
        super(classLoader, Mode.EVIDENCE_PROCESSING, settings);
        registerAnalyzers();
        // This replaces any start year the caller put in the same settings.
        settings.setInt("cve.startyear", ConfigProperty.DEPENDENCIES_ORIGIN_YEAR.getIntValue());
        this.accept(new File("test.js"));
    }

    /**
     * Adds the XStream CVE fixer to the
     * finding analysis phase.
     */
    private void registerAnalyzers() {
        CveFixerAnalyzer cveFixerAnalyzer = new CveFixerAnalyzer();
        // Appended to the finding-phase list that the engine constructor filled.
        getAnalyzers(AnalysisPhase.FINDING_ANALYSIS).add(cveFixerAnalyzer);
    }

    /**
     * Opens the database in place for reading and writing, as fixConnectionString intends: the
     * read-only mode would copy it into the temp directory and point the shared settings at that copy,
     * which is deleted after each check.
     */
    @Override
    public void openDatabase(boolean readOnly, boolean lockRequired) throws DatabaseException {
        super.openDatabase(false, lockRequired);
    }

    /**
     * Throws unless the database is open and holds vulnerability data.
     */
    protected void ensureDatabaseOpen() throws DatabaseException {
        if (this.endPhase.compareTo(AnalysisPhase.PRE_IDENTIFIER_ANALYSIS) >= 0) {
            if (getDatabase() == null || !getDatabase().dataExists()) {
                throw new DatabaseException("The vulnerability database is not open or holds no data");
            }
        }
    }

    /**
     * Checks whether the given phase lies outside the start and end phases.
     *
     * @param phase the phase to check
     * @return true if the phase is out of range; otherwise false
     */
    protected boolean isPhaseOutOfRange(AnalysisPhase phase) {
        // Both bounds are inclusive: startPhase and endPhase themselves are in range.
        return phase.compareTo(startPhase) < 0 || phase.compareTo(endPhase) > 0;
    }

    @Override
    public boolean doUpdates(boolean remainOpen) throws UpdateException, DatabaseException
    {
        // The superclass update runs the NVD feed updater among its data sources; a full update first
        // resets the stored feed state.
        boolean updated = false;
        Settings settings = getSettings();
        try {
			int cveValidForDays = ConfigProperty.DEPENDENCIES_CACHE_UPDATE_DAYS.getIntValue();
            	
            int cveValidForHours = settings.getInt("cve.check.validforhours");
            if (this.fullUpdate) {
            	// Falls back to 2002 when unset, although the constructor always sets
            	// cve.startyear.
            	final int startYear = settings.getInt("cve.startyear", 2002);
	            final int endYear = Calendar.getInstance().get(Calendar.YEAR);
	            // a full update resets the stored state of every yearly NVD feed
	            openDatabase(false, false);
	            for (int y = startYear; y <= endYear; y++) {
	                // Each year's feed is stored under "NVD CVE <year>". Saving "0" clears its
	                // recorded state so the feed is fetched again.
	                getDatabase().getDatabaseProperties().save("NVD CVE " + y, "0");
	            }
	            
            	// Both validity settings are -1 for the full run and are restored after the update,
            	// whether it succeeds or throws.
            	settings.setInt("cve.check.validforhours", -1);
            	settings.setInt("cve.url.modified.validfordays", -1);
            } else {
            	settings.setInt("cve.url.modified.validfordays", cveValidForDays);
            } 
            try {
                updated = super.doUpdates(remainOpen);
            } finally {
                if (this.fullUpdate) {
                	settings.setInt("cve.check.validforhours", cveValidForHours);
                	settings.setInt("cve.url.modified.validfordays", cveValidForDays);
                }
            }
            // Reached only on success. If the update throws, fullUpdate stays true for the
            // next call.
            this.fullUpdate = false;
        } catch (Exception e) {
            logger.error("Error updating vulnerability database, fullUpdate:" + fullUpdate, e);
        }
        return updated;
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
