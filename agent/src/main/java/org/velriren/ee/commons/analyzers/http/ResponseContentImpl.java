/*
 * Holds a response body in its wire form (content, gzip- or deflate-compressed according to
 * contentEncoding) and lazily a decoded copy, plus cached String and lower-case forms. All reads
 * go through asBytes, which decompresses once; set and append replace the decoded bytes, clear
 * both caches and mark the body modified. toByteArray recompresses only after such a change, so an
 * untouched body is returned exactly as received. Any encoding other than gzip or deflate passes
 * bytes through unchanged.
 */
package org.velriren.ee.commons.analyzers.http;

import java.io.UnsupportedEncodingException;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ResponseContent;

public class ResponseContentImpl implements ResponseContent, ResponseContent.Data {
    static final String gzipEncoding = "gzip";
    static final String deflateEncoding = "deflate";
    /**
     * Fixed prefix compared byte by byte against the raw content by isHdivPage, encoded with the
     * platform default charset.
     */
    private static final byte[] hdivPageMarker =
            "<!DOCTYPE html><html><head><title>Hdiv | Unauthorized access".getBytes();
    protected static final Logger logger = LoggerFactory.getLogger(ResponseContent.class.getName());
    /**
     * Wire form; replaced only by toByteArray after a modification.
     */
    byte[] content;
    /**
     * Null until the first asBytes or set call; after set it is the authoritative body.
     */
    byte[] decodedContent;
    /**
     * True from a set call until the next toByteArray.
     */
    boolean contentModified;

    private final String contentEncoding;
    private final String characterEncoding;

    private String stringCache;
    private String lowerCaseCache;

    public ResponseContentImpl(HttpResponse original) {
        this(original.getByteArray(), original.getContentEncoding(), original.getCharacterEncoding());
    }

    public ResponseContentImpl(byte[] content, String contentEncoding, String characterEncoding) {
        this.content = content;
        this.contentEncoding = contentEncoding;
        this.characterEncoding = characterEncoding;
    }

    @Override
    public int length() {
        // length and isEmpty read the wire bytes, so a compressed body reports its compressed
        // size.
        return content.length;
    }

    @Override
    public boolean isEmpty() {
        return content.length == 0;
    }

    @Override
    public ResponseContent.Data get() {
        return this;
    }

    @Override
    public boolean isHdivPage() {
        // Compares the raw content, so a compressed body is checked in its compressed form.
        if (content.length < hdivPageMarker.length)
            return false;

        for (int i = 0; i < hdivPageMarker.length; i++)
            if (content[i] != hdivPageMarker[i])
                return false;

        return true;
    }

    @Override
    public boolean isHtml() {
        try {
            byte[] tagOpen = "<".getBytes(characterEncoding);
            byte[] tagClose = ">".getBytes(characterEncoding);
            // If '<' or '>' encodes to more than one byte, as with UTF-16 where a byte-order mark
            // is added, the body is decoded and searched as text; otherwise the bytes are scanned
            // directly.
            boolean isHtml = tagOpen.length != 1 || tagClose.length != 1 ? containsTag() : hasOpenThenClose(tagOpen,
                    tagClose);

            if (isHtml)
                return true;
            if (logger.isTraceEnabled()) {
                logger.trace("Content without encoding {}:{}", characterEncoding, new String(content));
                logger.trace("Content:{}", new String(content, characterEncoding));
            }
            return false;
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name makes the content count as HTML.
            return true;
        }
    }

    private boolean hasOpenThenClose(byte[] open, byte[] close) {
        byte lessThan = open[0];
        byte moreThan = close[0];
        byte[] contentArr = asBytes();

        //check if `<` found and then `>`
        int indexOpen = 0;
        for (int i = 0; i < contentArr.length; i++) {
            // For "a>b<c>", the '>' at index 1 is ignored because no '<' has been seen yet; the
            // '<' at index 3 and the '>' at index 5 give true.
            if (indexOpen == 0 && contentArr[i] == lessThan)
                indexOpen = 1;
            else if (indexOpen != 0 && contentArr[i] == moreThan)
                return true;
        }
        return false;
    }

    private boolean containsTag() {
        String body = asString();
        int lessThanIndex = body.indexOf('<');
        if (lessThanIndex != -1) {
            int moreThanIndex = body.indexOf('>', lessThanIndex);
            if (moreThanIndex != -1)
                return true;
        }
        return false;
    }

    @Override
    public final String asLowerCaseString() {
        if (this.lowerCaseCache == null)
            this.lowerCaseCache = asString().toLowerCase();
        return this.lowerCaseCache;
    }

    @Override
    public final String asString() {
        // An empty decoded body returns "" without filling the cache, so the check repeats on each
        // call.
        if (this.stringCache == null) {
            try {
                byte[] content = asBytes();
                if (content.length == 0) {
                    return "";
                }
                this.stringCache = new String(content, characterEncoding);

            } catch (UnsupportedEncodingException e) {
                logger.debug("Error getting response", e);
                // Falls back to the platform default charset.
                this.stringCache = new String(asBytes());
            }
        }

        return this.stringCache;
    }

    @Override
    public final byte[] asBytes() {
        if (decodedContent == null) {
            // Decompression happens once; later reads reuse the decoded array.
            decodedContent = decompress(content);
        }
        return decodedContent;
    }

    @Override
    public void set(String content) {
        try {
            set(content.getBytes(characterEncoding));
        } catch (UnsupportedEncodingException e) {
            logger.error("error while setting raw content", e);
            set(content.getBytes());
        }
    }

    @Override
    public void set(byte[] content) {
        // The array is stored as given, not copied, so later changes by the caller show through.
        this.decodedContent = content;
        this.stringCache = null;
        this.lowerCaseCache = null;
        this.contentModified = true;
    }

    @Override
    public final byte[] toByteArray() {
        if (contentModified) {
            // For example, after an append to a gzip body, this returns freshly gzipped bytes of
            // the new decoded content.
            content = compress(decodedContent);
            contentModified = false;
        }
        return content;
    }

    @Override
    public final void append(String content) {
        try {
            append(content.getBytes(characterEncoding));
        } catch (UnsupportedEncodingException e) {
            // On an unsupported charset the append is dropped, unlike set, which falls back to the
            // default charset.
            logger.error("error while appending content", e);
        }
    }

    @Override
    public final void append(byte[] contentToAppend) {
        byte[] currentContent = asBytes();
        // Appending 3 bytes to a 10-byte decoded body builds a 13-byte array, with the old bytes
        // first.
        byte[] newContent = new byte[currentContent.length + contentToAppend.length];
        System.arraycopy(currentContent, 0, newContent, 0, currentContent.length);
        System.arraycopy(contentToAppend, 0, newContent, currentContent.length, contentToAppend.length);
        set(newContent);
    }

    private byte[] compress(byte[] content) {
        try {
            if (gzipEncoding.equals(contentEncoding))
                return IOUtils.gzipIt(content);
            else if (deflateEncoding.equals(contentEncoding))
                return IOUtils.deflateIt(content);
        } catch (Exception e) {
            // If compression fails, the uncompressed bytes are returned.
            logger.info("Error zipping output", e);
            return content;
        }
        return content;
    }

    private byte[] decompress(byte[] content) {
        // Any other encoding value, including null, returns the bytes unchanged, because equals is
        // called on the constant.
        if (gzipEncoding.equals(contentEncoding))
            return IOUtils.gunzipIt(content);
        else if (deflateEncoding.equals(contentEncoding))
            return IOUtils.inflateIt(content);
        else
            return content;
    }
}
