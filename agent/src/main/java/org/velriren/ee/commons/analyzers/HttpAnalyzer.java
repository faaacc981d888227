package org.velriren.ee.commons.analyzers;

import org.velriren.ee.commons.app.Context;

/**
 * Callbacks invoked along the life of one request and its response.
 */
public interface HttpAnalyzer extends Analyzer {
    String REFERER_HEADER = "Referer";
    String ORIGIN_HEADER = "Origin";
    void onRequestStart(HttpRequest httpRequest);

    Cookie onCookieAdded(Context context, Cookie cookie);

    String onHeaderSet(Context context, String name, String value);

    void onDateHeaderSet(Context context, String name, long value);

    void onIntHeaderSet(Context context, String name, int value);

    void onRedirectOccurred(Context context, String url);

    ResponseProcessorType getResponseProcessorType();
    
    void onResponseEnd(Context context, HttpResponse httpResponse, ResponseContent responseContent);
    
    /**
     * Called in case of any error after processing the response.
     * @return flag indicating the exception must be thrown
     */
    boolean onResponseError(HttpRequest httpRequest, Throwable ex);

	void onFileTransfer(TransferType type, Object source);

	boolean accepts(HttpRequest httpRequest);
	
	/**
	 * Declaration order matters: max compares ordinals, with CONTENT first as the most demanding.
	 */
	static enum ResponseProcessorType {
		/**
		 * Get full response content
		 */
	    CONTENT,
		/**
		 * Only need to know when completed, but response content not needed.
		 */
	    FINISH,
		/**
		 * Responses are not required
		 */
	    NONE;

		/**
		 * Returns whichever value needs more processing. E.g. FINISH.max(CONTENT) is CONTENT and
		 * FINISH.max(NONE) is FINISH.
		 */
		public ResponseProcessorType max(ResponseProcessorType responseProcessorType) {
			// lower ordinal means more processing required
			return this.ordinal() <= responseProcessorType.ordinal() ? this : responseProcessorType;
		}

		public boolean isContentRequired() {
			return this == CONTENT;
		}
    }
	
    static enum TransferType {
		/**
		 * An InputStream is being transferred
		 */
		IN_STREAM,
		/**
		 * A Part instance is being transferred
		 */
		PART,
		/**
		 * Collection of parts is being transferred
		 */
		PART_COLLECTION
	}
}
