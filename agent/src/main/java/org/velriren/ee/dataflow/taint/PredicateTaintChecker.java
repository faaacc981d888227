/*
 * Extends the tainted object store so each entry it registers is also tested against the given
 * predicates, reporting whether any matched.
 */
package org.velriren.ee.dataflow.taint;

import java.util.List;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.function.Predicate;

public class PredicateTaintChecker extends TaintedObjectStore {

    private final List<Predicate<TaintedObject<?>>> predicates;

    public PredicateTaintChecker(final List<Predicate<TaintedObject<?>>> list) {
        predicates = list;
    }

    @Override
    <T> boolean registerEntry(T key, final BaseTaintedObject<T> entry) {
        super.registerEntry(key, entry);
        boolean match = false;
        for (int i = 0; i < predicates.size(); i++) {
            // The |= operator does not short-circuit, so every predicate runs even after one has
            // matched.
            match |= predicates.get(i).test(entry);
        }
    	return match;
    }

}
