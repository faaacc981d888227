/*
 * Counts events per key within a time window, sharing remaining-count AtomicIntegers across
 * threads through a ConcurrentHashMap. startCheck either opens a new window and drops all
 * counters, or evicts a batch once the map is too large. check spends a key's allowance, and
 * getRequests turns remaining counts back into event counts.
 */
package org.velriren.ee.commons.analyzers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.app.model.RequestChecker;
import org.velriren.ee.commons.app.model.RequestCheckerStatus;

/**
 *
 * Checker based in a time window: counts the events of each key
 * until the window expires.
 */
public class WindowTimeBasedEventChecker<T> implements RequestChecker<T> {

    private final static Logger LOG = LoggerFactory.getLogger(WindowTimeBasedEventChecker.class.getSimpleName());

	private long windowStart = System.currentTimeMillis(); 
	
	private final ConcurrentHashMap<T, AtomicInteger> requestCounts = new ConcurrentHashMap<T, AtomicInteger>();

	private final RequestCheckerStatus requestCheckerStatus;

	// orders by remaining count, highest first
	Comparator<Object[]> countComparator = new Comparator<Object[]>() {
		@Override
        public int compare(Object[] o1, Object[] o2) {
			return -1 * ((Integer)o1[0]).compareTo((Integer)o2[0]);
        }
	};

    
    public WindowTimeBasedEventChecker(RequestCheckerStatus requestCheckerStatus) {
		super();
		this.requestCheckerStatus = requestCheckerStatus;
    }

	/**
	 * A window start of 0 lies far from the current time, so the next startCheck opens a new
	 * window.
	 */
	public void clear() {
		this.windowStart = 0;
		this.requestCounts.clear();
	}
	
    @Override
    public void startCheck() {
    	long currentTime = System.currentTimeMillis();
		long windowDurationMs =  requestCheckerStatus.getWindowDurationSeconds() * 1000L;
		if(Math.abs(windowStart - currentTime) > windowDurationMs) {
			windowStart = currentTime + windowDurationMs;
			requestCounts.clear();
		} else {
			// A high remaining count means few events, so the sort puts the least-used keys first,
			// and at most getBatchSizeToRemove of those are removed.
			if(requestCounts.size() > requestCheckerStatus.getMaxRequestMapSize()) {
				List<Object[]> orderCounts = new ArrayList<Object[]>();
				for(Map.Entry<T, AtomicInteger> keyCount: requestCounts.entrySet()) {
					orderCounts.add(new Object[]{keyCount.getValue().get(), keyCount.getKey()});
				}
				Collections.sort(orderCounts, countComparator);
				int toRemove = Math.min(orderCounts.size(), requestCheckerStatus.getBatchSizeToRemove());
				for(int i=0; i < toRemove; i++) {
					requestCounts.remove(orderCounts.get(i)[1]);
				}
			}
		}
    }

	/**
	 * Example with a maximum of 3: the first event stores 3 and returns false, the next two leave
	 * 2 and 1, and the fourth reaches 0, removes the key and returns true. A maximum of 0 makes
	 * every new key return true without being stored.
	 */
	@Override
	public boolean check(T key) {
		AtomicInteger counter = requestCounts.get(key);
		if(counter == null) {
			if(requestCheckerStatus.getMaxRequestNumber() == 0) {
				return true;
			}
			// Another thread stored a counter first, so the call retries and decrements that
			// counter instead.
			if(requestCounts.putIfAbsent(key, new AtomicInteger(requestCheckerStatus.getMaxRequestNumber())) != null) {
				return check(key);
			}
			LOG.debug("Setting for:" + key + " " + requestCheckerStatus.getMaxRequestNumber());
			return false;
		} else {
			int remaining = counter.decrementAndGet();
			LOG.debug("Remaining for:" + key + " " + remaining);
			if(remaining <= 0) {
				requestCounts.remove(key);
				return true;
			}
			return false;
		}
	}

	@Override
	public Map<T, Integer> getRequests() {
		final Map<T, Integer> keyCount = new HashMap<T,Integer>();
		// Turns remaining into events seen: with a maximum of 3, remaining 3 reports 1 event and
		// remaining 1 reports 3.
		final int max = requestCheckerStatus.getMaxRequestNumber() + 1;
		for(Map.Entry<T,AtomicInteger> entry: requestCounts.entrySet()) {
			keyCount.put(entry.getKey(), max - entry.getValue().get());
		}
		return keyCount;
	}

	
}
