/*
 * Keeps devtool data in memory and files each entry twice, under its session id and under its
 * remote host IP, so either key finds it. A lookup by id prefers the session list and falls back
 * to the IP list. removeOldData prunes that list between page loads: it keeps only entries flagged
 * as redirects and clears their flag.
 */
package org.velriren.ee.commons.app.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.velriren.ee.commons.agent.services.DevtoolDataRepository;
import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.app.model.DevtoolDataId;

/**
 * This implementation will keep by default the data for all time. Clearing of the refresh data must be implemented if massive usage of Devtool is expected in a real application.
 */
public class MemoryDevtoolDataRepository implements DevtoolDataRepository {

    /**
     * The map is synchronized, but each list it holds is a plain ArrayList that callers guard by
     * locking the list itself.
     */
    private final Map<String, List<DevtoolData>> dataByKey = Collections.synchronizedMap(new HashMap<String, List<DevtoolData>>());

    @Override
    public void saveDevtoolData(DevtoolData data, DevtoolDataId id) {
        saveDevtoolData(data, id.getSessionId());
        saveDevtoolData(data, id.getRemoteHostIp());
    }

    public void saveDevtoolData(DevtoolData data, String key) {
        List<DevtoolData> list;
        // Get-or-create runs under the map's lock, so two concurrent saves for a new key append to
        // the same list.
        synchronized (dataByKey) {
            list = dataByKey.get(key);
            if (list == null) {
                list = new ArrayList<DevtoolData>();
                dataByKey.put(key, list);
            }
        }
        synchronized (list) {
            list.add(data);
        }
    }

    @Override
    public void remove(DevtoolDataId id) {
        dataByKey.remove(id.getSessionId());
        dataByKey.remove(id.getRemoteHostIp());
    }

    @Override
    public List<DevtoolData> get(DevtoolDataId id) {
        List<DevtoolData> list = dataByKey.get(id.getSessionId());
        return list == null ? dataByKey.get(id.getRemoteHostIp()) : list;

    }

    @Override
    public List<DevtoolData> get(String key) {
        return dataByKey.get(key);
    }

    @Override
    public void removeOldData(DevtoolDataId id) {
        List<DevtoolData> list = get(id);
        if (list == null) {
            return;
        }
        synchronized (list) {
            // An entry kept as a redirect loses its flag, so the next call removes it unless it is
            // marked as a redirect again.
            for (Iterator<DevtoolData> iterator = list.iterator(); iterator.hasNext();) {
                DevtoolData data = iterator.next();
                if (!data.isRedirect()) {
                    iterator.remove(); // Reloaded
                } else {
                    data.setRedirect(false); // Refreshed
                }
            }
        }
    }

    @Override
    public Set<String> getIds() {
        return dataByKey.keySet();
    }
}
