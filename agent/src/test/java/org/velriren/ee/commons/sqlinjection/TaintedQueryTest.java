package org.velriren.ee.commons.sqlinjection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.dataflow.api.SubRange;
import org.velriren.ee.dataflow.taint.TaintedObjectStore;

public class TaintedQueryTest {

	@Test
	public void aTaintedOrClauseIsFoundAndJudgedAnAttack() {
		TaintedObjectStore store = new TaintedObjectStore();
		String value = store.add("name", "' OR 1=1 --", VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.PARAMETER);
		String prefix = "SELECT * FROM users WHERE name = '";
		String query = prefix + value + "'";
		store.taintIfInputIsTainted(query, value, false, new SubRange(0, value.length(), prefix.length()));
		TaintedObject<String> tainted = store.get(query);

		List<Range> ranges = tainted.getRanges();
		assertEquals(1, ranges.size());
		assertEquals(prefix.length(), ranges.get(0).getStart());
		assertEquals(prefix.length() + value.length(), ranges.get(0).getEnd());
		// the comment hides the closing quote, so the reprinted statement no longer holds the value
		assertTrue(TaintedQuery.analyze(tainted).containsErrors(TaintedQuery.QueryError.RANGE_NOT_FOUND));

		assertEquals(SqlQueryChecker.Verdict.ATTACK, new SqlQueryChecker(tainted).check());

		String quoted = store.add("name", "x' OR 'a'='a", VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.PARAMETER);
		String second = prefix + quoted + "'";
		store.taintIfInputIsTainted(second, quoted, false, new SubRange(0, quoted.length(), prefix.length()));
		TaintedQuery analysis = TaintedQuery.analyze(store.<String>get(second));
		assertEquals(1, analysis.getRanges().size());
		assertEquals(prefix.length(), analysis.getRanges().get(0).getStart());
		assertEquals("[X' OR 'A' = 'A]", analysis.getSRanges().toString());
		assertEquals(SqlQueryChecker.Verdict.ATTACK, new SqlQueryChecker(store.<String>get(second)).check());
	}

	@Test
	public void plainValuesAreFollowedThroughMergeLateralAndComments() {
		TaintedObjectStore store = new TaintedObjectStore();
		assertEquals(SqlQueryChecker.Verdict.OK,
				check(store, "MERGE INTO t USING s ON (t.id = s.id) WHEN MATCHED THEN UPDATE SET t.a = '", "abc", "'"));
		assertEquals(SqlQueryChecker.Verdict.OK,
				check(store, "SELECT * FROM t, LATERAL (SELECT b FROM u WHERE u.c = '", "abc", "') x"));
		assertEquals(SqlQueryChecker.Verdict.UNKNOWN, check(store, "SELECT a FROM t -- ", "x--y", ""));
	}

	private static SqlQueryChecker.Verdict check(TaintedObjectStore store, String prefix, String input, String suffix) {
		String value = store.add("name", input, VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.PARAMETER);
		String query = prefix + value + suffix;
		store.taintIfInputIsTainted(query, value, false, new SubRange(0, value.length(), prefix.length()));
		return new SqlQueryChecker(store.<String>get(query)).check();
	}
}
