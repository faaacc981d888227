/*
 * Matches a value when StringUtils recognizes it as a credit card number.
 */
package org.velriren.ee.commons.agent.services.sensitive.utils;

import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.function.Predicate;

public class CreditCardPredicate implements Predicate<String> {

    @Override
    public boolean test(final String t) {
        return StringUtils.isCreditCardNumber(t);
    }

}
