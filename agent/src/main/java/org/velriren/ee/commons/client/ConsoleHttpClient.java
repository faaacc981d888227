package org.velriren.ee.commons.client;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps up to 100 unsent non-GET requests and replays them, in order, before the next direct send.
 */
public class ConsoleHttpClient extends BaseClient implements HttpClient {
	private static final int ADDRESS = 0;
	private static final int METHOD = 1;
	private static final int CONTENT = 2;
	private static final int QUEUE_MAX_SIZE = 100;

	private final List<Object[]> requestQueue = new ArrayList<Object[]>();
	private boolean errorFlushing = false;

	public ConsoleHttpClient(Charset charset, int timeout) {
		super(charset, timeout);
	}

	@Override
	protected void sendRequest(String address, HttpMethod method, String content) throws IOException {
		synchronized (requestQueue) {
			// While a connection is open, new requests wait in the queue instead of being sent.
			if (connection != null) {
				addToQueue(address, method, content);
			} else {
				// Queued requests go out first so they reach the console before the new one.
				flush();
				makeRequest(address, method, content);
			}
		}

	}

	private void makeRequest(String address, HttpMethod method, String content) throws IOException {
		try {
			super.sendRequest(address, method, content);
		} catch (IOException e) {
			addToQueue(address, method, content);
			throw e;
		} catch (Exception e) {
			addToQueue(address, method, content);
			throw new IOException("error sending", e);
		}
	}

	private void addToQueue(String address, HttpMethod method, String content) {
		// GET requests are never queued, and once 100 are waiting further ones are dropped.
		if (HttpMethod.GET != method) {
			if (requestQueue.size() < QUEUE_MAX_SIZE) {
				requestQueue.add(new Object[] { address, method, content });
			}
		}
	}

	public void flush() {
		synchronized (requestQueue) {
			try {

				// The first failure ends the flush; that request and the ones after it stay queued
				// for the next attempt.
				for (Iterator<Object[]> iterator = requestQueue.iterator(); iterator.hasNext();) {
					Object[] request = iterator.next();
					try {
						super.sendRequest((String) request[ADDRESS], (HttpMethod) request[METHOD], (String) request[CONTENT]);
						iterator.remove();
					} finally {
						disconnect();
					}
				}
				errorFlushing = false;
			} catch (IOException e) {
				// Only the first of consecutive failed flushes is logged; a full successful flush
				// re-enables logging.
				if (!errorFlushing) {
					errorFlushing = true;
					Exception ex = BaseClient.connectionError(e);
					if (ex != null) {
						log.error("Error flushing to console." + ex.getMessage());
					} else {
						log.error("Error flushing to console.", e);
					}
				}
			}
		}
	}


}
