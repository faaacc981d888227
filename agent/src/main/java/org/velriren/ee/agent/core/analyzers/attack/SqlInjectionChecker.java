/*
 * Scores SQL injection in a tainted query value. A whitelist pass runs first, then a SQL parser
 * verdict, optionally cached by query text, is turned into weighted matches added to the inherited
 * rule matches. matchRules reruns a whitelisted value that contains SQL words, and
 * WhitelistMatcher lets plain numbers and lowercase non-keyword words through.
 */
package org.velriren.ee.agent.core.analyzers.attack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.velriren.ee.commons.agent.services.dataflow.TaintedInfo;
import org.velriren.ee.commons.app.WorkingMode;
import org.velriren.ee.commons.sqlinjection.SqlQueryChecker;
import org.velriren.ee.commons.sqlinjection.SqlQueryChecker.Verdict;
import org.velriren.ee.commons.threat.Match;

public class SqlInjectionChecker extends InstrumentationClassFilter {
	/**
	 * Null when the working mode disables caching, in which case classifyQuery runs the parser on
	 * every call.
	 */
	Map<String, Verdict> previousQueries = WorkingMode.valueOf().sqlQueryCache() ? Collections.synchronizedMap(new HashMap<String, Verdict>()) : null;

	@Override
	public List<Match> findMatches(String rule, TaintedInfo<?> origin) {
		List<Match> matches;
		List<Match> whiteListMatches = super.findMatches(rule, origin, mainWhitelistMatcher, Collections.<Matcher>emptyList());
		// Compares identity with the inherited sentinel list, so only that exact list counts as
		// whitelisted.
		if (whiteListMatches == WHITE_LIST_MATCHES) {
			return WHITE_LIST_MATCHES;
		}
		matches = new ArrayList<>();
		String query = origin.getValueAsString();
		Verdict result = classifyQuery(query, origin);

		// Weights are: attack 7.0, suspicious error 4.0, order-by element 2.0, unknown 1.0. An OK
		// verdict adds nothing and returns an empty list. The boolean passed to the inherited
		// findMatches is false for the attack and suspicious-error verdicts.
		if (result == Verdict.ATTACK) {
			matches.add(new Match("Double expression attack detected", 7.0));
			matches.addAll(super.findMatches(query, origin, false));
		} else if (result != Verdict.OK) {
			List<Match> matchesFound = super.findMatches(query, origin, result != Verdict.SUSPICIOUS_ERROR);
			if (matchesFound != WHITE_LIST_MATCHES) {
				if (result == Verdict.ORDER_BY_ELEMENT) {
					matches.add(new Match("OrderBy double expression", 2.0));
				} else if (result == Verdict.SUSPICIOUS_ERROR) {
					matches.add(new Match("Suspicious error makes unparseable query", 4.0));
				} else if (result == Verdict.UNKNOWN) {
					matches.add(new Match("Suspicious unparseable query", 1.0));
				}
			}
			matches.addAll(matchesFound);
		}
		return matches;
	}

	private Verdict classifyQuery(String query, TaintedInfo<?> origin) {
		Verdict result = previousQueries != null ? previousQueries.get(query) : null;
		if (result != null) {
			return result;
		}

		result = new SqlQueryChecker((TaintedInfo<String>) origin).check();
		if (previousQueries != null) {
			previousQueries.put(query, result);
			// After each store, more than 200 entries empties the whole cache, so the 201st
			// distinct query clears itself as well.
			if (previousQueries.size() > 200) {
				previousQueries.clear();
			}
		}
		return result;
	}

	private final List<Matcher> mainWhitelistMatcher = Arrays.<Matcher>asList(new WhitelistMatcher());

	@Override
	public List<Match> matchRules(List<Matcher> matchers, List<Matcher> whiteListMatchers, String query) {
		List<Match> result = super.matchRules(matchers, whiteListMatchers, query);
		// Whitelisted values containing SQL keywords are matched again without the given matchers
		if (result == WHITE_LIST_MATCHES && (query.contains("or") || query.contains("and") || query.contains("select") || query.contains("from"))) {
			// The keyword test is a case-sensitive substring search, so values such as color or
			// brand also trigger this rerun.
			result = super.matchRules(Collections.<Matcher>emptyList(), whiteListMatchers, query);
		}

		return result;
	}

	static class WhitelistMatcher implements Matcher {
		/**
		 * Also matches the empty string, so an empty value is whitelisted.
		 */
		Pattern numbers = Pattern.compile("^[\\d]*$");
		Pattern alphanumericPattern = Pattern.compile("^[0-9a-z]*$");
		/**
		 * With matches() the whole value must equal one keyword or start with 0x. Example: abc is
		 * whitelisted, select and 0x1f are not, and Select is not because uppercase letters fail
		 * the alphanumeric test.
		 */
		Pattern grammar = Pattern.compile("^0x.*|sqlvuln|or|select|and|between|print|procedure|as|asc|desc|truncate|replace|handler|bfilename|like|order|by|having|union|select|insert|values|update|delete|waitfor|if|else|limit|join|user|drop|offset|distinct$");
		Match WHITELIST = new Match("Whitelist", 0.0);

		@Override
		public Match matches(String toMatch) {

			// Numbers don't need to be inspected
			if (numbers.matcher(toMatch).matches()) {
				return WHITELIST;
			}

			// Plain alphanumeric values that are not SQL keywords
			if (alphanumericPattern.matcher(toMatch).matches() && !grammar.matcher(toMatch).matches()) {
				return WHITELIST;
			}

			return null;
		}
	}
}
