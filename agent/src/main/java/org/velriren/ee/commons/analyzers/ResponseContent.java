package org.velriren.ee.commons.analyzers;

/**
 * length() counts bytes, so it can differ from the string length, e.g. "é" is 2 bytes in UTF-8 but
 * 1 char.
 */
public interface ResponseContent {

    /**
     * @return True if empty, false if contains data.
     */
    boolean isEmpty();

    /**
     * To array of bytes.
     * @return array of bytes with content.
     */
    byte[] toByteArray();

    /**
     * Get the underlying data containers.
     * @return data holder for this response content.
     */
    Data get();

    /**
     * @return true when the response is an HDIV page
     */
    boolean isHdivPage();

    /**
     * @return true when the response is declared as text/html.
     */
    boolean isHtml();

    /**
     * @return the length in bytes of this content.
     */
    int length();

    interface Data {

        /**
         * @return bytes of data
         */
        byte[] asBytes();

        /**
         * @return string representation of the data
         */
        String asString();

        /**
         * @return string representation of the data, lowercase
         */
        String asLowerCaseString();

        /**
         * Set string contents.
         * @param stringData
         */
        void set(String stringData);

        /**
         * Set byte array contents.
         * @param bytesData
         */
        void set(byte[] bytesData);

        /**
         * Append string contents.
         * @param stringData
         */
        void append(String stringData);

        /**
         * Simple append bytes after current data.
         * @param bytesData
         */
        void append(byte[] bytesData);

    }
}
