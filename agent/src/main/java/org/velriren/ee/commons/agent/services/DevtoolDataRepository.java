package org.velriren.ee.commons.agent.services;

import java.util.List;
import java.util.Set;

import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.app.model.DevtoolDataId;

/**
 * Keeps the devtool data of past requests, found by session id or remote IP.
 */
public interface DevtoolDataRepository {

	void saveDevtoolData(DevtoolData data, DevtoolDataId id);

	void remove(DevtoolDataId id);

	List<DevtoolData> get(DevtoolDataId id);

	List<DevtoolData> get(String key);

	/**
	 * Drops the stored data of a reloaded page, keeping entries of a pending redirect once.
	 */
	void removeOldData(DevtoolDataId id);

	Set<String> getIds();
}
