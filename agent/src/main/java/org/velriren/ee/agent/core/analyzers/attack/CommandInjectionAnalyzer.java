/*
 * Adjusts the inherited matches for command injection once their summed score reaches the
 * reporting threshold. The allowed-list sentinel replaces them when shell-like matches were seen
 * and every tainted part is unchanged by shell escaping; with no taint data, it replaces them when
 * the whole source is unchanged by escaping.
 */
package org.velriren.ee.agent.core.analyzers.attack;

import java.util.List;

import org.velriren.ee.agent.core.util.AgentUtils;
import org.velriren.ee.commons.agent.services.dataflow.TaintedInfo;
import org.velriren.ee.commons.agent.services.dataflow.TaintedUtils;
import org.velriren.ee.commons.threat.Match;

public class CommandInjectionAnalyzer extends InstrumentationClassFilter {
	@Override
	protected List<Match> findMatches(final String source, final TaintedInfo<?> taintedInfo, boolean considerWhiteList) {
		List<Match> matches = super.findMatches(source, taintedInfo, considerWhiteList);

		if (!matches.isEmpty()) {
			boolean shellIndicator = false;
			double score = 0;
			for (Match match : matches) {
				score += match.getScore();
				String desc = match.getDesc();
				// A match counts as a shell indicator when its description mentions command or
				// invocation and it scores above 1; one such match is enough.
				if ((desc.contains("command") || desc.contains("invocation")) && match.getScore() > 1) {
					shellIndicator = true;
				}
			}

			if (score >= getReportingThreshold()) {
				if (taintedInfo != null && taintedInfo.getValue() != null) {
					// avoid block if there are shell indicators and all tainted parts are already escaped
					for (String range : TaintedUtils.obtainRanges(taintedInfo, false)) {
						if (shellIndicator && range.equals(AgentUtils.escapeShellCommand(range))) {
							continue;
						}
						return matches;
					}
				} else {
					logger.info("Tainted object is null while checking attack:" + source + " " + taintedInfo);
					if (!source.equals(AgentUtils.escapeShellCommand(source))) {
						return matches;
					}
				}
				return WHITE_LIST_MATCHES;
			}
		}

		return matches;
	}
}
