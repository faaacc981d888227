/*
 * Flags KeyGenerator and Cipher objects whose algorithm name matches the evidence blacklist of the
 * state, and reports that name through the inherited deferred sample path. Reports are attributed
 * to the first caller frame that passes both the JDK-package check and the data-flow exclusion
 * list.
 */
package org.velriren.ee.agent.core.analyzers.weak;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.agent.core.analyzers.dataflow.StackFrame;
import org.velriren.ee.commons.function.Supplier;
import org.velriren.ee.commons.threat.VulnerabilityType;

@SuppressWarnings("rawtypes")
public class InsecureCipherAnalyzer extends WeakAlgorithmAnalyzer<Object> {
	public InsecureCipherAnalyzer() {
		// Both classes feed the frame filter, so frames of either are skipped when locating the
		// calling frame.
		super(VulnerabilityType.INSECURE_CIPHER, new Class[] {KeyGenerator.class, Cipher.class});
	}

	/**
	 * Left empty, so start does not run the inherited constructor instrumentation of the watched
	 * classes.
	 */
	@Override
	protected void instrumentWatchedClasses() {

	}

	@Override
	boolean isCandidate(final Object sample) {
		// The name is upper-cased before matching, so a Cipher for "des/cbc" is compared as
		// "DES/CBC".
		return getState().matchesEvidenceBlackList(cipherAlgorithm(sample).toUpperCase());
	}

	@Override
	void reportVulnerability(final Object sample, final Supplier<StackFrame> alertSupplier) {
		// The message is the algorithm name as the object reports it, without upper-casing.
		reporter.report(cipherAlgorithm(sample), alertSupplier);
	}

	@Override
	protected boolean isReportableClass(final String className) {
		// Reported frames must also pass the data-flow exclusion list, not only the JDK-package
		// check.
		return super.isReportableClass(className) && DataFlowAnalyzer.isNotExcluded(className);
	}

	/**
	 * Returns the algorithm of either watched type, and null for any other object.
	 */
	String cipherAlgorithm(final Object cipherOrKeyGenerator) {
		if (cipherOrKeyGenerator instanceof KeyGenerator) {
			return ((KeyGenerator) cipherOrKeyGenerator).getAlgorithm();
		} else if (cipherOrKeyGenerator instanceof Cipher) {
			return ((Cipher) cipherOrKeyGenerator).getAlgorithm();
		} else {
			return null;
		}
	}

}
