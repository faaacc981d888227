/*
 * Decides whether tainted values are sensitive by matching configured classifiers against their
 * parameter names or values, reports permission violations to a vulnerability reporter, rewrites
 * database values through classifier transformations, and records per-user tracking. The
 * constructor registers isSensitive as a taint-object consumer with the shared data-flow holder,
 * so values that holder passes to its consumers are checked here, and processRequestBody feeds
 * request body values into the same path. Classifiers and sensitivity infos live in copy-on-write
 * collections: loadConfiguration replaces them wholesale, and the management methods edit single
 * entries. For each request, a list of origin keys kept in the request context records which
 * origin kinds were scanned, and logViolation consults that list to suppress repeated reports.
 */
package org.velriren.ee.agent.core.management;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import lib.com.fasterxml.jackson.core.JsonFactory;
import lib.com.fasterxml.jackson.core.JsonParser;
import lib.com.fasterxml.jackson.core.JsonToken;
import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.agent.core.analyzers.ResultFunction;
import org.velriren.ee.agent.core.analyzers.dataflow.DetectionEvidence;
import org.velriren.ee.agent.core.analyzers.dataflow.VulnerabilityReporter;
import org.velriren.ee.agent.core.util.CryptoUtils;
import org.velriren.ee.agent.core.util.sensitive.Container;
import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.agent.services.ClassifierAdapter;
import org.velriren.ee.commons.agent.services.SensitiveDataService;
import org.velriren.ee.commons.agent.services.Serializers;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedUtils;
import org.velriren.ee.commons.agent.services.sensitive.Classifier;
import org.velriren.ee.commons.agent.services.sensitive.DataSourceInfo;
import org.velriren.ee.commons.agent.services.sensitive.Permission;
import org.velriren.ee.commons.agent.services.sensitive.SensitiveUtils;
import org.velriren.ee.commons.agent.services.sensitive.SensitivityInfo;
import org.velriren.ee.commons.agent.services.sensitive.SensitivityInfoDTO;
import org.velriren.ee.commons.agent.services.sensitive.utils.BidirectionalTransformation;
import org.velriren.ee.commons.agent.services.sensitive.utils.BlockingTransformation;
import org.velriren.ee.commons.agent.services.sensitive.utils.CreditCardPredicate;
import org.velriren.ee.commons.agent.services.sensitive.utils.CryptoTransformation;
import org.velriren.ee.commons.agent.services.sensitive.utils.GenericFactory;
import org.velriren.ee.commons.agent.services.sensitive.utils.NoPredicate;
import org.velriren.ee.commons.agent.services.sensitive.utils.NoTransformation;
import org.velriren.ee.commons.agent.services.sensitive.utils.ObfuscationTransformation;
import org.velriren.ee.commons.agent.services.sensitive.utils.PseudomizationTransformation;
import org.velriren.ee.commons.agent.services.sensitive.utils.RegexPredicate;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.function.Predicate;
import org.velriren.ee.commons.function.Supplier;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.commons.web.MediaType;
import org.velriren.ee.dataflow.api.DataFlowHolder;
import org.velriren.ee.dataflow.taint.BaseTaintedObject;

public class SensitiveDataServiceImpl implements SensitiveDataService {

	private static final Logger log = LoggerFactory.getLogger(SensitiveDataServiceImpl.class);

	/**
	 * Key under which the per-request list of scanned origin keys is stored in the request
	 * context; the class-name prefix keeps it apart from other context entries.
	 */
	private static final String requestContextKey = SensitiveDataServiceImpl.class.getName() + "SENSITIVE_DATA_REQUEST";

	/**
	 * Parameter name given to a whole plain-text body when it is checked as a single REQUEST_BODY
	 * value.
	 */
	private static final String requestBodyName = "Request body";

	/**
	 * Predefined Data Source classificationships
	 */
	private final Set<SensitivityInfo> sensitivityInfos = new CopyOnWriteArraySet<SensitivityInfo>();

	/**
	 * Pseudo-classifier assigned to values that have no classifier yet
	 */
	static final String noClassifier = "NO_CLASSIFIER";

	/**
	 * Configured classifiers
	 */
	private final List<Classifier> classifiers = new CopyOnWriteArrayList<Classifier>();

	/**
	 * Transformation type names, computed once from the listed classes with the "Transformation"
	 * suffix; getTransformationTypes returns this same list.
	 */
	private final List<String> transformationTypes = SensitiveUtils.getTypes("Transformation", NoTransformation.class, ObfuscationTransformation.class,
			CryptoTransformation.class,
			PseudomizationTransformation.class, BlockingTransformation.class);

	/**
	 * Value parser type names, built the same way with the "Predicate" suffix, and returned by
	 * getValueParserTypes.
	 */
	private final List<String> valueParserTypes = SensitiveUtils.getTypes("Predicate", NoPredicate.class, RegexPredicate.class, CreditCardPredicate.class);

	/**
	 * Returned by the permission filter's value() to identify where the filter came from.
	 */
	private static final String serviceName = "SensitiveDataService";

	/**
	 * Stays null until setAuditor is called; while it is null, logViolation reports nothing.
	 */
	private VulnerabilityReporter auditor;

	/**
	 * Receives every value passed to isSensitive, and answers recorded columns for
	 * resolveDataSources and getTrackeableColumns.
	 */
	private final SensitiveDataRecorder tracker;

	/**
	 * Sends per-user tracking records whenever a classifier is assigned to a value.
	 */
	private final TrackingRecorder recorder = new TrackingRecorder();

	/**
	 * Logger named after the interface's simple name; only configuration parse errors go here.
	 */
	private final Logger serviceLogger = LoggerFactory.getLogger(SensitiveDataService.class.getSimpleName());

	/**
	 * Last configuration text that was applied. Because it starts empty, loading a null or empty
	 * configuration first changes nothing.
	 */
	private String configuration = "";

	static {
		// The static hooks are set once when the class loads and apply to every instance: the real
		// user comes from the current request, crypto uses CryptoUtils.encrypt, and
		// pseudonymization uses HexStrings.encode.
		BidirectionalTransformation.setRealUser(new Supplier<String>() {

			@Override
			public String get() {
				return currentUser();
			}

		});
		CryptoTransformation.setTransform(new Function<String, String>() {
			@Override
			public String apply(String t) {
				return CryptoUtils.encrypt(t);
			}
		});
		PseudomizationTransformation.setTransform(new Function<String, String>() {
			@Override
			public String apply(String t) {
				return HexStrings.encode(t);
			}
		});
	}

	/**
	 * Uses a fresh recorder of its own.
	 */
	public SensitiveDataServiceImpl() {
		this(new SensitiveDataRecorder());
	}

	/**
	 * Each construction adds one more consumer to the shared holder, and nothing in this class
	 * removes it. The consumer's result is whatever isSensitive returns for the value.
	 */
	SensitiveDataServiceImpl(SensitiveDataRecorder recorder) {
		tracker = recorder;
		DataFlowHolder.getInstance().getTaintObjectConsumers().add(new Predicate<TaintedObject<?>>() {

			@Override
			public boolean test(TaintedObject<?> t) {
				return isSensitive(t);
			}
		});
	}

	/**
	 * Wraps the live classifier list and sensitivity set in a Container. On a Jackson error it
	 * prints the stack trace and returns an empty string rather than throwing.
	 */
	public String toJson() {
		Container c = new Container();
		c.setClassifiers(classifiers);
		c.setSensitivityInfo(sensitivityInfos);
		try {
			return Serializers.writeValueAsString(c);
		} catch (Serializers.JacksonException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * String.valueOf maps null to "null", so a null argument and the literal text null are both
	 * treated as empty. Text equal to the last applied configuration is skipped. Empty text clears
	 * both collections. Any other text is parsed and replaces both.
	 */
	public void loadConfiguration(String config) {
		try {
			if (String.valueOf(config).equals("null")) {
				config = "";
			}
			if (!config.equals(configuration)) {
				if (!config.equals("")) {
					// Parsing comes before any clear, so a parse exception leaves the previous
					// classifiers and infos in place. Since configuration is not updated in that
					// case, the same text is parsed again on the next call.
					Container container = Serializers.readValue(config, new Serializers.JacksonTypeReference<Container>() {});
					classifiers.clear();
					classifiers.addAll(container.getClassifiers());
					sensitivityInfos.clear();
					// A configuration without sensitivity info leaves the set empty.
					if (container.getSensitivityInfo() != null) {
						sensitivityInfos.addAll(container.getSensitivityInfo());
					}
				} else {
					classifiers.clear();
					sensitivityInfos.clear();
				}
				configuration = config;
			}
		} catch (Serializers.JacksonException e) {
			serviceLogger.error("Error parsing configuration:" + config, e);
		} catch (IOException e) {
			serviceLogger.error("Error parsing configuration", e);
		}
	}

	public void setAuditor(VulnerabilityReporter auditor) {
		this.auditor = auditor;
	}

	/**
	 * Every value is recorded first. Only a value with no classifier yet is evaluated, so a value
	 * seen again returns false without being re-checked. Only DATABASE values can return true,
	 * because request and response checks always return false; any other origin also yields false.
	 */
	public boolean isSensitive(TaintedObject<?> value) {
		tracker.record(value);
		if (assignDefaultClassifier(value)) {
			switch (value.getVulnerabilityOrigin()) {
			case DATABASE:
				return isSensitiveDatabaseValue(value);
			case REQUEST:
				return isSensitiveRequestValue(value);
			case RESPONSE:
				return isSensitiveResponseValue(value);
			}
		}
		return false;
	}

	/**
	 * Acts as a once-only guard. It stamps the NO_CLASSIFIER placeholder on an unclassified value
	 * and reports true only on that first visit.
	 */
	private boolean assignDefaultClassifier(TaintedObject<?> value) {
		boolean valueSet = value.getClassifier() == null;
		if (valueSet) {
			value.setClassifier(noClassifier);
		}
		return valueSet;
	}

	/**
	 * If the column name has an explicit sensitivity info entry, its classifier ids are resolved
	 * (filtered by role) and applied without the DATABASE permission check. Otherwise, classifiers
	 * matched by name or value are applied with that check. Example: info "ssn" lists "PII", and
	 * PII has a transformation, so the value is rewritten and the method returns true.
	 */
	private boolean isSensitiveDatabaseValue(TaintedObject<?> value) {
		SensitivityInfo info = findSensitivityInfo(value.getParameterName());
		boolean transformed = false;
		if (info != null) {
			for (String classifiersId : info.getClassifiers()) {
				for (Classifier classifiers : getClassifiersById(classifiersId)) {
					checkHttpAccess(classifiers, value);
					assignClassifier(value, classifiers);
					transformed |= applyTransformation(classifiers, value);
				}
			}
			return transformed;
		}
		// Only columns without an explicit mapping reach this point.
		List<Classifier> foundClassifiers = matchingClassifiers(value);
		for (Classifier classifier : foundClassifiers) {
			checkHttpAccess(classifier, value);
			assignClassifier(value, classifier);
			checkPermission(Permission.DATABASE, value, classifier);
			transformed |= applyTransformation(classifier, value);
		}
		return transformed;
	}

	/**
	 * Only the first classifier keeps its id on the value, because later calls see a real id
	 * instead of the placeholder. Tracking, however, is recorded for every classifier passed in.
	 */
	private void assignClassifier(TaintedObject<?> value, Classifier classifier) {
		if (value.getClassifier() == null || noClassifier.equals(value.getClassifier())) {
			value.setClassifier(classifier.getId());
		}
		recorder.recordTracking(currentUser(), value, classifier);
	}

	private void checkHttpAccess(Classifier classifier, TaintedObject<?> value) {
		HttpRequest request = ContextHolder.getHttpRequest();
		if (request == null) {
			return;
		}
		String uri = request.getAbsoluteUri();
		if (uri != null) {
			String lowerCase = uri.toLowerCase();
			if (!lowerCase.contains("https") && lowerCase.contains("http")) {
				checkPermission(Permission.HTTP, value, classifier);
			}
		}
	}

	/**
	 * Reports a violation through logViolation when the classifier lacks the permission. Nothing
	 * here blocks or changes the value.
	 */
	private void checkPermission(Permission permission, TaintedObject<?> original, Classifier classifier) {
		if (!classifier.hasPermission(permission)) {
			logViolation(permission, original.getValueAsString(), original, classifier);
		}
	}

	/**
	 * The permission checked depends on the parameter type. Query and path values need
	 * QUERY_STRING, and body, JSON, RMI and SOAP values need BODY. Other types get only the HTTP
	 * check. Request values are never transformed.
	 */
	private boolean isSensitiveRequestValue(TaintedObject<?> value) {
		List<Classifier> foundClassifiers = matchingClassifiers(value);
		for (Classifier classifier : foundClassifiers) {
			assignClassifier(value, classifier);
			checkHttpAccess(classifier, value);
			switch (value.getParameterType()) {
			case PARAMETER:
			case PATH_VARIABLE:
				checkPermission(Permission.QUERY_STRING, value, classifier);
				break;
			case REQUEST_BODY:
			case JSON:
			case RMI:
			case SOAP:
				checkPermission(Permission.BODY, value, classifier);
			}
		}
		return false;
	}

	/**
	 * Only JSON response values are checked against RESPONSE; every other type gets only the HTTP
	 * check.
	 */
	private boolean isSensitiveResponseValue(TaintedObject<?> value) {
		List<Classifier> foundClassifiers = matchingClassifiers(value);
		for (Classifier classifier : foundClassifiers) {
			assignClassifier(value, classifier);
			checkHttpAccess(classifier, value);
			switch (value.getParameterType()) {
			case JSON:
				checkPermission(Permission.RESPONSE, value, classifier);
				break;
			}
		}
		return false;
	}

	/**
	 * Overwrites the value in place with the transformed string, which requires the object to be a
	 * BaseTaintedObject. It returns true whenever a transformation exists, even if the output
	 * equals the input.
	 */
	private boolean applyTransformation(Classifier classifier, TaintedObject<?> result) {
		if (classifier != null && classifier.getTransformation() != null) {
			((org.velriren.ee.dataflow.taint.BaseTaintedObject) result).setValue( classifier.getTransformation().apply(result.getValueAsString()));
			return true;
		}
		return false;
	}

	@Override
	public Classifier getClassifier(String id) {
		return SensitiveUtils.getClassifier(id, classifiers);
	}
	
	/**
	 * Returns every classifier with that id that the current user's roles allow, so the result can
	 * be empty.
	 */
	private List<Classifier> getClassifiersById(String classifiersId) {
		if (classifiersId == noClassifier) {
			return Collections.emptyList();
		}
		List<Classifier> result = new ArrayList<Classifier>(1);
		for (Classifier classifier : classifiers) {
			if (classifier.getId().equals(classifiersId) && hasAllowedRole(classifier.getRoles())) {
				result.add(classifier);
			}
		}
		return result;
	}

	/**
	 * Collects classifiers in list order; matchesClassifier decides which part of the value each
	 * one tests.
	 */
	private List<Classifier> matchingClassifiers(TaintedObject<?> value) {
		List<Classifier> result = new ArrayList<Classifier>(1);
		for (Classifier classifier : classifiers) {
			if (matchesClassifier(value, classifier)) {
				result.add(classifier);
			}
		}
		return result;
	}

	/**
	 * Tests a raw string against each classifier's value parser and role list, without regard to
	 * classifier targets.
	 */
	List<Classifier> findClassifiersFor(String value) {
		List<Classifier> result = new ArrayList<Classifier>(1);
		for (Classifier classifier : classifiers) {
			if (matchesValue(value, classifier)) {
				result.add(classifier);
			}
		}
		return result;
	}

	/**
	 * A classifier targeting VALUES tests the value; any other target tests the parameter name.
	 */
	private boolean matchesClassifier(TaintedObject<?> value, Classifier classifier) {
		String parameterName = value.getParameterName();
		String valueAsString = value.getValueAsString();
		if (classifier.getTarget() == Classifier.Target.NAMES) {
			if (parameterName == valueAsString) {
				return false;
			}
			// parseJsonBody names string values that have no field name "Json", so there is no
			// real name for a NAMES classifier to test.
			if ("Json".equals(parameterName)) {
				return false;
			}
		}
		String testValue = classifier.getTarget() == Classifier.Target.VALUES ? valueAsString : parameterName;
		return matchesValue(testValue, classifier);
	}

	/**
	 * A match needs a value parser that accepts the value and a role the current user holds. The
	 * parser runs first, and any exception it throws counts as no match.
	 */
	private boolean matchesValue(String value, Classifier classifier) {
		try {
			return classifier.getValueParser() != null && classifier.getValueParser().test(value) && hasAllowedRole(classifier.getRoles());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Uses the columns recorded for the current user and this SQL. Each column is paired with its
	 * configured classifier ids, or with the placeholder when it has no mapping. The TreeSet
	 * orders the entries and collapses equal ones.
	 */
	public Set<DataSourceInfo> resolveDataSources(String sql) {
		Set<String> columnsRequested = tracker.getValuesForColumn(currentUser(), sql);
		Set<DataSourceInfo> result = new TreeSet<DataSourceInfo>();
		for (String columnRequested : columnsRequested) {
			SensitivityInfo sensitivityInfo = findSensitivityInfo(columnRequested);
			if (sensitivityInfo == null) {
				result.add(new SensitivityInfo(columnRequested, noClassifier));
			} else {
				result.add(new SensitivityInfo(columnRequested, sensitivityInfo.getClassifiers()));
			}
		}
		return result;
	}

	@Override
	public List<SensitivityInfoDTO> getInfo() {
		return SensitiveUtils.getInfo(classifiers, sensitivityInfos);
	}

	@Override
	public Set<String> getTrackeableColumns() {
		return tracker.getRecordedColumns();
	}

	/**
	 * Linear search by id that returns the first match, or null when no entry matches.
	 */
	public SensitivityInfo findSensitivityInfo(String column) {
		for (SensitivityInfo info : sensitivityInfos) {
			if (info.getId().equals(column)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Returns null outside a request; TrackingRecorder then records nothing.
	 */
	public static String currentUser() {
		HttpRequest request = ContextHolder.getHttpRequest();
		if (request != null) {
			return request.getRequestInfo().userName;
		}
		return null;
	}

	/**
	 * An empty role list allows everyone, even outside a request. Otherwise there must be a
	 * request whose user holds at least one listed role. Example: for ["admin","auditor"], a user
	 * in auditor passes, and a call with no request fails.
	 */
	boolean hasAllowedRole(List<String> roles) {
		if (roles.isEmpty()) {
			return true;
		}

		HttpRequest request = ContextHolder.getHttpRequest();
		if (request == null) {
			return false;
		}

		for (String role : roles) {
			if (request.isUserInRole(role)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public java.util.Set<DataSourceInfo> getDataSource(String sql) {
		return resolveDataSources(sql);
	}

	/**
	 * Case-insensitive substring match on the id, so an empty filter returns every classifier.
	 */
	@Override
	public List<Classifier> getClassifications(String filter) {
		List<Classifier> result = new ArrayList<Classifier>();
		for (Classifier classifier : classifiers) {
			if (classifier.getId().toLowerCase().contains(filter.toLowerCase())) {
				result.add(classifier);
			}
		}
		return result;
	}

	/**
	 * Flips the flag on the stored classifier itself and returns the new state.
	 */
	@Override
	public boolean toggleClassifier(String id) {
		Classifier classifier = getClassifier(id);
		classifier.setEnabled(!classifier.isEnabled());
		return classifier.isEnabled();
	}

	/**
	 * Any entry equal to the new info is removed first. The new info is added only when the
	 * attribute is not the placeholder, so passing NO_CLASSIFIER simply clears that column's
	 * mapping.
	 */
	@Override
	public void updateClassification(String columnName, String attribute) {
		SensitivityInfo si = new SensitivityInfo(columnName, attribute);
		sensitivityInfos.remove(si);
		if (!noClassifier.equals(attribute)) {
			sensitivityInfos.add(si);
		}
	}

	/**
	 * Returns null when every classifier has the permission, so callers must handle null. That
	 * decision is made at creation time, but apply reads the live list on each call. Every lacking
	 * classifier is applied in list order, with each one seeing the previous one's output, so
	 * transformations chain.
	 */
	private <E> ResultFunction<E> createPermissionFilter(final Permission permission) {
		boolean needsTransform = false;
		for (Classifier classifier : classifiers) {
			if (!classifier.hasPermission(permission)) {
				needsTransform = true;
				break;
			}
		}
		return needsTransform ? new ResultFunction<E>() {
			@SuppressWarnings("unchecked")
			@Override
			public E apply(E value) {
				Object transformedValue = value;
				for (Classifier classifier : classifiers) {
					if (!classifier.hasPermission(permission)) {
						transformedValue = filterValue(transformedValue, classifier);
					}
				}
				return (E) transformedValue;
			}

			private Object filterValue(Object transformedValue, Classifier classifier) {
				if (transformedValue == null) {
					return transformedValue;
				}
				// Lists are copied item by item, and nested lists are handled recursively; the
				// input list itself is left unchanged.
				if (transformedValue instanceof List) {
					List<?> list = (List<?>) transformedValue;
					List<Object> newList = new ArrayList<Object>(list.size());
					for (Object item : list) {
						newList.add(filterValue(item, classifier));
					}
					return newList;
				}
				// A StringBuilder is replaced by a new builder holding the filtered text. Types
				// other than null, List, StringBuilder and String pass through untouched.
				if (transformedValue instanceof StringBuilder) {
					return filterBuilder((StringBuilder) transformedValue, classifier);
				}
				if (transformedValue instanceof String) {
					return filterString((String) transformedValue, classifier);
				}
				return transformedValue;
			}

			private StringBuilder filterBuilder(StringBuilder transformedValue, Classifier classifier) {
				String newString = filterString(transformedValue.toString(), classifier);
				return new StringBuilder(newString);
			}

			// The violation is logged with no event, so isAlreadyLogged cannot suppress it and
			// every matching string is reported. The string is rewritten only when the classifier
			// has a transformation.
			private String filterString(final String toVisit, final Classifier classifier) {
				String cachedResult = toVisit;
				if (matchesValue(cachedResult, classifier)) {
					logViolation(permission, cachedResult, null, classifier);
					if (classifier.getTransformation() != null) {
						cachedResult = classifier.getTransformation().apply(cachedResult);
					}
				}
				return cachedResult;
			}

			@Override
			public Object value() {
				return serviceName;
			}
		} : null;
	}

	/**
	 * Filter for the LOGGING permission; it is null when no classifier lacks that permission.
	 */
	public ResultFunction<List<Object>> loggingFilter() {
		return createPermissionFilter(Permission.LOGGING);
	}

	private void logViolation(Permission permission, String result, TaintedObject<?> event, Classifier classifier) {
		if (auditor != null && !isAlreadyLogged(event)) {
			StringBuilder reason = new StringBuilder("Classifier: ").append(classifier.getId()).append(" does not have permission: ").append(permission);
			List<String> data = new ArrayList<String>();
			data.add(permission.toString());
			HttpRequest request = TaintedUtils.getHttpRequest(event);
			if (request != null)
				data.add(DetectionEvidence.extractRequestUri(request));
			if (event != null) {
				data.add(event.getParameterName());
				reason.append(" for parameter: ").append(event.getParameterName()).append(" with value: ").append(result);
			} else
				reason.append(" for value: ").append(result);
			long vulnId = auditor.registerVulnerability(data.toArray(new String[0]));
			auditor.reportEvidence(reason.toString(), vulnId);
		}
	}

	/**
	 * Removes the stored classifier, and also strips its id from every sensitivity info's
	 * classifier list, so column mappings no longer refer to it.
	 */
	@Override
	public void removeClassifier(String id) {
		classifiers.remove(getClassifier(id));
		for (SensitivityInfo info : sensitivityInfos) {
			info.getClassifiers().remove(id);
		}
	}

	/**
	 * Replacing by id appends the new classifier at the end of the list, which changes the order
	 * used for matching and filtering.
	 */
	@Override
	public void setClassifier(Classifier toSave) {
		removeClassifier(toSave.getId());
		classifiers.add(toSave);
	}

	@Override
	public List<String> getTransformationTypes() {
		return transformationTypes;
	}

	@Override
	public List<String> getValueParserTypes() {
		return valueParserTypes;
	}

	/**
	 * When the stored classifier's parser is of the requested type, its current property values
	 * are returned. Otherwise, properties are read with a null instance from the class that
	 * SensitiveUtils.getName resolves for the type.
	 */
	@Override
	public Map<String, String> getValueParserProperties(String classifierId, String type) throws ClassNotFoundException, IllegalAccessException {
		Classifier classifier = getClassifier(classifierId);
		if (classifier != null && classifier.getValueParser() != null && getType("Predicate", classifier.getValueParser().getClass()).equals(type)) {
			return GenericFactory.getProperties(classifier.getValueParser().getClass(), classifier.getValueParser());
		} else {
			return GenericFactory.getProperties(SensitiveUtils.getName(NoPredicate.class, type, "Predicate"), null);
		}
	}

	/**
	 * Uses the same choice as getValueParserProperties, between the stored parser's class and the
	 * class resolved from the type name.
	 */
	@Override
	public List<Classifier.Target> getValueParserTargets(String classifierId, String valueParserType) throws ClassNotFoundException {
		Classifier classifier = getClassifier(classifierId);
		List<Classifier.Target> targets;
		if (classifier != null && classifier.getValueParser() != null && getType("Predicate", classifier.getValueParser().getClass()).equals(valueParserType)) {
			targets = GenericFactory.getTargets(classifier.getValueParser().getClass());
		} else {
			targets = GenericFactory.getTargets(SensitiveUtils.getName(NoPredicate.class, valueParserType, "Predicate"));
		}
		return targets;
	}

	/**
	 * Uses the same choice as the parser methods, applied to the classifier's transformation.
	 */
	@Override
	public Map<String, String> getTransformationProperties(String classifierId, String type) throws ClassNotFoundException, IllegalAccessException {
		Classifier classifier = getClassifier(classifierId);
		if (classifier != null && classifier.getTransformation() != null && getType("Transformation", classifier.getTransformation().getClass()).equals(type))
			return GenericFactory.getProperties(classifier.getTransformation().getClass(), classifier.getTransformation());
		else
			return GenericFactory.getProperties(SensitiveUtils.getName(NoTransformation.class, type, "Transformation"), null);
	}

	/**
	 * An existing classifier must be a ClassifierAdapter for the cast to succeed. An unknown id
	 * starts a new adapter. The result is stored through setClassifier, which moves it to the end
	 * of the list.
	 */
	@Override
	public void updateClassifier(String classifierId, Map<String, Object> values) {
		ClassifierAdapter classifier = (ClassifierAdapter) getClassifier(classifierId);
		if (classifier == null)
			classifier = new ClassifierAdapter(classifierId);
		setClassifier(SensitiveUtils.updateClassifier(classifier, values));
	}

	@Override
	public String getType(String suffix, Class<?> aClass) {
		return SensitiveUtils.getType(suffix, aClass);
	}

	/**
	 * Content types other than JSON, form and plain text are ignored.
	 */
	public void processRequestBody(HttpRequest request) {
		String contentType = request.getContentType();
		if (contentType == null)
			return;
		// The body is scanned only while some classifier with a value parser other than NoPredicate
		// lacks the BODY permission.
		if (!lacksPermission(Permission.BODY))
			return;
		MediaType type = MediaType.valueOf(contentType);
		if (type.isJSON())
			parseJsonBody(request);
		else if (type.isForm())
			parseFormParameters(request);
		else if (type.isTextPlain())
			parseTextBody(request);
	}

	/**
	 * Tokens are streamed, and each string value is checked under the field name just before it,
	 * or "Json" if there is none. The name is reset after every other token. Example:
	 * {"email":"a@b"} checks "a@b" as email, while {"a":["x"]} checks "x" as Json. Non-string
	 * scalars are skipped. Any exception is logged and returns false.
	 */
	private boolean parseJsonBody(HttpRequest request) {
		try {
			JsonParser parser = new JsonFactory().createParser(request.getInputStream());
			JsonToken token;
			String parameterName = null;
			while ((token = parser.nextToken()) != null) {
				if (token == JsonToken.FIELD_NAME) {
					parameterName = parser.getCurrentName();
				} else if (token == JsonToken.VALUE_STRING) {
					String value = parameterName == null ? "Json" : parameterName;
					isSensitive(new BaseTaintedObject(value, parser.getText(), VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.JSON));
					parameterName = null;
				} else {
					parameterName = null;
				}
			}
			// The origin is recorded only after the scan, so violations found during the scan are
			// still reported. Later values with the same origin and type in this request are
			// suppressed.
			addRequestOrigins(request, new OriginKey(VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.JSON));
			return true;
		} catch (Exception e) {
			log.warn("Failed to parse JSON request", e);
		}
		return false;
	}

	/**
	 * Every value of every parameter is checked as a PARAMETER value; then the PARAMETER origin is
	 * recorded.
	 */
	private void parseFormParameters(HttpRequest request) {
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			if (entry.getValue() != null && entry.getValue().length > 0)
				for (String value : entry.getValue()) {
					isSensitive(new BaseTaintedObject(entry.getKey(), value, VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.PARAMETER));
				}
		}
		addRequestOrigins(request, new OriginKey(VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.PARAMETER));
	}

	/**
	 * JSON parsing is tried first. If it fails, the body is read as one string in the request
	 * charset, or the platform default when none is given. Returns true if either path succeeded.
	 */
	private boolean parseTextBody(HttpRequest request) {
		if (!parseJsonBody(request)) {
			try {
				String body = readStream(request.getInputStream(), charsetOrDefault(request.getCharacterEncoding()));
				isSensitive(new BaseTaintedObject(requestBodyName, body, VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.REQUEST_BODY));
				return true;
			} catch (Exception e) {
				log.warn("Failed to fetch request input stream", e);
			}
		} else {
			return true;
		}
		return false;
	}

	private String charsetOrDefault(String from) {
		String charset = from;
		if (charset == null)
			charset = Charset.defaultCharset().name();
		return charset;
	}

	private String readStream(InputStream stream, String charset) throws IOException {
		return IOUtils.toString(stream, charsetOrDefault(charset));
	}

	/**
	 * Only classifiers with a real value parser count, because a NoPredicate classifier can never
	 * match body content.
	 */
	private boolean lacksPermission(Permission permission) {
		for (Classifier classifier : classifiers) {
			if (!classifier.hasPermission(permission) && !(classifier.getValueParser() instanceof NoPredicate)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the list on first use and stores it in the request context, so every call for the
	 * same request shares one list.
	 */
	private List<OriginKey> getRequestOrigins(HttpRequest request) {
		@SuppressWarnings("unchecked")
		List<OriginKey> progressCounter = (List<OriginKey>) request.getContext(requestContextKey);
		if (progressCounter == null) {
			progressCounter = new ArrayList<OriginKey>(1);
			request.setContext(requestContextKey, progressCounter);
		}
		return progressCounter;
	}

	private void addRequestOrigins(HttpRequest request, OriginKey... records) {
		getRequestOrigins(request).addAll(Arrays.asList(records));
	}

	/**
	 * Returns false when there is no event or no request. Otherwise it checks whether this origin
	 * and parameter type pair has already been scanned.
	 */
	private boolean isAlreadyLogged(TaintedObject<?> value) {
		HttpRequest request = TaintedUtils.getHttpRequest(value);
		if (request == null || value == null) {
			return false;
		}
		List<OriginKey> progressCounter = getRequestOrigins(request);
		return progressCounter.contains(new OriginKey(value.getVulnerabilityOrigin(), value.getParameterType()));
	}

	/**
	 * Pairs an origin with an origin type. Equality compares both enum constants by identity, and
	 * hashCode (31 times the origin hash plus the type hash) stays consistent with that equality,
	 * allowing nulls.
	 */
	private static class OriginKey {
		private final VulnerabilityOrigin origin;
		private final VulnerabilityOriginType originType;

		public OriginKey(VulnerabilityOrigin origin, VulnerabilityOriginType originType) {
			super();
			this.origin = origin;
			this.originType = originType;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof OriginKey)) {
				return false;
			}
			OriginKey other = (OriginKey) obj;
			if (origin != other.origin) {
				return false;
			}
			return originType == other.originType;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			return prime * (origin != null ? origin.hashCode() : 0) + (originType != null ? originType.hashCode() : 0);
		}

	}
}
