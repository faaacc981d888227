/*
 * Detects XXE by hooking XML parsers (Xerces, Jackson's XmlFactory, StAX event allocators and
 * Woodstox) and correlating their callbacks within one request. Parse start or the first event
 * stores an XxeContext in the RequestContext under a per-parser key. Doctype or DTD events set the
 * source and record ranges of external ENTITY declarations. Each unsafe resolved external entity
 * is added to that context. StAX, Jackson and Woodstox contexts report as soon as an unsafe entity
 * arrives. Xerces and unmarshaller contexts report at parse end, and only when both entities and
 * ranges exist. canDetect returns false, so detection comes only from the visitors built in
 * createVisitor.
 */
package org.velriren.ee.agent.core.analyzers.entity;

import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;

import lib.jregex.MatchIterator;
import lib.jregex.MatchResult;
import lib.jregex.Pattern;
import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.commons.AdviceAdapter;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.agent.core.analyzers.entity.parser.EntityClassVisitor;
import org.velriren.ee.agent.core.analyzers.entity.parser.EntityInputSource;
import org.velriren.ee.agent.core.analyzers.entity.parser.ParserClassVisitor;
import org.velriren.ee.commons.ClassLoaderUtils;
import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedUtils;
import org.velriren.ee.commons.analyzers.ProtectionType;
import org.velriren.ee.commons.analyzers.RequestContext;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.threat.Match;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.xml.sax.InputSource;

/**
 * Detection for XXE injection.
 */
public class XxeAnalyzer extends DataFlowAnalyzer implements Function<Object[], Object[]> {

	/**
	 * Request context keys
	 */
	private static final String WS_KEY = "xxe-ws";
	/**
	 * Each key holds the context of one parser family, so concurrent parser types in one request
	 * keep separate state.
	 */
	private static final String XERCES_KEY = "xxe-xerces";
	private static final String XERCES_JACKSON_KEY = "xxe-xerces-jackson";
	private static final String UNMARSHALLER_KEY = "xxe-unmarshaller";
	private static final String STAX_KEY = "xxe-stax";

	/**
	 * <p>
	 * Pattern to match entities in DTD.
	 * </p>
	 * <p>
	 * Pattern tries to handle cases like:
	 * </p>
	 * <p>
	 * <code>&#60;!ENTITY file$x SYSTEM "file:///Users/foo/.ssh/id_rsa"  &#62;</code>
	 * </p>
	 * <p>
	 * <code>&#60;!ENTITY file
	 * SYSTEM "file:///Users/foo/.ssh/id_rsa" &#62;</code>
	 * </p>
	 */
	private static final Pattern ENTITY_PATTERN = new Pattern(
			"(?:(<!ENTITY(\\s+)[a-zA-Z0-f]+(\\s+)(SYSTEM|PUBLIC)(\\s+)(.*?)>))");

	/**
	 * Every threat reported by this analyzer carries this one match, scored 10.0.
	 */
	private static final List<Match> XXE_MATCHES = Arrays.asList(new Match("XXE Attack", 10.0));

	public XxeAnalyzer() {
		super(VulnerabilityType.XXE);
	}

	@Override
	public boolean canDetect() {
		// Use instrumentation
		return false;
	}

	/**
	 * Called when Xerces parser starts
	 *
	 * @param context  request context
	 * @param source   parse input
	 */
	void startXercesParse(RequestContext context, InputSource source) {
		// A new start replaces any earlier Xerces context in this request, discarding entities it
		// had gathered.
		try {
			context.setContext(XERCES_KEY, new EntityInputSource(source));
		}
		catch (Exception e) {
			log.error("Error on xerces parsing starts", e);
		}
	}

	/**
	 * Called when Xerces parser starts with Jackson
	 *
	 * @param context  request context
	 * @param source   parse input
	 */
	void startXercesJacksonParse(RequestContext context, String source) {
		try {
			context.setContext(XERCES_JACKSON_KEY, new EntityInputSource(source));
		}
		catch (Exception e) {
			log.error("Error on xerces parsing starts", e);
		}
	}

	/**
	 * Called when the DOCTYPE has been dispatched
	 *
	 * @param context request context
	 */
	void endXercesDoctype(RequestContext context) {
		try {
			// The Xerces key is preferred and the Jackson key is the fallback; both hold
			// EntityInputSource values. captureContents runs first, so that markEntityRanges has
			// source text to scan.
			EntityInputSource inputSource = (EntityInputSource) (context.getContext(XERCES_KEY) == null ?
					context.getContext(XERCES_JACKSON_KEY) :
					context.getContext(XERCES_KEY));

			if (inputSource != null) {
				inputSource.captureContents();
				markEntityRanges(inputSource);
			}
		}
		catch (Exception e) {
			log.error("Exception on xerces doctype ends", e);
		}
	}

	/**
	 * Called when an external entity is resolved
	 *
	 * @param context request context
	 * @param name entity name
	 * @param resource resource that will be loaded (e.g. file path)
	 * @param param true if this DTD parameter entity; false if not
	 * @param resolved internal status whether entity should be resolved
	 */
	void onXercesEntity(RequestContext context, String name, Object resource, boolean param, boolean resolved) {
		try {
			// The contexts are looked up in this order: Xerces, StAX, unmarshaller, Jackson. The
			// two flags mark the StAX and Jackson contexts, which are reported at once.
			// xercesJackson is set even when the Jackson lookup returns null, but then
			// contextObject is null and nothing follows.
			int xercesJackson = 0;
			int stax = 0;
			XxeContext contextObject = (XxeContext) context.getContext(XERCES_KEY);
			if (contextObject == null) {
				contextObject = (XxeContext) context.getContext(STAX_KEY);
				if (contextObject != null) {
					stax = 1;
				}
			}
			if (contextObject == null) {
				contextObject = (XxeContext) context.getContext(UNMARSHALLER_KEY);
			}
			if (contextObject == null) {
				contextObject = (XxeContext) context.getContext(XERCES_JACKSON_KEY);
				xercesJackson = 1;
			}
			if (contextObject != null) {
				ExternalEntityId entity = new ExternalEntityId(resource);
				// Whether an entity is unsafe is decided by ExternalEntityId from the resource
				// alone. Safe entities are dropped.
				if (entity.unsafe) {
					contextObject.addEntity(entity);

					// Xerces and unmarshaller contexts only collect the entity here. Their report
					// is left to endXercesParse or handleUnmarshaller.
					if (stax != 0 || xercesJackson != 0) {
						reportXxe(contextObject);
					}
				}
			}
		}
		catch (Throwable e) {
			logError("Exception on xerces entity ends", e);
		}
	}

	/**
	 * Called when Xerces parser ends
	 *
	 * @param context  request context
	 */
	void endXercesParse(RequestContext context) {
		try {
			// Removing the context means the next parse in the same request starts fresh. A report
			// needs at least one unsafe entity and one declaration range. If the doctype hook
			// never scanned the source, it is scanned here first.
			EntityInputSource inputSource = (EntityInputSource) context.removeContext(XERCES_KEY);
			if (inputSource != null && !inputSource.getEntities().isEmpty() && !inputSource.getRanges().isEmpty()) {
				if (!inputSource.isFinished()) {
					markEntityRanges(inputSource);
				}
				reportXxe(inputSource);
			}
			else if (inputSource == null && context.getContext(XERCES_JACKSON_KEY) != null) {
				if (((XxeContext) context.getContext(XERCES_JACKSON_KEY)).getRanges().isEmpty()) {
					context.removeContext(XERCES_JACKSON_KEY);
				}
			}
		}
		catch (Throwable e) {
			logError("Exception on xerces parsing ends", e);
		}
	}

	/**
	 * On StAX event - listeners for the StAX API
	 *
	 * @param context  request context
	 * @param reader   instrumented StAX event allocator instance
	 * @param event  StAX event
	 */
	void onStaxEvent(RequestContext context, Object reader, Object event) {
		try {
			// The event is identified by its class's simple name. A DTDEvent's toString() becomes
			// the source. EndDocumentEvent removes the context, so a later document starts with
			// empty state.
			XxeContext contextObject = getOrCreateContext(context, STAX_KEY);
			String eventName = event.getClass().getSimpleName();
			if ("DTDEvent".equals(eventName)) {
				contextObject.setSource(event.toString());
				markEntityRanges(contextObject);
			}
			else if ("EndDocumentEvent".equals(eventName)) {
				context.removeContext(STAX_KEY);
			}
		}
		catch (Exception e) {
			log.error("Exception on stax event", e);
		}
	}

	/**
	 * On Woodstox event
	 *
	 * @param context  request context
	 * @param reader  Woodstox StAX instance -- i.e. BasicStreamReader
	 */
	void onWoodstoxEvent(RequestContext context, Object reader) {
		try {
			// The context is created on the first event seen, so endWoodstoxEntity can later find
			// it.
			XxeContext contextObject = getOrCreateContext(context, WS_KEY);

			StaxTokenReader eventReader = new StaxTokenReader(reader);

			int currToken = eventReader.getToken();
			if (XMLStreamConstants.DTD == currToken) {
				// The XML declaration prefix is 21 characters, so recorded ranges are offset by 21
				// from the DTD text. If getText() returned null, the source becomes the prefix
				// followed by "null".
				contextObject.setSource(
						"<?xml version=\"1.0\"?>" + eventReader.getText());
				markEntityRanges(contextObject);
			}
			else if (XMLStreamConstants.END_DOCUMENT == currToken) {
				context.removeContext(WS_KEY);
			}
		}
		catch (Exception e) {
			log.error("Exception on Woodstox StAX event", e);
		}
	}

	/**
	 * Called when a Woodstox entity ends
	 *
	 * @param context  request context
	 * @param resolver resolved entity input source
	 */
	void endWoodstoxEntity(RequestContext context, Object resolver) {
		try {
			// A Woodstox context exists only after onWoodstoxEvent has run in this request. Each
			// unsafe entity produces its own report, with all entities gathered so far.
			XxeContext contextObject = (XxeContext) context.getContext(WS_KEY);

			if (contextObject != null) {
				ExternalEntityId entity = new ExternalEntityId(resolver);
				if (entity.unsafe) {
					contextObject.addEntity(entity);
					reportXxe(contextObject);
				}
			}
		}
		catch (Throwable e) {
			logError("Exception on Woodtstox entity ends", e);
		}
	}

	/**
	 * Get or create XXE context object
	 *
	 * @param context  request context
	 * @param key      context key
	 * @return XXE context
	 */
	private XxeContext getOrCreateContext(RequestContext context, String key) {
		// The new context is stored at once, so later callbacks in the same request see the same
		// object.
		XxeContext contextObject = (XxeContext) context.getContext(key);
		if (contextObject == null) {
			contextObject = new XxeContext();
			context.setContext(key, contextObject);
		}
		return contextObject;
	}

	/**
	 * Reports XXE exception
	 *
	 * @param contextObject  XXE context object
	 */
	private void reportXxe(XxeContext contextObject) {
		// The threat's tainted text marks the recorded entity-declaration ranges inside the
		// source.
		reportThreat(createThreat(
				contextObject.getSource(),
				TaintedUtils.formatTainted(contextObject.getSource(), contextObject.getRanges()),
				null).withMatches(XXE_MATCHES));
	}

	/**
	 * Mark entity's start and end ranges
	 *
	 * @param contextObject  XXE context object
	 */
	private void markEntityRanges(XxeContext contextObject) {
		// Every ENTITY_PATTERN match (ENTITY, a name, SYSTEM or PUBLIC, then text up to the next
		// '>') adds its start and end offsets. For example, <!ENTITY a SYSTEM "x"> yields Range(0,
		// 22). Ranges accumulate across calls. A null source adds none but is still marked
		// finished.
		String source = contextObject.getSource();

		if (source != null) {
			MatchIterator iterator = ENTITY_PATTERN.matcher(source).findAll();
			while (iterator.hasMore()) {
				MatchResult result = iterator.nextMatch();
				contextObject.addRange(new Range(result.start(), result.end()));
			}
		}

		contextObject.markFinished();
	}

	@Override
	public ClassVisitor createVisitor(ClassVisitor cw, InstrumentationHelper helper) {
		String className = helper.getInternalClassName();

		// This is a separate if, not part of the chain below. An allocator class gets this wrapper
		// and can still be wrapped again by a later branch.
		if (helper.getAncestors().contains("javax.xml.stream.util.XMLEventAllocator")) {
			cw = new MethodMatchingVisitor(cw, "getXMLEvent", "(Ljavax/xml/stream/XMLStreamReader;)Ljavax/xml/stream/events/XMLEvent;",
					XxeHooks.StaxEventHook.class, ClassLoaderUtils.findVoidMethod(ClassLoaderUtils.STATIC_METHOD_PREDICATE, XxeHooks.StaxEventHook.class, Object.class, Object.class)) {
				@Override
				protected void instrumentAdvice(AdviceAdapter mv) {
					// duplicate the returned XMLEvent and pass this allocator before it
					mv.dup(); // [...,xmle,xmle] >> [...,xmle]
					mv.loadThis(); // [...,xmle] >> [...,xmle,this]
					mv.swap(); // [...,xmle,this] >> [...,this,xmle]
				}
			};
		}
		// These parser classes get their start and end hooks from ParserClassVisitor rather than
		// from MethodMatchingVisitor.
		if (className.equals("com/sun/org/apache/xerces/internal/parsers/DOMParser")
				|| className.equals("com/sun/org/apache/xerces/internal/parsers/AbstractSAXParser")
				|| className.equals("org/apache/xerces/parsers/DOMParser")
				|| className.equals("org/apache/xerces/parsers/AbstractSAXParser")
				|| className.equals(LibraryPackages.JACKSON.internalName("/dataformat/xml/XmlFactory"))) {
			// parser start & end (same for Xerces SAX/DOM)
			return new ParserClassVisitor(cw);
		}
		else if (className.equals("org/apache/xerces/impl/XMLEntityManager")
				|| className.equals("com/sun/org/apache/xerces/internal/impl/XMLEntityManager")) {
			// onEntity
			return new EntityClassVisitor(cw);
		}
		else if (className.equals("org/apache/xerces/impl/XMLEntityManager")
				|| className.equals("com/sun/org/apache/xerces/internal/impl/XMLDocumentScannerImpl$DTDDriver")
				|| className.equals("com/sun/org/apache/xerces/internal/impl/XMLDocumentScannerImpl$DTDDispatcher")
				|| className.equals("org/apache/xerces/impl/XMLDocumentScannerImpl$DTDDispatcher")) {
			// end DOCTYPE
			return new MethodMatchingVisitor(cw, "dispatch", null, XxeHooks.XercesDoctypeHook.class,
					ClassLoaderUtils.findVoidMethod(ClassLoaderUtils.STATIC_METHOD_PREDICATE, XxeHooks.XercesDoctypeHook.class, new Class<?>[0]));
		}
		else if (className.equals("com/ctc/wstx/io/DefaultInputResolver")) {
			// entity ends
			return new MethodMatchingVisitor(cw, "resolveEntity",
					"(Lcom/ctc/wstx/io/WstxInputSource;Ljava/net/URL;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
							+ "Ljavax/xml/stream/XMLResolver;Lcom/ctc/wstx/api/ReaderConfig;I)Lcom/ctc/wstx/io/WstxInputSource;",
					XxeHooks.WoodstoxEntityHook.class, ClassLoaderUtils.findVoidMethod(ClassLoaderUtils.STATIC_METHOD_PREDICATE, XxeHooks.WoodstoxEntityHook.class, Object.class)) {
				// The single hook argument is the returned WstxInputSource.
				@Override
				protected void instrumentAdvice(AdviceAdapter mv) {
					// Duplicating the return value passes it to onWoodstoxEntityEnd while leaving
					// the original to be returned.
					mv.dup();
				}
			};
		}
		else if (className.equals("com/ctc/wstx/sr/BasicStreamReader")) {
			// After next() returns its int token, the reader is pushed as the hook's only
			// argument. Once the hook consumes it, the int remains as the return value.
			return new MethodMatchingVisitor(cw, "next", "()I",
					XxeHooks.WoodstoxEventHook.class, ClassLoaderUtils.findVoidMethod(ClassLoaderUtils.STATIC_METHOD_PREDICATE, XxeHooks.WoodstoxEventHook.class, Object.class)) {
				@Override
				protected void instrumentAdvice(AdviceAdapter mv) {
					mv.loadThis(); // [...,int] >> [...,int,this]
				}
			};
		}
		// Classes matching no branch are returned with, at most, the allocator wrapper applied.
		return cw;
	}

	@Override
	public List<Class<?>> getInstrumentedClasses() {
		// This list names only Xerces classes; no Woodstox, Jackson or StAX allocator class
		// appears in it.
		return Arrays.asList(
				loadClassOrNull("com.sun.org.apache.xerces.internal.parsers.AbstractSAXParser"),
				loadClassOrNull("com.sun.org.apache.xerces.internal.impl.XMLEntityManager"),
				loadClassOrNull("org.apache.xerces.parsers.DOMParser"),
				loadClassOrNull("org.apache.xerces.impl.XMLEntityManager"),
				loadClassOrNull("org.apache.xerces.impl.XMLDocumentScannerImpl$DTDDriver"),
				loadClassOrNull("org.apache.xerces.impl.XMLDocumentScannerImpl$DTDDispatcher"));
	}

	@Override
	public ProtectionType canBlock() {
		return ProtectionType.BLOCK;
	}

	public Object[] handleUnmarshaller(Object[] args) {
		// args[0] must be the string "Unmarshaller" and args[1] a Boolean: true starts
		// unmarshalling, false ends it. Any other first value leaves the call with no effect.
		if ("Unmarshaller".equals((String) args[0])) {
			boolean startUnmarshalling = (Boolean) args[1];
			RequestContext context = ContextHolder.getHttpRequest();
			if (startUnmarshalling) {
				try {
					XxeContext contextObject = new XxeContext();
					// The placeholder source "XML" with Range(0, 3) spans all three characters.
					// This ensures a range exists, so the end check depends only on whether
					// onXercesEntity added an unsafe entity.
					contextObject.setSource("XML");
					contextObject.getRanges().add(new Range(0, 3));

					context.setContext(UNMARSHALLER_KEY, contextObject);
				}
				catch (Exception e) {
					log.error("Error on xerces parsing starts", e);
				}
			}
			else {
				try {
					// Unmarshalling ends with the same checks as endXercesParse: remove the
					// context, scan if not finished, and report only when there are both entities
					// and ranges.
					XxeContext contextObject = (XxeContext) context.removeContext(UNMARSHALLER_KEY);
					if (contextObject != null && !contextObject.getEntities().isEmpty() && !contextObject.getRanges().isEmpty()) {
						if (!contextObject.isFinished()) {
							markEntityRanges(contextObject);
						}
						reportXxe(contextObject);
					}
				}
				catch (Throwable e) {
					logError("Exception on unmarshaller parsing ends", e);
				}
			}
		}

		// The arguments are returned unchanged in every case.
		return args;
	}

	@Override
	public Object[] apply(Object[] t) {
		// Lets the analyzer act as a Function over the unmarshaller's argument array.
		return handleUnmarshaller(t);
	}
}
