package org.velriren.ee.agent.core.analyzers.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.velriren.ee.agent.core.analyzers.attack.RequestRateSettings;
import org.velriren.ee.commons.app.model.IpChecker;

/**
 * <p>
 * RequestFrequencyChecker class.
 * </p>
 *
 */
public class RequestFrequencyChecker implements IpChecker {
	
	/**
	 * Request to the server from a IP Address Map
	 */
	private final ConcurrentHashMap<String, List<Long>> requestTimestamps = new ConcurrentHashMap<>();
	
	private final Comparator<Object[]> countComparator = (row1, row2) -> {
		return ((Integer) row1[1]) - ((Integer) row2[1]); /* ascending request count order */
	};

	/**
	 * Time of the last cleanup of expired entries
	 */
	private long lastCheckTime = System.currentTimeMillis();

	private final RequestRateSettings settings;

    public RequestFrequencyChecker(RequestRateSettings settings) {
        this.settings = settings;
    }
	
    @Override
	public void startCheck() {
		// N/A
	}

	/**
	 * Clears saved information
	 */
	@Override
	public void clear() {
		requestTimestamps.clear();
		lastCheckTime = 0;
	}
	
	private void removeExpired(long current) {
	    final Iterator<Map.Entry<String, List<Long>>> iterator = requestTimestamps.entrySet().iterator();
	    while (iterator.hasNext()) {
	        final Map.Entry<String, List<Long>> entry = iterator.next();
	        final List<Long> rqTimestamps = entry.getValue();
            synchronized (rqTimestamps) {
                final Long lastRq = rqTimestamps.get(rqTimestamps.size() - 1);
                final boolean expired = Math.abs(current - lastRq) > settings.getWindowDurationMillis();
                if (expired) {
                    iterator.remove();
                }
            }
	    }
	}
	
	/**
	 * Check if a client is requesting to many times.
	 * @return true if the client exceeded the request limit and should be blocked.
	 */
	public boolean isRateLimited(String clientIp) {
		final long current = System.currentTimeMillis();
		final int timeLimit = settings.getWindowDurationMillis();
		if (Math.abs(lastCheckTime - current) > timeLimit * 3) {
			removeExpired(current);
			lastCheckTime = current;
		}

		List<Long> rqTimestamps = requestTimestamps.get(clientIp);
		if (rqTimestamps == null) {
			final List<Long> timestamps = new ArrayList<>();
			timestamps.add(current);
			rqTimestamps = requestTimestamps.putIfAbsent(clientIp, timestamps);
			if (rqTimestamps == null) {
				trimRequestMap(current);
			}
		}
		if (rqTimestamps != null) {
			synchronized (rqTimestamps) {
				final int count = rqTimestamps.size();
				final Long lastRq = rqTimestamps.get(count - 1);
				if (lastRq > current) {
                    // Time Warp! Impossible Request
				    rqTimestamps.clear();
				    rqTimestamps.add(current);
				} else {
				    final long firstRq = rqTimestamps.get(0);
				    final int initialQueueSize = settings.getMaxRequestNumber() - 1;
				    if (current - firstRq < timeLimit && count == initialQueueSize) {
				        // remove on block
					    requestTimestamps.remove(clientIp);
					    return true;
				    }
	                if ((count + 1) > initialQueueSize) {
	                    // keep no more timestamps than the initial queue size
	                    rqTimestamps.remove(0); 
	                }
	                // add the current timestamp
	                rqTimestamps.add(current);
				}
			}
		}
	
		return false;
	}
	
	private void trimRequestMap(long current) {
	    if (requestTimestamps.size() > settings.getMaxRequestMapSize()) {
            removeExpired(current);
            if (requestTimestamps.size() > settings.getMaxRequestMapSize()) {
                final List<Object[]> counts = new ArrayList<>();
                for (Map.Entry<String, List<Long>> req : requestTimestamps.entrySet()) {
                    counts.add(new Object[]{req.getKey(), req.getValue().size()});
                }
                Collections.sort(counts, countComparator);
                final int count = Math.min(counts.size(), settings.getBatchSizeToRemove());
                for (int i = 0; i < count; i++) {
                    requestTimestamps.remove(counts.get(i)[0]);
                }
            }
        }
	}
	
	/**
	 * Request to the server from a IP Address Map,
	 * @return Map with IP Address as key, number of stored request timestamps as value
	 */
	@Override
	public Map<String, Integer> getRequests() {
		final Map<String, Integer> result = new HashMap<>();
		for (Map.Entry<String, List<Long>> entry : requestTimestamps.entrySet()) {
			result.put(entry.getKey(), entry.getValue().size());
		}
		return result;
	}

    @Override
    public boolean check(Object clientIp) {
        // check for attack
        return isRateLimited((String) clientIp);
    }
}
