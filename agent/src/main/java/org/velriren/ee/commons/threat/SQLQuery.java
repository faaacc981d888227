package org.velriren.ee.commons.threat;

import java.util.UUID;

import lib.com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Present information on a SQL Query that is saved in the 
 * Datasource Tool window.
 *
 */
public class SQLQuery implements ToolBarInfo {
	
	/** Identifier for this object. */
	private UUID uuid;
	/** SQL query itself. */
	private String sql;
	/** Time recorded for the query. */
	private long time;
	/** Name of the class from where the query originated. */
	private String className;
	/** Number of the line from where the query originated. */
	private int lineNumber;
	/** Type of query. */
	private final String type;
	/**
	 * Records whether the query came from a proxy; it is fixed at construction.
	 */
	private final boolean fromProxy;

	/**
	 * 
	 * @param type Type of query.
	 * @param query SQL query itself.
	 * @param time Time recorded for the query.
	 */
	public SQLQuery(final String type, final String query, final long time, boolean fromProxy) {
		// The id is created later, on the first getId call.
		this(null, type, query, time, fromProxy);
	}

	/**
	 * 
	 * @param uuid Identifier for this object.
	 * @param type Type of query.
	 * @param query The SQL query itself.
	 * @param time Time recorded for the query.
	 */
	public SQLQuery(final UUID uuid, final String type, final String query, final long time, boolean fromProxy) {
		super();
		this.uuid = uuid;
		this.type = type;
		this.sql = query;
		this.time = time;
		this.fromProxy = fromProxy;
	}

	
	/**
	 * The id is not written to JSON.
	 */
	@JsonIgnore
	public synchronized UUID getId() {
		if(uuid==null) {
			uuid = UUID.randomUUID();
		}
		return uuid;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(final String sql) {
		this.sql = sql;
	}

	public long getTime() {
		return time;
	}

	public void setTime(final long time) {
		this.time = time;
	}

	public String getType() {
		return type;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(final String className) {
		this.className = className;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(final int lineNumber) {
		this.lineNumber = lineNumber;
	}

	public boolean isFromProxy() {
		return fromProxy;
	}

}
