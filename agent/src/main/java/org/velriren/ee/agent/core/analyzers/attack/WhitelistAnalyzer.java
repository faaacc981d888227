/*
 * Reports every target as not in the whitelist: findMatches always returns the same single match,
 * scored 10, whatever the input. The analyzer also learns whitelist entries while it resolves
 * action types. It passes each piece of evidence through a converter, by default the host
 * extractor, which yields null for text that is not an absolute URL. Each non-null result is
 * registered for the evidence's application in a registry built from the vulnerability type. Any
 * failure during conversion or registration still returns the action type resolved by the parent
 * class.
 */
package org.velriren.ee.agent.core.analyzers.attack;

import java.util.Arrays;
import java.util.List;

import org.velriren.ee.agent.core.analyzers.http.RuleInfoRegistry;
import org.velriren.ee.commons.agent.services.dataflow.TaintedInfo;
import org.velriren.ee.commons.analyzers.Exclusion;
import org.velriren.ee.commons.analyzers.info.AssistedWhitelistRuleInfo;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.threat.Match;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class WhitelistAnalyzer extends AttackAnalyzer {

	RuleInfoRegistry handler;
	Match match = new Match("Not in whitelist", 10.d);

	private static final Function<String, String> DOMAIN_CONVERTER = HostExtractor
			.getInstance();
	public static final Function<String, String> NO_CONVERTER = IdentityConverter
			.getInstance();

	Function<String, String> converter;

	public WhitelistAnalyzer() {
		this(DOMAIN_CONVERTER);
	}

	public WhitelistAnalyzer(Function<String, String> converter) {
		super();
		this.converter = converter;
	}

	@Override
	public void setType(VulnerabilityType type) {
		super.setType(type);
		// The registry is only created here, so setType must run before resolveActionType.
		// Otherwise registration throws, and the catch below swallows it.
		handler = new RuleInfoRegistry(type);
	}

	@Override
	public List<Match> findMatches(String target,
			TaintedInfo<?> taintedInformation) {

		return Arrays.asList(match);
	}

	/**
	 * 
	 * Hook - Override me
	 * 
	 */
	@Override
	public Exclusion.ActionType resolveActionType(Exclusion.Evidence evidence) {
		Exclusion.ActionType at = super.resolveActionType(evidence);
		try {
			String resource = converter.apply(evidence.getEvidence());
			if (null != resource) {
				// The final argument is true for every action type except FULL_DETAIL.
				handler.registerRule(evidence.getApplication(), resource,
						evidence.getAdditional(Exclusion.AdditionalEvidences.SOURCE,
								AssistedWhitelistRuleInfo.Type.LINK),
						at != Exclusion.ActionType.FULL_DETAIL);

			}

		} catch (Exception e) {
			// Do nothing, be quiet
		}
		return at;

	}

}
