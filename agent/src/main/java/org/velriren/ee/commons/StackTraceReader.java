/*
 * Contract for producing a list of stack trace elements from a limit, an initial list capacity, a
 * skip count, a two-string filter, a per-element transform and a removal predicate.
 */
package org.velriren.ee.commons;

import java.util.List;

import org.velriren.ee.commons.function.BiPredicate;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.function.Predicate;

public interface StackTraceReader {

	List<StackTraceElement> doGetStack(final int limit, final int initialCapacity, final int skip, final BiPredicate<String, String> consecutiveFilter,final Function<StackTraceElement, StackTraceElement> xForm, final Predicate<StackTraceElement> removeFilter);	
	
}
