/*
 * Keeps, for each logged-in user, which database columns each recent request read, keyed by the
 * value read, so a later lookup can tell which columns a value came from. record filters tainted
 * objects. recordValue files the value under the request that ContextHolder returns and adds its
 * column to a global set. getValuesForColumn searches a user's requests newest first. All state is
 * static, so every instance shares it.
 */
package org.velriren.ee.agent.core.management;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;

/**
 * Records the access done to sensitive data depending on the values
 * in the request.
 */
public class SensitiveDataRecorder {

	/**
	 * getRequestRecord drops a user's oldest request when a 21st arrives.
	 */
	private static final int maxEntriesPerUser = 20;
	
	/**
	 * Grows by one entry per distinct user name; nothing in this class removes entries.
	 */
	private static final List<UserRecord> userRecords = new CopyOnWriteArrayList<SensitiveDataRecorder.UserRecord>();
	
	private static final Set<String> recordedColumns = new ConcurrentSkipListSet<String>();
	
	public void record(TaintedObject<?> taintedObject) {
		if (ConfigProperty.SENSITIVE_DATA_RECORDING.isEnabled() ) {
			// Only database-origin values whose parameter name contains a dot, e.g. "users.email",
			// are kept; the dot is the only format test applied.
			if (taintedObject.getVulnerabilityOrigin() == VulnerabilityOrigin.DATABASE && taintedObject.getParameterName().indexOf('.') != -1) {
				recordValue(taintedObject.getValueAsString(), taintedObject.getParameterName());
			}
		}
	}
	
	void recordValue(String value, String tableColumn) {
		RequestValues record = currentRequestRecord();
		// Without a current request or user name the value is dropped, but its column still joins
		// recordedColumns.
		if (record != null) {
			record.addValue(value, tableColumn);
		}
		recordedColumns.add(tableColumn);
	}
	
	public Set<String> getRecordedColumns() {
		return recordedColumns;
	}
	
	/**
	 * Returns a sorted copy of the columns stored under value in the newest request that has it.
	 * An unknown user gets an empty record created as a side effect. A null user and a miss both
	 * end in IllegalArgumentException.
	 */
	public Set<String> getValuesForColumn( String user, String value) {
		UserRecord record = getUserRecord(user);
		if (record != null ) {
			for (RequestValues requestRecord : record.requests) {
				if (requestRecord.valuesByColumn.containsKey(value)) {
					Set<String> resolvedTypes = new TreeSet<String>();
					for (String type : requestRecord.valuesByColumn.get(value)) {
						resolvedTypes.add(type);
					}
					return resolvedTypes;
				}
			}
		}
		if (user == null) {
			throw new IllegalArgumentException("No logged user");
		} else {
			throw new IllegalArgumentException("No valid column found for value:" + value);
		}
	}

	private static UserRecord getUserRecord(String user) {
		UserRecord record = null;
		if (user != null) {
			record = getOrCreateUserRecord(user);
		}
		return record;
	}
	
	private static RequestValues currentRequestRecord() {
		HttpRequest request = ContextHolder.getHttpRequest();
		if (request != null) {
			String user = request.getRequestInfo().userName;
			if (user != null) {
				UserRecord userRecord = getOrCreateUserRecord(user);
				return userRecord.getRequestRecord(request);
			}
		}
		return null;
	}

	/**
	 * Synchronized on the class so two threads cannot both add a record for the same name; lookup
	 * is a linear scan.
	 */
	private static synchronized UserRecord getOrCreateUserRecord(String user) {
		for (UserRecord record : userRecords) {
			if (record.userName.equals(user)) {
				return record;
			}
		}
		
		UserRecord record = new UserRecord(user);
		userRecords.add(record);
		return record;
	}

	private static class UserRecord {
		String userName;
		
		List<RequestValues> requests = new CopyOnWriteArrayList<SensitiveDataRecorder.RequestValues>();
		
		public UserRecord(String userName) {
			this.userName = userName;
		}

		/**
		 * Requests are matched by identity, and new records go to the front, so index 0 is the
		 * newest. E.g. with 20 stored, a new request makes 21 and the oldest, now at index 20, is
		 * removed.
		 */
		public synchronized RequestValues getRequestRecord(HttpRequest httpRequest) {
			for (RequestValues record : requests) {
				if (record.request == httpRequest) {
					return record;
				}
			}
			RequestValues newRecord = new RequestValues(httpRequest);
			requests.add(0, newRecord);
			if (requests.size() > maxEntriesPerUser) {
				requests.remove(requests.size() -1);
			}
			return newRecord;
		}
	}
	
	private static class RequestValues {
		final HttpRequest request;
		Map<String, Set<String>> valuesByColumn = new ConcurrentHashMap<String, Set<String>>();
		public RequestValues(HttpRequest request) {
			this.request = request;
		}
		/**
		 * Keyed by the recorded value, with the columns it came from as a sorted set, so one value
		 * read from two columns gives a set of two.
		 */
		public void addValue(String value, String column) {
			Set<String> types = valuesByColumn.get(value);
			if (types == null) {
				types = new TreeSet<String>();
				valuesByColumn.put(value, types);
			}
			types.add(column);
		}
	}
}
