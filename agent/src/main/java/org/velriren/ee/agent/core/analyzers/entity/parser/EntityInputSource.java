package org.velriren.ee.agent.core.analyzers.entity.parser;

import java.io.InputStream;
import java.io.Reader;

import org.velriren.ee.agent.core.analyzers.entity.XxeContext;
import org.xml.sax.InputSource;

/**
 *
 * Stores an external reference of some sort: either a {@link CapturingInputStream} or {@link CapturingReader} that allows the stream to be
 * in some way processed when it is read, or a {@link String} containing a resolved reference.
 *
 */
public class EntityInputSource extends XxeContext {

    private CaptureSource captureSource;

    /**
     * @param inputSource the InputSource passed to the parser.
     */
    public EntityInputSource(InputSource inputSource) {
        // The InputSource's streams are replaced with capturing wrappers. This must happen before
        // the parser reads them, or nothing is captured.
        wrapStreams(inputSource);
    }

    /**
     * @param resolvedSource the already resolved source.
     */
    public EntityInputSource(String resolvedSource) {
        final String capturedString = resolvedSource;
        captureSource = new CaptureSource() {
            @Override
            public String getCaptured() {
                return capturedString;
            }
        };
    }

    private void setCaptureSource(CaptureSource captureSource) {
        this.captureSource = captureSource;
    }

    /**
     * Stores the captured contents of the InputSource.
     */
    public void captureContents() {
        // This needs a byte or character stream on the InputSource passed in; otherwise
        // captureSource was never set. The captured text goes into the inherited source field.
        source = captureSource.getCaptured();
    }

    private void wrapStreams(InputSource inputSource) {

        // 1. check byte stream:

        InputStream inputStream = inputSource.getByteStream();
        // The wrapper is installed back into the InputSource, so every read the parser makes
        // passes through it.
        if (inputStream != null) {
            final CapturingInputStream captured = new CapturingInputStream(inputStream);
            inputSource.setByteStream(captured);
            setCaptureSource(captured);
        }

        // 2. check character stream

        Reader reader = inputSource.getCharacterStream();
        // When both streams are present, the reader wrapper replaces the byte-stream wrapper as
        // the capture source, so only character content is stored.
        if (reader != null) {
            final CapturingReader captured = new CapturingReader(reader);
            inputSource.setCharacterStream(captured);
            setCaptureSource(captured);

        }
    }

}
