/*
 * Never matches; SensitiveUtils treats it as no value parser.
 */
package org.velriren.ee.commons.agent.services.sensitive.utils;

import org.velriren.ee.commons.function.Predicate;

public class NoPredicate implements Predicate<String> {

    @Override
    public boolean test(final String t) {
        return false;
    }

}
