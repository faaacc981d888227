package org.velriren.ee.commons.agent.services.sensitive.utils;

import org.velriren.ee.commons.agent.services.sensitive.Transformation;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.function.Supplier;

/**
 * Transform a value into an ID built from the transformed value, the transformation class and the current user.
 * <p>
 * This implementation encapsulates the transform so the implementation can be configured in a parametric way
 * 
 */
public abstract class BidirectionalTransformation implements Transformation {

    public static final int MAX_NUMBER = 4096;

    /**
     * Static supplier shared by every subclass. setRealUser replaces it for all instances at once.
     */
    static Supplier<String> realUser = new Supplier<String>() {

        @Override
        public String get() {
            return "";
        }

    };

    protected static final Function<String, String> defaultTransform = new Function<String, String>() {

        @Override
        public String apply(final String s) {
            return s;
        }

    };

    public static void setRealUser(final Supplier<String> ru) {
        realUser = ru;
    }

    String getId() {
        return toHex(getClass().getSimpleName(), 3);
    }

    /**
     * A null user is hashed as "EMPTY_USER", so the user segment is always 8 hex digits.
     */
    String getUser(final String user) {
        return toHex(user == null ? "EMPTY_USER" : user, 8);
    }

    /**
     * The long cast happens before %, so a negative hash keeps a negative remainder that abs then
     * fixes. For example, hash -1 with order 3 gives 1, which prints as "001". The result always
     * has exactly order digits.
     */
    public static String toHex(final String string, final int order) {
        // Convert hashCode (32 bit) to a fixed-width hex string of the given number of digits
        final long code = Math.abs((long) string.hashCode() % (long) Math.pow(16, order));
        return String.format("%0" + order + "X", code);

    }

    /**
     * Returns the computed ID.
     * 
     * @param transformedId
     *            The transformed ID corresponding to the transformed value of the data
     * @return ID the computed ID
     */
    public String getCompleteId(final String transformedId) {
        // The format is "<transformed>-<3 hex digits of class name>-<8 hex digits of user>".
        final StringBuilder sb = new StringBuilder();
        sb.append(transformedId).append('-');
        sb.append(getId()).append('-').append(getUser(getRealUser()));
        return sb.toString();
    }

    /**
     * Returns the authenticated user.
     * 
     * @return the User
     */
    public String getRealUser() {
        return realUser.get();
    }

}
