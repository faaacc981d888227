/*
 * Mutable, Jackson-deserializable bean that implements Classifier. It holds an id, an application
 * name, permission and tracking-type flags, roles, a transformation, a value-matching predicate
 * and a target. Callers fill it through bean setters or through chained setters that return this.
 * The Classifier queries read those fields directly. Absent permission entries count as granted
 * and absent tracking types as off.
 */
package org.velriren.ee.commons.agent.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import org.velriren.ee.commons.agent.services.sensitive.Classifier;
import org.velriren.ee.commons.agent.services.sensitive.Permission;
import org.velriren.ee.commons.agent.services.sensitive.TrackingType;
import org.velriren.ee.commons.agent.services.sensitive.Transformation;
import org.velriren.ee.commons.agent.services.sensitive.utils.RegexPredicate;
import org.velriren.ee.commons.function.Predicate;

/**
 * Adapter to concrete classifier services.
 */
public class ClassifierAdapter implements Classifier {

	/**
	 * Final and filled in place, so getPermissions hands out the live map and setPermissions
	 * replaces its contents rather than the map itself.
	 */
	private final Map<Permission, Boolean> permissions = new HashMap<>();
	private final Map<TrackingType, Boolean> trackingTypes = new HashMap<>();
	/**
	 * Unlike the two flag maps, setRoles stores the caller's list reference itself.
	 */
	private List<String> roles = new ArrayList<>();

	private String id;
	private String applicationName;
	private Transformation transformation;
	/**
	 * Tells Jackson to build this field as a RegexPredicate, since the declared type is only the
	 * Predicate interface.
	 */
	@JsonDeserialize(as = RegexPredicate.class)
	private Predicate<String> valueParser;
	private Target target;
	private boolean enabled;

	/**
	 * Only this constructor turns enabled on; the id-taking constructors leave it false until
	 * setEnabled(true).
	 */
	public ClassifierAdapter() {
		enabled = true;
	}

	/**
	 * Chains with an empty application name.
	 */
	public ClassifierAdapter(String id) {
		this(id, "");
	}

	public ClassifierAdapter(String id, String applicationName) {
		this.id = id;
		this.applicationName = applicationName;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public Map<Permission, Boolean> getPermissions() {
		return permissions;
	}

	/**
	 * Clears and then copies the given entries, so later changes to the argument map do not reach
	 * this object.
	 */
	public void setPermissions(Map<Permission, Boolean> permissions) {
		this.permissions.clear();
		this.permissions.putAll(permissions);
	}

	@Override
	public boolean hasPermission(Permission permission) {
		// A permission with no entry is treated as granted; only an explicit false denies it.
		if (permissions.containsKey(permission)) {
			return permissions.get(permission);
		}
		return true;
	}

	public ClassifierAdapter setPermission(Permission permission, boolean perm) {
		this.permissions.put(permission, perm);
		return this;
	}

	public Map<TrackingType, Boolean> getTrackingTypes() {
		return trackingTypes;
	}

	public void setTrackingTypes(Map<TrackingType, Boolean> trackingTypes) {
		this.trackingTypes.clear();
		this.trackingTypes.putAll(trackingTypes);
	}

	@Override
	public boolean hasTrackingType(TrackingType type) {
		// Opposite default to permissions: a tracking type with no entry is reported as off.
		if (trackingTypes.containsKey(type)) {
			return trackingTypes.get(type);
		}
		return false;
	}

	public ClassifierAdapter setTrackingType(TrackingType type, boolean enabled) {
		this.trackingTypes.put(type, enabled);
		return this;
	}

	public ClassifierAdapter setTransformation(Transformation transformation) {
		this.transformation = transformation;
		return this;
	}

	@Override
	public Transformation getTransformation() {
		return transformation;
	}

	@Override
	public Predicate<String> getValueParser() {
		return valueParser;
	}

	public ClassifierAdapter setValueParser(Predicate<String> valueParser) {
		this.valueParser = valueParser;
		return this;
	}

	@Override
	public List<String> getRoles() {
		return roles;
	}

	public ClassifierAdapter setRoles(List<String> roles) {
		this.roles = roles;
		return this;
	}

	@Override
	public Target getTarget() {
		return target;
	}

	public ClassifierAdapter setTarget(Target target) {
		this.target = target;
		return this;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
