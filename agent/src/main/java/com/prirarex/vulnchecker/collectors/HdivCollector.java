package com.prirarex.vulnchecker.collectors;

import com.prirarex.vulnchecker.beans.VulnerabilityCheckConfiguration;

import java.io.PrintStream;
import java.util.Date;
import java.util.Iterator;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.client.Vulnerabilities;
import org.velriren.ee.commons.client.Vulnerability;

/**
 * Gathers the vulnerabilities found while a build's tests ran.
 */
public abstract class HdivCollector {

    /**
     * The result of a collection that failed.
     */
    public static final Vulnerabilities ERROR = new Vulnerabilities();

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected final VulnerabilityCheckConfiguration config;

    protected HdivCollector(VulnerabilityCheckConfiguration config) {
        this.config = config;
    }

    public abstract Vulnerabilities findAll(PrintStream out);

    /**
     * Removes, in place, the vulnerabilities and attacks seen outside the build's time span. An
     * entry without a date, and a missing bound, pass.
     */
    protected void filter(Vulnerabilities vulnerabilities) {
        for (Iterator<Vulnerability> iterator = vulnerabilities.getVulnerabilities().iterator(); iterator.hasNext();) {
            if (!inBuild(iterator.next().getEventDate())) {
                iterator.remove();
            }
        }
        for (Iterator<Vulnerabilities.Attack> iterator = vulnerabilities.getAttacks().iterator(); iterator.hasNext();) {
            if (!inBuild(iterator.next().getEventDate())) {
                iterator.remove();
            }
        }
    }

    private boolean inBuild(Date date) {
        return date == null || (config.getBuildInit() == null || !date.before(config.getBuildInit()))
                && (config.getBuildEnd() == null || !date.after(config.getBuildEnd()));
    }
}
