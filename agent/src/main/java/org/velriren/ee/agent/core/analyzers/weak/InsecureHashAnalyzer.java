/*
 * Reports MessageDigest instances whose algorithm is on the state's evidence blacklist,
 * attributing them only to classes outside the standard Java packages and outside the excluded
 * packages.
 */
package org.velriren.ee.agent.core.analyzers.weak;

import java.security.MessageDigest;

import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.agent.core.analyzers.dataflow.StackFrame;
import org.velriren.ee.commons.function.Supplier;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class InsecureHashAnalyzer extends WeakAlgorithmAnalyzer<MessageDigest> {

	public InsecureHashAnalyzer() {
		super(VulnerabilityType.INSECURE_HASHING, MessageDigest.class);
	}

	/**
	 * Left empty, so start instruments no MessageDigest constructor for this analyzer.
	 */
	@Override
	protected void instrumentWatchedClasses() {
	}

	@Override
	boolean isCandidate(final MessageDigest sample) {
		// Upper-casing makes "md5" and "MD5" compare the same against the blacklist.
		return getState().matchesEvidenceBlackList(sample.getAlgorithm().toUpperCase());
	}

	@Override
	void reportVulnerability(final MessageDigest sample, final Supplier<StackFrame> alertSupplier) {
		reporter.report("Weak diggest algorithm used:" + sample.getAlgorithm(), alertSupplier);
	}

	@Override
	protected boolean isReportableClass(final String className) {
		return super.isReportableClass(className) && DataFlowAnalyzer.isNotExcluded(className);
	}
}
