package org.velriren.ee.commons.agent.services.sensitive;

/**
 * Where the values of a sensitive classifier may go. The permission name is its key in the
 * classifier's settings.
 */
public enum Permission {

	HTTP("http"), DATABASE("database"), QUERY_STRING("queryString"), BODY("body"), RESPONSE("response"), LOGGING("logging");

	private final String permissionName;

	private Permission(String permissionName) {
		this.permissionName = permissionName;
	}

	public String getPermissionName() {
		return permissionName;
	}
}
