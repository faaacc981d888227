package org.velriren.ee.commons;

import java.util.Random;

/**
 * Generators of random strings.
 */
public class RandomStrings {

    /** Random instance. */
    private static final Random RANDOM = new Random();


    /**
     * <p>
     * Creates a random string of length <tt>count</tt> with characters from the whole char range.
     * </p>
     * 
     * @param count The length of random string to create
     * @return The random string
     * @see #randomString(int, boolean, boolean)
     */
    public static String randomString(final int count) {
        // With neither letters nor digits requested, characters come from the whole 16-bit char
        // range, including surrogates and control characters.
        return randomString(count, false, false);
    }


    /**
     * <p>
     * Creates a random ASCII string of length <tt>count</tt> with characters between 32 and 126 (inclusive).
     * </p>
     * 
     * @param count The length of the random string to create
     * @return The random string
     * @see #randomString(int, int, int, boolean, boolean)
     */
    public static String randomPrintable(final int count) {
        // The end bound is exclusive, so 127 yields codes 32 to 126.
        return randomString(count, 32, 127, false, false);
    }


    /**
     * <p>
     * Creates a random ASCII (uppercase and lowercase letters) string of length <tt>count</tt>.
     * </p>
     * 
     * @param count The length of the random string to create
     * @return The random string
     * @see #randomString(int, boolean, boolean)
     */
    public static String randomAlphabetic(final int count) {
        return randomString(count, true, false);
    }


    /**
     * <p>
     * Creates a random ASCII (letters and digits) string of length <tt>count</tt>.
     * </p>
     * 
     * @param count The length of the random string to create
     * @return The random string
     * @see #randomString(int, boolean, boolean)
     */
    public static String randomAlphanumeric(final int count) {
        return randomString(count, true, true);
    }


    /**
     * <p>
     * Creates a random ASCII (digits) string of length <tt>count</tt>.
     * </p>
     * 
     * @param count The length of the random string to create
     * @return The random string
     * @see #randomString(int, boolean, boolean)
     */
    public static String randomNumeric(final int count) {
        return randomString(count, false, true);
    }


    /**
     * <p>
     * Creates a random string based on a variety of options, using default source of randomness.
     * </p>
     * 
     * <p>
     * This method has exactly the same semantics as {@link #randomString(int,int,int,boolean,boolean,char[],Random)}, but
     * instead of using an externally supplied source of randomness, it uses the internal static {@link Random} instance.
     * </p>
     * 
     * @param count The length of random string to create
     * @param letters if <code>true</code>, generated string will include alphabetic characters
     * @param numbers if <code>true</code>, generated string will include numeric characters
     * @return The random string
     * @see #randomString(int,int,int,boolean,boolean,char[],Random)
     */
    public static String randomString(final int count, final boolean letters, final boolean numbers) {
        // Bounds 0 and 0 select the default range worked out in the full overload.
        return randomString(count, 0, 0, letters, numbers);
    }


    /**
     * <p>
     * Creates a random string based on a variety of options, using default source of randomness.
     * </p>
     * 
     * <p>
     * This method has exactly the same semantics as {@link #randomString(int,int,int,boolean,boolean,char[],Random)}, but
     * instead of using an externally supplied source of randomness, it uses the internal static {@link Random} instance.
     * </p>
     * 
     * @param count The length of random string to create
     * @param start The position in set of chars to start at
     * @param end The position in set of chars to end before
     * @param letters if <code>true</code>, generated string will include alphabetic characters
     * @param numbers if <code>true</code>, generated string will include numeric characters
     * @return The random string
     * @see #randomString(int,int,int,boolean,boolean,char[],Random)
     */
    public static String randomString(final int count, final int start, final int end, final boolean letters,
        final boolean numbers) {
        return randomString(count, start, end, letters, numbers, null, RANDOM);
    }


    /**
     * <p>
     * Creates a random string based on a variety of options, using the internal static {@link Random} instance.
     * </p>
     * 
     * <p>
     * If start and end are both <code>0</code>, start and end are set to <code>' '</code> and <code>'z'</code>, the
     * ASCII printable characters, will be used, unless letters and numbers are both <code>false</code>, in which case,
     * start and end are set to <code>0</code> and <code>Integer#MAX_VALUE</code>.
     * 
     * <p>
     * If set is not <code>null</code>, characters between start and end are chosen.
     * </p>
     * 
     * @param count The length of random string to create
     * @param start The position in set of chars to start at
     * @param end The position in set of chars to end before
     * @param letters if <code>true</code>, generated string will include alphabetic characters
     * @param numbers if <code>true</code>, generated string will include numeric characters
     * @param chars The set of chars to choose randoms from. If <code>null</code>, then it will use the set of all chars.
     * @return The random string
     * @see java.util.Random#nextInt(int)
     */
    public static String randomString(final int count, final int start, final int end, final boolean letters,
        final boolean numbers, final char[] chars) {
        return randomString(count, start, end, letters, numbers, chars, RANDOM);
    }


    /**
     * <p>
     * Creates a random string based on a variety of options, using supplied source of randomness.
     * </p>
     * 
     * <p>
     * If start and end are both <code>0</code>, start and end are set to <code>' '</code> and <code>'z'</code>, the
     * ASCII printable characters, will be used, unless letters and numbers are both <code>false</code>, in which case,
     * start and end are set to <code>0</code> and <code>Integer#MAX_VALUE</code>.
     * 
     * <p>
     * If set is not <code>null</code>, characters between start and end are chosen.
     * </p>
     * 
     * <p>
     * This method accepts a user-supplied {@link Random} instance to use as a source of randomness. By seeding a single
     * {@link Random} instance with a fixed seed and using it for each call, the same random sequence of strings can be
     * generated repeatedly and predictably.
     * </p>
     * 
     * @param count The length of random string to create
     * @param start The position in set of chars to start at
     * @param end The position in set of chars to end before
     * @param letters if <code>true</code>, generated string will include alphabetic characters
     * @param numbers if <code>true</code>, generated string will include numeric characters
     * @param chars The set of chars to choose randoms from. If <code>null</code>, then it will use the set of all chars.
     * @param random a source of randomness.
     * @return The random string
     * @throws ArrayIndexOutOfBoundsException if the set array has fewer than <code>end</code> characters.
     * @throws IllegalArgumentException if <code>count</code> is negative.
     * @see java.util.Random#nextInt(int)
     */
    public static String randomString(int count, final int start, final int end, final boolean letters,
        final boolean numbers, final char[] chars, final Random random) {
        // Zero returns at once, before any bounds are looked at.
        if (count == 0) {
            return "";
        } else if (count < 0) {
            throw new IllegalArgumentException("Requested random string length " + count + " is less than 0.");
        }
        int localStart = start;
        int localEnd = end;
        if (localStart == 0 && localEnd == 0) {
            // The end is exclusive: 'z' + 1 = 123 keeps 'z' itself in range, so the default is
            // codes 32 to 122.
            localEnd = 'z' + 1;
            localStart = ' ';
            if (!letters && !numbers) {
                localStart = 0;
                // The range becomes 0 to Integer.MAX_VALUE - 1; the char cast keeps only the low
                // 16 bits, e.g. 65601 becomes 65 ('A').
                localEnd = Integer.MAX_VALUE;
            }
        }

        final StringBuffer buffer = new StringBuffer();

        // count is the number still to accept: each pass takes one and a rejected character gives
        // it back, so the loop ends only after count characters pass the filter. The range must
        // hold at least one acceptable character or the loop never ends.
        while (count-- != 0) {
            char ch;
            if (chars == null) {
                // nextInt needs end greater than start; otherwise it throws
                // IllegalArgumentException.
                ch = (char) (random.nextInt(localEnd - localStart) + localStart);
            } else {
                // start and end index into chars here, so end must not exceed chars.length.
                ch = chars[random.nextInt(localEnd - localStart) + localStart];
            }

            // && binds tighter than ||, so each clause is a separate way to accept; with both
            // flags false every character passes.
            if (letters && numbers && Character.isLetterOrDigit(ch)
                || (letters && Character.isLetter(ch))
                || (numbers && Character.isDigit(ch))
                || !letters && !numbers) {
                buffer.append(ch);
            } else {
                // rejected character, try again
                count++;
            }
        }
        return buffer.toString();
    }


    /**
     * <p>
     * Generates a random string of length <tt>count</tt> from supplied list of characters.
     * </p>
     * 
     * <p>
     * If <tt>chars</tt> is <code>null</code>, then it creates a random String using all possible chars.
     * </p>
     * 
     * @param count The length of random string to create
     * @param chars The chars to choose randoms from. If is null, then it will use the set of all chars.
     * @return The random string
     */
    public static String randomFrom(final int count, final String chars) {
        if (chars == null) {
            // A null string falls back to any char from the full range.
            return randomString(count, 0, 0, false, false, null, RANDOM);
        }
        return randomFrom(count, chars.toCharArray());
    }


    /**
     * <p>
     * Generates a random string of length <tt>count</tt> from supplied list of characters.
     * </p>
     * 
     * <p>
     * If <tt>chars</tt> is <code>null</code>, then it creates a random String using all possible chars.
     * </p>
     * 
     * @param count The length of random string to create
     * @param chars The chars to choose randoms from. If is null, then it will use the set of all chars.
     * @return The random string
     */
    public static String randomFrom(final int count, final char[] chars) {
        if (chars == null) {
            return randomString(count, 0, 0, false, false, null, RANDOM);
        }
        // The whole array is the range. It must not be empty: length 0 makes both bounds 0, which
        // switches to the default range.
        return randomString(count, 0, chars.length, false, false, chars, RANDOM);
    }
}
