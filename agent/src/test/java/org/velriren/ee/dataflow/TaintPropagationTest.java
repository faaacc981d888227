package org.velriren.ee.dataflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.dataflow.asm.aspects.propagation.StringAspect;
import org.velriren.ee.dataflow.asm.aspects.propagation.StringBuilderAspect;
import org.velriren.ee.dataflow.asm.aspects.propagation.URLDecoderAspect;
import org.velriren.ee.dataflow.asm.aspects.sink.io.StringWriterAspect;
import org.velriren.ee.dataflow.threadlocal.DefaultDataFlow;

public class TaintPropagationTest {

	private TaintedObjects tainted;

	private String param;

	@Before
	public void requestValue() {
		new DefaultDataFlow().getLocalDataFlow();
		tainted = ContextHolder.getTaintedObjects();
		param = tainted.add("q", new String("abc"), VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.PARAMETER);
	}

	@Test
	public void theRangesFollowTheValueThroughStringOperations() throws Exception {
		String concat = StringAspect.concat("x=", param);
		assertRanges(concat, 2, 5);

		StringBuilder builder = StringBuilderAspect.append(new StringBuilder("id="), param);
		assertRanges(StringBuilderAspect.toString(builder), 3, 6);

		assertRanges(StringAspect.substring(concat, 3), 0, 2);
		assertRanges(StringAspect.format("[%s]", param), 1, 4);

		String encoded = tainted.add("r", new String("a%20b"), VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.PARAMETER);
		// the rewritten call hands the aspect the input, the charset and the decoded result
		assertRanges(URLDecoderAspect.decode(encoded, "UTF-8", URLDecoder.decode(encoded, "UTF-8")), 0, 3);

		assertNull(tainted.get(StringAspect.concat("con", "stant")));
	}

	@Test
	public void theRangesFollowPartsOfTheValue() throws Exception {
		StringBuilder builder = StringBuilderAspect.append(new StringBuilder("id="), param).append("xyz");
		assertRanges(StringBuilderAspect.toString(StringBuilderAspect.delete(builder, 2, 4)), 2, 4);

		StringWriter writer = new StringWriter();
		writer.write("id=");
		StringWriterAspect.write(writer, param, 1, 2);
		assertRanges(StringWriterAspect.toString(writer), 3, 5);
	}

	private void assertRanges(String value, int start, int end) {
		List<Range> ranges = tainted.get(value).getRanges();
		assertEquals(value + " " + ranges, 1, ranges.size());
		assertEquals(value + " " + ranges, start, ranges.get(0).getStart());
		assertEquals(value + " " + ranges, end, ranges.get(0).getEnd());
	}
}
