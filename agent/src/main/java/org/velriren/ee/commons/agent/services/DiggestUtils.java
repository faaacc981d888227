/*
 * Appends a salted SHA-256 digest of a URL's query string as an extra parameter and records each
 * issued digest in a session attribute as a '|'-separated list. encode issues a digest only for
 * URLs within the request's context path whose query holds some value outside the simple-character
 * pattern. getSecureParams later consumes a matching digest from that session list and recomputes
 * the hash over the text before the digest parameter. When the hash matches, it returns the
 * query's parameter names. A digest can be validated once, because a match removes it from the
 * session list.
 */
package org.velriren.ee.commons.agent.services;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import lib.java8.util.stream.Collectors;
import lib.java8.util.stream.StreamSupport;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.Session;
import org.velriren.ee.commons.analyzers.SessionContainer;

/**
 * Get sha256 of query string (hashcode % 100 as salt)
 */
public class DiggestUtils {

	/**
	 * Session key under which the '|'-joined list of outstanding digests is stored.
	 */
	private static final Session.SessionAttribute digestAttribute = Session.DIGGEST.toAttribute();

	public final static String DIGGEST_PARAMETER = "Hd_St";
	public final static String DIGGEST_PARAMETER_STRING = "&" + DIGGEST_PARAMETER + "=";
	public final static String SEPARATOR = "|";

	// simple parameter values
	static Pattern PARAMETER_PATTERN = Pattern.compile("^[a-zA-Z\\d_\\s\\.\\@]+$");

	/**
	 * Append session digest.
	 *
	 * @param url GET method URL
	 * @param request
	 */
	public static String encode(String url, HttpRequest request) {

		int position = url.indexOf('?');
		// Only URLs with a query that start with the request's context path are candidates;
		// everything else is returned unchanged.
		if (position != -1 && url.startsWith(request.getContextPath())) {
			// exclude rewritten urls
			if (url.indexOf(DIGGEST_PARAMETER, position) == -1) {
				// URLs carrying a fragment are returned without a digest.
				if (url.contains("#"))
					return url;

				String parameterName = resolveParameterName(request);
				// Skips URLs that already contain the parameter name resolved from the request
				// properties.
				if (parameterName == null || !url.contains(parameterName)) {

					String query = url.substring(position + 1);
					// queries with only simple values get no digest
					if (!hasOnlySafeValues(query)) {
						// this hash code pushes URL to session
						url = url + DIGGEST_PARAMETER_STRING
								+ appendDigest(sha256Hex(query), request);
					}
				}
			}
		}
		return url;
	}

	private static String appendDigest(String digest, HttpRequest request) {
		String oldDigest = request.getSessionAttribute(digestAttribute);
		// Appends to any earlier list, e.g. an existing "abc" plus new digest "def" is stored as
		// "abc|def".
		String newDigest = oldDigest == null ? digest : oldDigest + SEPARATOR + digest;
		request.setSessionAttribute(digestAttribute, newDigest);
		return digest;
	}

	/**
	 * Split params by '&'.
	 *
	 * @param url
	 * @param digest
	 * @param request
	 * @return set of param names.
	 */
	public static Set<String> getSecureParams(String url, String digest, SessionContainer request) {

		String sessionDigest = request.getSessionAttribute(digestAttribute);
		// Without a URL, a digest or any outstanding session digests, nothing is trusted and the
		// session is left untouched.
		if (url == null || url.length() == 0 || digest == null || sessionDigest == null) {
			return Collections.emptySet();
		}

		// locate the digest parameter
		int position = url.indexOf(DiggestUtils.DIGGEST_PARAMETER_STRING);
		if (position != -1) {

			boolean validated = false;
			// Copied into an ArrayList because Arrays.asList returns a fixed-size list that does
			// not support remove.
			List<String> diggests = new ArrayList<String>(Arrays.asList(sessionDigest.split("\\|")));
			for (String s : diggests) {
				if (digest.equals(s)) {
					validated = true;
					// The break right after removal keeps the for-each from continuing over the
					// modified list.
					diggests.remove(s);
					break;
				}
			}
			// The list is written back even when nothing matched. Consuming the only entry leaves
			// an empty string rather than removing the attribute; e.g. "abc|def" validated with
			// "def" becomes "abc".
			request.setSessionAttribute(digestAttribute,
					StreamSupport.stream(diggests).collect(Collectors.joining(SEPARATOR)));

			if (!validated) {
				return Collections.emptySet();
			}

			// validate secure digest
			String query = url.substring(0, position);

			// Hashes exactly the text preceding "&Hd_St=", using the same salted hash encode
			// applied to the part after '?'.
			if (digest.equals(sha256Hex(query))) {
				return extractParamNames(query);
			}
			// Falls back to the digest of the URL-decoded text; in both cases names are taken from
			// the undecoded text.
			if (digest.equals(sha256Hex(URLDecoder.decode(query)))) {
				return extractParamNames(query);
			}
		}

		return Collections.emptySet();
	}

	private static String resolveParameterName(HttpRequest request) {
		// If this property is present, the name comes from its getHdivParameterName method, found
		// by reflection. Any reflective failure yields null, and then no fallback is tried.
		Object object = request.getProperty("HdivRC");
		if (object != null) {
			try {
				Method method = object.getClass().getMethod("getHdivParameterName");
				return (String) method.invoke(object);
			} catch (Exception e) {
			}
			return null;
		} else {
			return (String) request.getProperty("HDIVParameter");
		}
	}

	private static boolean hasOnlySafeValues(String queryString) {
		try {
			String[] chunks = queryString.split("&");
			for (String param : chunks) {
				// A chunk without '=' gives indexOf -1, so the whole chunk is tested as the value.
				// An empty value fails the pattern because it needs at least one character. Any
				// exception in the loop ends in true.
				String value = param.substring(param.indexOf('=') + 1);
				if (!PARAMETER_PATTERN.matcher(value).matches()) {
					return false;
				}
			}
		} catch (Exception e) {
		}
		return true;
	}

	private static String sha256Hex(String content) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			return "--";
		}

		// String.hashCode may be negative, so the salt lies in -99..99; e.g. a hashCode of -1234
		// gives -34 and the prefix "-34-". Both updates use the platform default charset.
		int hex = content.hashCode() % 100;
		md.update((hex + "-").getBytes());
		md.update(content.getBytes());

		byte byteData[] = md.digest();
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < byteData.length; i++) {
			// Adding 0x100 forces three hex digits and substring(1) keeps the last two,
			// zero-padding each byte; e.g. byte 0x0a gives "10a" and then "0a".
			buffer.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
		}
		return buffer.toString();
	}

	private static Set<String> extractParamNames(String query) {
		try {
			String[] params = query.split("&");
			Set<String> values = new HashSet<String>();
			for (String param : params) {
				// "a=1&b=2" gives {a, b}. A chunk without '=' makes substring throw, and the catch
				// then returns an empty set for the whole query.
				values.add(param.substring(0, param.indexOf('=')));
			}
			return values;
		} catch (Exception e) {
			return Collections.emptySet();
		}
	}
}
