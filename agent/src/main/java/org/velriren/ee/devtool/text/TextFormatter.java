/*
 * Static helpers that wrap text at spaces to a maximum line length and change letter case word by
 * word. The wrap overloads walk the input with an offset and cut each line at the last space
 * inside the limit. The capitalize, uncapitalize and swapCase methods scan one character at a
 * time, using whitespace or a caller-given delimiter array to find where each word starts, and
 * capitalizeFully lowercases the text before passing it to capitalize. The methods share no state,
 * and null or empty input comes back unchanged.
 */
package org.velriren.ee.devtool.text;

public class TextFormatter {

    /**
     * Uses "\n" as the separator and lets words longer than wrapLength run past the limit.
     */
    public static String wrap(String str, int wrapLength) {
        return wrap(str, wrapLength, null, false);
    }

    public static String wrap(String str, int wrapLength, String newLineStr, boolean wrapLongWords) {
        if (str == null) {
            return null;
        }
        if (newLineStr == null) {
            newLineStr = "\n";
        }
        // Raising a limit below 1 to 1 means every loop pass either skips a space or consumes at
        // least one character, so the loop always ends.
        if (wrapLength < 1) {
            wrapLength = 1;
        }
        int inputLineLength = str.length();
        int offset = 0;
        // Sized with 32 spare characters for inserted separators; the buffer grows if more are
        // needed.
        StringBuffer wrappedLines = new StringBuffer(inputLineLength + 32);

        // Runs only while the rest of the input is longer than the limit; a remainder that fits is
        // appended as it is after the loop.
        while (inputLineLength - offset > wrapLength) {
            // Spaces at the start of a new line are dropped rather than copied.
            if (str.charAt(offset) == ' ') {
                offset++;
                continue;
            }
            // The search starts at offset+wrapLength, so a space just past the limit still counts:
            // with limit 5, "hello world" breaks at index 5 into "hello" and "world".
            int spaceToWrapAt = str.lastIndexOf(' ', wrapLength + offset);

            // A result below offset means the window holds no space, so the current word alone
            // exceeds the limit.
            if (spaceToWrapAt >= offset) {
                // normal case
                wrappedLines.append(str.substring(offset, spaceToWrapAt));
                wrappedLines.append(newLineStr);
                // The space at the break is consumed and not carried to the next line.
                offset = spaceToWrapAt + 1;

            } else {
                // really long word or URL
                if (wrapLongWords) {
                    // wrap really long word one chunk at a time
                    wrappedLines.append(str.substring(offset, wrapLength + offset));
                    wrappedLines.append(newLineStr);
                    // Cuts exactly wrapLength characters: "abcdefgh" with limit 3 gives "abc",
                    // "def", and then "gh" from the final append.
                    offset += wrapLength;
                } else {
                    // do not wrap really long word, just extend beyond limit
                    spaceToWrapAt = str.indexOf(' ', wrapLength + offset);
                    // The forward search finds the first space after the long word; if there is
                    // none, the rest of the input becomes one line.
                    if (spaceToWrapAt >= 0) {
                        wrappedLines.append(str.substring(offset, spaceToWrapAt));
                        wrappedLines.append(newLineStr);
                        offset = spaceToWrapAt + 1;
                    } else {
                        wrappedLines.append(str.substring(offset));
                        // Moving offset to the end stops the loop and makes the final append add
                        // nothing.
                        offset = inputLineLength;
                    }
                }
            }
        }

        // Whatever is left in line is short enough to just pass through
        wrappedLines.append(str.substring(offset));

        return wrappedLines.toString();
    }

    public static String capitalize(String text) {
        return capitalize(text, null);
    }

    /**
     * Title-cases the first character of the text and the first character after each delimiter,
     * and leaves every other character as it is. With null delimiters any whitespace counts; an
     * empty array means no delimiters, so only the first character changes. For example, "hello
     * wORLD" becomes "Hello WORLD".
     */
    public static String capitalize(String text, char[] delimiters) {
        if (text == null || text.length() == 0) {
            return text;
        }
        int delimLen = delimiters == null ? -1 : delimiters.length;
        int strLen = text.length();
        StringBuffer buffer = new StringBuffer(strLen);
        boolean capitalizeNext = true;
        for (int i = 0; i < strLen; i++) {
            char ch = text.charAt(i);

            boolean isDelimiter = false;
            if (delimiters == null) {
                isDelimiter = Character.isWhitespace(ch);
            } else {
                for (int j = 0; j < delimLen; j++) {
                    if (ch == delimiters[j]) {
                        isDelimiter = true;
                        break;
                    }
                }
            }

            if (isDelimiter) {
                buffer.append(ch);
                capitalizeNext = true;
            } else if (capitalizeNext) {
                // Uses title case rather than upper case, which differs for some digraph
                // characters.
                buffer.append(Character.toTitleCase(ch));
                capitalizeNext = false;
            } else {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    public static String capitalizeFully(String text) {
        return capitalizeFully(text, null);

    }

    public static String capitalizeFully(String text, char[] delimiters) {
        if ((text == null) || (text.length() == 0)) {
            return text;
        }
        // Lowercasing first is what sets this apart from capitalize: "hello wORLD" becomes "Hello
        // World".
        text = text.toLowerCase();
        return capitalize(text, delimiters);
    }

    public static String uncapitalize(String text) {
        return uncapitalize(text, null);
    }

    /**
     * Works like capitalize but lowercases the first character of each word: "Hello WORLD" becomes
     * "hello wORLD".
     */
    public static String uncapitalize(String text, char[] delimiters) {
        if ((text == null) || (text.length() == 0)) {
            return text;
        }
        int strLen = text.length();
        int delimLen = delimiters == null ? -1 : delimiters.length;
        StringBuffer buffer = new StringBuffer(strLen);
        boolean uncapitalizeNext = true;
        for (int i = 0; i < strLen; i++) {
            char ch = text.charAt(i);

            boolean isDelimiter = false;
            if (delimiters == null) {
                isDelimiter = Character.isWhitespace(ch);
            } else {
                for (int j = 0; j < delimLen; j++) {
                    if (ch == delimiters[j]) {
                        isDelimiter = true;
                        break;
                    }
                }
            }

            if (isDelimiter) {
                buffer.append(ch);
                uncapitalizeNext = true;
            } else if (uncapitalizeNext) {
                buffer.append(Character.toLowerCase(ch));
                uncapitalizeNext = false;
            } else {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    /**
     * A lowercase letter at the start or after whitespace becomes title case, other lowercase
     * letters become upper case, and upper or title case letters become lower case. For example,
     * "Hello wORLD" becomes "hELLO World".
     */
    public static String swapCase(String text) {
        if (text == null || text.length() == 0) {
            return text;
        }

        int strLen = text.length();
        StringBuffer buffer = new StringBuffer(strLen);

        boolean whitespace = true;
        char ch = 0;
        char tmp = 0;

        for (int i = 0; i < strLen; i++) {
            ch = text.charAt(i);
            if (Character.isUpperCase(ch)) {
                tmp = Character.toLowerCase(ch);
            } else if (Character.isTitleCase(ch)) {
                tmp = Character.toLowerCase(ch);
            } else if (Character.isLowerCase(ch)) {
                if (whitespace) {
                    tmp = Character.toTitleCase(ch);
                } else {
                    tmp = Character.toUpperCase(ch);
                }
            } else {
                tmp = ch;
            }
            buffer.append(tmp);
            // Tests the original character, so the next lowercase letter after a space is
            // title-cased.
            whitespace = Character.isWhitespace(ch);
        }
        return buffer.toString();
    }
}
