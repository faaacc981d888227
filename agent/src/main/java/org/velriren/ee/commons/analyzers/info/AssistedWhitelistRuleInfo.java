/*
 * Holds one whitelist entry: a payload, the access types seen for it and the last result, with a
 * "payload;TYPE,TYPE;result" text form written by toString and read back by parse. Equality,
 * hashing and ordering use only the payload, so entries for the same payload collapse in hash
 * collections. The nested enum maps a vulnerability type to the access types that apply to it.
 */
package org.velriren.ee.commons.analyzers.info;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import lib.com.fasterxml.jackson.annotation.JsonIgnore;

import org.velriren.ee.commons.threat.VulnerabilityType;

public class AssistedWhitelistRuleInfo implements Comparable<AssistedWhitelistRuleInfo> {

	/**
	 * Each constant carries the flag returned by isExecuted; LINK and FORM are the only false
	 * ones.
	 */
	public enum Type {
		AJAX(true),
		IFRAME(true),
		SCRIPT(true),
		CSS(true),
		LINK(false),
		FORM(false),
		IMAGE(true),
		EXEC(true),
		SOCKET(true),
		;

		boolean executed;

		Type(boolean executed) {
			this.executed = executed;
		}

		public boolean isExecuted() {
			return executed;
		}

		/**
		 * INSECURE_CLIENT_DOMAIN yields every constant except EXEC and SOCKET; a type without a
		 * case gets an empty set, and the singleton results are immutable.
		 */
		public static Set<Type> getAccessTypes(VulnerabilityType type) {
			switch (type) {
			case CSRF:
				return Collections.singleton(FORM);
			case INSECURE_CLIENT_DOMAIN:
				return new HashSet<Type>(Arrays.asList(AJAX, IFRAME, SCRIPT, CSS, LINK, FORM, IMAGE));
			case UNVALIDATED_REDIRECT:
				return Collections.singleton(LINK);
			case SSRF:
				return Collections.singleton(LINK);
			case ARBITRARY_CODE_EXECUTION:
				return Collections.singleton(EXEC);
			case ARBITRARY_SOCKET_CONNECTION:
				return Collections.singleton(SOCKET);
			default:
				return Collections.emptySet();
			}
		}

	}

	String payload;
	@JsonIgnore
	String topPrivateDomain;
	/**
	 * A TreeSet orders enum values by declaration order, so toString writes types added as SCRIPT
	 * then AJAX as "AJAX,SCRIPT"; setTypes can swap in a set with another order.
	 */
	Set<Type> types = new TreeSet<>();
	boolean lastResult;

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	@JsonIgnore
	@Deprecated
	public String getDomain() {
		return getPayload();
	}

	@JsonIgnore
	@Deprecated
	public void setDomain(String payload) {
		setPayload(payload);
	}

	public String getTopPrivateDomain() {
		return topPrivateDomain;
	}

	public void setTopPrivateDomain(String topPrivateDomain) {
		this.topPrivateDomain = topPrivateDomain;
	}

	public Set<Type> getTypes() {
		return types;
	}

	public void setTypes(Set<Type> types) {
		this.types = types;
	}

	public boolean isLastResult() {
		return lastResult;
	}

	public void setLastResult(boolean lastResult) {
		this.lastResult = lastResult;
	}

	public static AssistedWhitelistRuleInfo parse(String input) {
		// Needs at least three ';'-separated parts, and an unknown type name makes Type.valueOf
		// throw IllegalArgumentException. "a.com;AJAX,FORM;true" gives payload a.com, types {AJAX,
		// FORM}, lastResult true; any third part other than "true" (any case) gives false.
		String[] arg = input.split(";");
		AssistedWhitelistRuleInfo info = new AssistedWhitelistRuleInfo();
		info.payload = arg[0];
		for (String part : arg[1].split(",")) {
			info.types.add(Type.valueOf(part));
		}
		info.lastResult = Boolean.parseBoolean(arg[2]);
		return info;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(payload).append(';');
		boolean first = true;
		for (Type type : types) {
			if (!first) {
				sb.append(',');
			}
			sb.append(type);
			first = false;
		}
		sb.append(';').append(lastResult);
		return sb.toString();
	}

	public boolean addInfo(Type type, boolean lastResult) {
		// The non-short-circuit | runs types.add even when the result already differs. With types
		// {FORM} and lastResult false, addInfo(FORM, true) adds nothing but returns true.
		boolean changed = types.add(type) | (lastResult != this.lastResult);
		this.lastResult = lastResult;
		return changed;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((payload == null) ? 0 : payload.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AssistedWhitelistRuleInfo other = (AssistedWhitelistRuleInfo) obj;
		if (payload == null) {
			if (other.payload != null)
				return false;
		} else if (!payload.equals(other.payload))
			return false;
		return true;
	}

	@Override
	public int compareTo(AssistedWhitelistRuleInfo o) {
		return this.payload.compareTo(o.payload);
	}

}
