/*
 * Builds the fixed list of analyzers that the agent uses by default. Some entries are built with
 * new on every call. Others come from their class's getInstance() method. The path traversal slot
 * is chosen from the FILTER_AGENT setting at the moment of the call: the response variant when the
 * setting is enabled, the plain analyzer otherwise. The result comes from Arrays.asList, so it has
 * a fixed size; entries can be replaced, but adding or removing throws
 * UnsupportedOperationException.
 */
package org.velriren.ee.agent.core.analyzers.instrument;

import java.util.Arrays;
import java.util.List;

import org.velriren.ee.agent.core.analyzers.dataflow.ClientXssAnalyzer;
import org.velriren.ee.agent.core.analyzers.dataflow.VirtualPatchAnalyzer;
import org.velriren.ee.agent.core.analyzers.runtime.command.CommandExecAnalyzer;
import org.velriren.ee.agent.core.analyzers.deserialization.hooks.DeserializationDetector;
import org.velriren.ee.agent.core.analyzers.entity.XxeAnalyzer;
import org.velriren.ee.agent.core.analyzers.formatstring.FormatStringAnalyzer;
import org.velriren.ee.agent.core.analyzers.hardcoded.HardCodedKeyAnalyzer;
import org.velriren.ee.agent.core.analyzers.hardcoded.HardCodedPasswordAnalyzer;
import org.velriren.ee.agent.core.analyzers.ldap.LdapInjectionAnalyzer;
import org.velriren.ee.agent.core.analyzers.logging.CreditCardLogAnalyzer;
import org.velriren.ee.agent.core.analyzers.logging.LogInjectionAnalyzer;
import org.velriren.ee.agent.core.analyzers.methodparameter.InsecureMethodParameterAnalyzer;
import org.velriren.ee.agent.core.analyzers.instrument.misc.MiscAnalyzer;
import org.velriren.ee.agent.core.analyzers.nosql.NoSqlInjectionAnalyzer;
import org.velriren.ee.agent.core.analyzers.vulnerabilities.padding.PaddingOracleAnalyzer;
import org.velriren.ee.agent.core.analyzers.vulnerabilities.pathtraversal.PathTraversalAnalyzer;
import org.velriren.ee.agent.core.analyzers.vulnerabilities.pathtraversal.PathTraversalResponseAnalyzer;
import org.velriren.ee.agent.core.analyzers.validation.CustomInputValidationAnalyzer;
import org.velriren.ee.agent.core.analyzers.reflection.ReflectionInjectionAnalyzer;
import org.velriren.ee.agent.core.analyzers.regexdos.RegexDosAnalyzer;
import org.velriren.ee.agent.core.analyzers.resources.FileExecAnalyzer;
import org.velriren.ee.agent.core.analyzers.resources.SocketConnectionAnalyzer;
import org.velriren.ee.agent.core.analyzers.rmi.RmiDetectionAnalyzer;
import org.velriren.ee.agent.core.analyzers.sensitivedata.SensitiveDataAnalyzer;
import org.velriren.ee.agent.core.analyzers.session.SessionTaintAnalyzer;
import org.velriren.ee.agent.core.analyzers.weak.InsecureCipherAnalyzer;
import org.velriren.ee.agent.core.analyzers.weak.InsecureHashAnalyzer;
import org.velriren.ee.agent.core.analyzers.weak.WeakPasswordAnalyzer;
import org.velriren.ee.agent.core.analyzers.weak.WeakRandomAnalyzer;
import org.velriren.ee.agent.core.analyzers.instrument.xpath.XPathInjectionAnalyzer;
import org.velriren.ee.commons.analyzers.Analyzer;
import org.velriren.ee.commons.config.ConfigProperty;

/**
 * Offers only a static factory method and holds no state.
 */
public class DefaultAnalyzers {

	/**
	 * Each call constructs new instances of the analyzers created with new, so two calls give
	 * distinct objects for those entries. Entries from getInstance() come from each class's own
	 * factory method. FILTER_AGENT is read on every call, so a changed setting affects only lists
	 * built afterwards. Adding an analyzer means adding one entry here. Its instance or singleton
	 * style should follow what its class provides.
	 */
	public static List<? extends Analyzer> createAnalyzers() {
		return Arrays.asList(DeserializationDetector.getInstance(), // deserialization
				new HardCodedKeyAnalyzer(), // Hard coded key
				new HardCodedPasswordAnalyzer(), // Hard coded password
				new InsecureHashAnalyzer(), // Insecure hash
				new InsecureCipherAnalyzer(), // Insecure cipher
				CommandExecAnalyzer.getInstance(), // Command Exec
				WeakRandomAnalyzer.getInstance(), // Weak random
				ConfigProperty.FILTER_AGENT.isEnabled() ? new PathTraversalResponseAnalyzer() : new PathTraversalAnalyzer(), // Path traversal
				new ReflectionInjectionAnalyzer(), // Reflection Injection
				SessionTaintAnalyzer.getInstance(), // Session taint
				new NoSqlInjectionAnalyzer(), // NoSql injection
				LdapInjectionAnalyzer.getInstance(), // Ldap injection
				XPathInjectionAnalyzer.getInstance(), // XPath injection
				new InsecureMethodParameterAnalyzer(), // Insecure method parameter
				RmiDetectionAnalyzer.getInstance(), // Rmi detection
				new WeakPasswordAnalyzer(), // Weak password
				new CreditCardLogAnalyzer(), // Credit card
				new LogInjectionAnalyzer(), // Log injection
				new SensitiveDataAnalyzer(), // Sensitive data exposure
				new XxeAnalyzer(), // XXE detection
				new CustomInputValidationAnalyzer(), // Custom input validation
				new ClientXssAnalyzer(),  // client side XSS
				new FormatStringAnalyzer(),  // Format String
				new RegexDosAnalyzer(), // Regex Denial Of Service Analyzer
				new PaddingOracleAnalyzer(), // Padding Oracle Analyzer
				new MiscAnalyzer(), // miscellaneous checks not otherwise in their own analyzer
				VirtualPatchAnalyzer.getInstance(), // Virtual patch
				new FileExecAnalyzer(),
				new SocketConnectionAnalyzer()
		);
	}
}
