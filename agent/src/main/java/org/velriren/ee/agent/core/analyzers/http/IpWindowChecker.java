/*
 * Counts requests per key in a fixed-size ring buffer of timestamps and reports a key that reaches
 * the limit within the window. recordAndCheck is the entry point, and check delegates to it. It
 * first sweeps stale keys at most once every three window lengths, then creates, advances or
 * resets the key's TimestampWindow while holding that window's lock. When a key's buffer is full
 * and its oldest timestamp is still inside the window, the key is dropped and true is returned, so
 * its count starts over. Adding a key can push the map past getMaxRequestMapSize, which triggers a
 * sweep and then removal of a batch of the least-used keys.
 */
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
 * Keeps a ring buffer of recent request timestamps per key. getWindowDurationMillis() is used as the
 * window length in milliseconds.
 */
public class IpWindowChecker implements IpChecker {

    /**
     * Time of the last stale-key sweep. clear() sets it to 0 so that the next recordAndCheck
     * sweeps at once, because the gap to the current time then exceeds three windows.
     */
    private long lastCleanupTime = System.currentTimeMillis();

    /**
     * Maps each key to its timestamp window. Changes to a window happen while holding that
     * window's monitor.
     */
    private final ConcurrentHashMap<String, TimestampWindow> entries = new ConcurrentHashMap<String, TimestampWindow>();
    private final RequestRateSettings config;

    public IpWindowChecker(RequestRateSettings config) {
        super();
        this.config = config;
    }

    @Override
    public void startCheck() {
    }

    @Override
    public void clear() {
        lastCleanupTime = 0;
        this.entries.clear();
    }

    /**
     * Removes every key whose newest timestamp is more than one window away from time, in either
     * direction because of Math.abs. The newest timestamp is read under the same lock
     * recordAndCheck holds while changing it.
     */
    private void removeExpired(long time) {
        Map.Entry<String, TimestampWindow> entry;
        TimestampWindow last;
        
        Iterator<Map.Entry<String, TimestampWindow>> iterator = this.entries.entrySet().iterator();
        while (iterator.hasNext()) {
            entry = iterator.next();
            
            last = entry.getValue();
            synchronized (last) {
                if (Math.abs(time - last.getNewestTime()) > config.getWindowDurationMillis()) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Records a request for the given key and returns true when the key exceeded
     * the allowed number of requests within the time window.
     */
    public boolean recordAndCheck(final String key) {
        long currentTime = System.currentTimeMillis();
        int requestWindowMillis = this.config.getWindowDurationMillis();

        // Sweeps stale keys only when more than three window lengths have passed since the last
        // sweep. With a 1000 ms window, a sweep runs at most once every 3000 ms. Math.abs also
        // triggers a sweep if the clock moved back that far.
        if (Math.abs(this.lastCleanupTime - currentTime) > requestWindowMillis * 3) {
            this.removeExpired(currentTime);
            this.lastCleanupTime = currentTime;
        }

        TimestampWindow lastEntry = this.entries.get(key);
        if (lastEntry == null) {
            // Buffer capacity is getMaxRequestNumber() - 1 and this request fills the first slot,
            // so getMaxRequestNumber() must be at least 2. The first request of a key never
            // reports a hit.
            lastEntry = new TimestampWindow(this.config.getMaxRequestNumber() - 1, currentTime); 
            // Another thread stored a window for this key first. Calling again takes the
            // existing-window branch, so this request is counted in that window.
            if (this.entries.putIfAbsent(key, lastEntry) != null) {
                return this.recordAndCheck(key);
            }
            // Only a newly added key can grow the map, so the size limit is checked only here.
            this.trimEntries(currentTime);
            return false;
        } else {
            synchronized (lastEntry) {
                // The newest timestamp lies in the future, meaning the clock went back, so the
                // buffer restarts with this single request.
                if (lastEntry.getNewestTime() > currentTime) {
                    lastEntry.reset();
                    // reset only moves head and tail to 0. The old values stay in the array, but
                    // size() now reads 1 and slot 0 holds this time.
                    lastEntry.timestamps[0] = currentTime;
                } else if (currentTime - lastEntry.getOldestTime() < requestWindowMillis && lastEntry.isFull()) {
                    // Reached when the buffer is full and its oldest entry is younger than the
                    // window. With getMaxRequestNumber() = 5 the buffer holds 4, so requests 1 to
                    // 4 are stored and request 5 within the window lands here. Removing the key
                    // makes the next request start a fresh count.
                    this.entries.remove(key);
                    return true;
                } else {
                    // Reached when the buffer is not full, or when its oldest timestamp has left
                    // the window. A full buffer slides by overwriting its oldest slot.
                    lastEntry.add(currentTime);
                }
            }
        }

        return false;
    }

    private void trimEntries(long time) {
        // Over the size limit: stale keys are swept first, and a batch is dropped only if the
        // sweep was not enough.
        if (this.entries.size() > this.config.getMaxRequestMapSize()) {

            this.removeExpired(time);

            if (this.entries.size() > this.config.getMaxRequestMapSize()) {
                // remove in batches (active only) if there are too many elements.
                List<Object[]> remList = new ArrayList<Object[]>();
                
                Map.Entry<String, TimestampWindow> element;
                Iterator<Map.Entry<String, TimestampWindow>> iterator = this.entries.entrySet().iterator();
                
                while (iterator.hasNext()) {
                    element = iterator.next();
                    // Pairs each key with its current count. Sorting ascending puts keys with the
                    // fewest stored requests first, and those are the ones removed.
                    remList.add(new Object[] { element.getKey(), element.getValue().size() });
                }

                Collections.sort(remList, countComparator);

                // requiring batch removing.
                int toRemove = Math.min(remList.size(), this.config.getBatchSizeToRemove());
                // At most getBatchSizeToRemove() keys are removed, bounded by the list size. For
                // example, 10000 keys with a batch size of 500 loses the 500 lowest counts.
                for (int i = 0; i < toRemove; i++) {
                    this.entries.remove(remList.get(i)[0]);
                }
            }
        }
    }

    /**
     * @return the requests
     */
    @Override
    public Map<String, Integer> getRequests() {
        // Returns a copy mapping each key to the number of timestamps its buffer holds, from 1 up
        // to the capacity.
        Map<String, Integer> result = new HashMap<String, Integer>();
        for (Map.Entry<String, TimestampWindow> entry : this.entries.entrySet()) {
            result.put(entry.getKey(), entry.getValue().size());
        }
        return result;
    }
    
    /**
     * Ring buffer holding the latest request timestamps of one key.
     */
    static class TimestampWindow {
        /**
         * head indexes the newest timestamp and tail the oldest. Both start at 0 with the first
         * timestamp in slot 0, so a window never reads as empty.
         */
        long[] timestamps;
        int head, tail;
        
        public TimestampWindow(int size, long t) {
            timestamps = new long[size];
            timestamps[0] = t;
        }
        
        public void reset() {
            head = tail = 0;
        }
        
        public boolean isFull() {
            return size() == timestamps.length;
        }
        
        public int size() {
            // Counts the slots from tail to head inclusive, wrapping round when head has passed
            // the end. For length 4, head 0 and tail 1 give 0 + 4 - 1 + 1 = 4, while head 2 and
            // tail 0 give 3.
            return (head < tail) ? head + timestamps.length - tail + 1 : head - tail + 1; 
        }
        
        public long getNewestTime() {
            return timestamps[head];
        }
        
        public long getOldestTime() {
            return timestamps[tail];
        }
        
        public void add(long time) {
            // When the buffer is full, both indices advance and wrap, so the new time overwrites
            // the oldest slot and the size stays at capacity. For length 4, head 3 and tail 0
            // become head 0 and tail 1.
            if (isFull()) {
                // we start moving any first element to the end. 
                head++;
                tail++;
                
                if (head >= timestamps.length) {
                    head = 0;
                }
                
                if (tail >= timestamps.length) {
                    tail = 0;
                }
                
                timestamps[head] = time;
            } else {
                // Outside the full state, tail stays 0 and head is size - 1, so pre-incrementing
                // stays inside the array.
                timestamps[++head] = time;
            }
        }
    }
    
    /**
     * sort by hit number
     */
    private final Comparator<Object[]> countComparator = new Comparator<Object[]>() {
        public int compareCounts(Object[] v1, Object[] v2) {
            // Orders ascending by stored count. The counts lie between 1 and the buffer length, so
            // the subtraction stays in int range.
            return ((Integer) v1[1]).intValue() - ((Integer) v2[1]).intValue();
        }

        @Override
        public int compare(Object[] arg0, Object[] arg1) {
            return compareCounts(arg0, arg1);
        }
    };
    
    @Override
    public boolean check(Object value) {
        // The value must be a String key. Anything else fails the cast with ClassCastException.
        return this.recordAndCheck((String) value);
    }
}
