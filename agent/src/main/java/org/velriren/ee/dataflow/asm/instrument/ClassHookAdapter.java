/*
 * Rewrites each class passing through an ASM visitor chain so that its methods report dataflow
 * events. The constructor classifies the class once: which aspects apply, whether it is one of the
 * known framework classes, and whether string constant sources are enabled. visitField records
 * long static String constants and strips their constant value. visitMethod either wraps one known
 * method with a targeted exit or callback adapter, or stacks the generic dataflow visitors on the
 * method. Those visitors report markers back through accept, and visitEnd then emits the requested
 * stub methods and hands the recorded constants to StringConstantVisitor, so all method visiting
 * must finish before visitEnd.
 */
package org.velriren.ee.dataflow.asm.instrument;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.FieldVisitor;
import lib.org.objectweb.asm.MethodVisitor;
import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.analyzers.Inputs;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.Consumer;
import org.velriren.ee.dataflow.api.DataFlow;
import org.velriren.ee.dataflow.asm.aspects.AspectType;
import org.velriren.ee.dataflow.asm.aspects.propagation.HashCodeAspect;
import org.velriren.ee.dataflow.asm.aspects.propagation.ObjectInputStreamReadAspect;
import org.velriren.ee.dataflow.asm.aspects.sink.HdivLoggerAspect;
import org.velriren.ee.dataflow.asm.aspects.sink.MongoDriverAspect;
import org.velriren.ee.dataflow.asm.aspects.source.AbstractJaxb2PayloadMethodProcessorAspect;
import org.velriren.ee.dataflow.asm.aspects.source.HardCodedSourceAspect;
import org.velriren.ee.dataflow.asm.aspects.source.JAXRSHttpServletRequestAspect;
import org.velriren.ee.dataflow.asm.aspects.source.JsonAspect;
import org.velriren.ee.dataflow.asm.aspects.source.JsonNodeAspect;
import org.velriren.ee.dataflow.asm.matchers.ClassForNameMatcher;
import org.velriren.ee.dataflow.asm.matchers.DataflowMethodAdapter;
import org.velriren.ee.dataflow.asm.matchers.JacksonSerializerMatcher;
import org.velriren.ee.dataflow.asm.matchers.MethodContext;
import org.velriren.ee.dataflow.asm.matchers.MethodMatcher;
import org.velriren.ee.dataflow.asm.concat.StringConcatVisitor;
import org.velriren.ee.dataflow.asm.sources.CallbackAdviceAdapter;
import org.velriren.ee.dataflow.asm.sources.ExitHookAdapter;
import org.velriren.ee.dataflow.asm.sources.GroovyServletBindingVisitor;
import org.velriren.ee.dataflow.asm.sources.JsonSetVisitor;
import org.velriren.ee.dataflow.asm.sources.StringConstantVisitor;

/**
 * Class visitor that installs dataflow hooks on the methods of the visited class.
 *
 */
public class ClassHookAdapter extends ClassVisitor implements Consumer {

    private final DataFlow dataFlow;
    /**
     * Internal, slash-separated class name. Every lookup below compares it with names like
     * "java/io/ObjectInputStream", so a dotted name would match none of them and only the generic
     * instrumentation would apply.
     */
    private final String className;
    /**
     * Computed once in the constructor. When false, visitMethod skips the whole block of
     * class-specific hooks and goes straight to the generic instrumentation.
     */
    private final boolean instrumented;

    /**
     * Filled through addMarker or accept while methods are visited, and read only in visitEnd.
     * Being a set, a marker reported by several methods still leads to one stub.
     */
    private final Set<HookMarker> markers = new HashSet<ClassHookAdapter.HookMarker>();

    /**
     * The set of aspects to weave into this class's methods.
     */
    private final Set<AspectType> aspects;

    /**
     * If false, the string constant source visitors are not installed for this class.
     */
    private final boolean sourceEnabled;

    /**
     * Only used to log which targeted hook was installed on which class.
     */
    private final static Logger log = LoggerFactory.getLogger("ClassAdapter");

    /**
     * Jackson parser classes. They join instrumentedClasses only when JSON origins are enabled,
     * and their getValueAsString and getText methods are then hooked.
     */
    private static Set<String> jsonParsers = new HashSet<String>(Arrays.asList(
            LibraryPackages.JACKSON.path("/core/JsonParser"), LibraryPackages.JACKSON.path("/core/json/UTF8StreamJsonParser"),
            LibraryPackages.JACKSON.path("/core/base/ParserBase"),
            LibraryPackages.JACKSON.path("/core/json/ReaderBasedJsonParser")));

    /**
     * Jackson databind MethodProperty class. The legacy Jackson variant is {@link #legacyMethodPropertyName}.
     */
    private static final String jacksonMethodProperty = LibraryPackages.JACKSON.path("/databind/deser/impl/MethodProperty");

    /**
     * Only this class's set method is hooked, while the databind variant also gets setAndReturn.
     */
    private static final String legacyMethodPropertyName = "org/codehaus/jackson/map/deser/SettableBeanProperty$MethodProperty";

    /**
     * Jersey 1 and Jersey 2 form providers, whose readFrom method is hooked.
     */
    private static Set<String> formProviders = new HashSet<String>(Arrays.asList("com/sun/jersey/core/impl/provider/entity/BaseFormProvider",
            "org/glassfish/jersey/message/internal/BaseFormProvider"));

    /**
     * ResteasyUriInfo and the Wink UriInfoImpl appear both here and in pathRequests, so both of
     * their parameter getters are hooked. The union into instrumentedClasses absorbs the
     * duplicates.
     */
    private static Set<String> queryRequests = new HashSet<String>(
            Arrays.asList("com/sun/jersey/spi/container/ContainerRequest", "org/glassfish/jersey/server/ContainerRequest", "org/jboss/resteasy/spi/ResteasyUriInfo", "org/apache/wink/server/internal/contexts/UriInfoImpl"));

    /**
     * Unlike queryRequests, only the getPathParameters(boolean) overload is matched for these
     * classes.
     */
    private static Set<String> pathRequests = new HashSet<String>(Arrays.asList("org/glassfish/jersey/server/internal/routing/UriRoutingContext",
            "com/sun/jersey/server/impl/application/WebApplicationContext", "org/jboss/resteasy/spi/ResteasyUriInfo", "org/apache/wink/server/internal/contexts/UriInfoImpl"));

    /**
     * Added to instrumentedClasses only when SOAP origins are enabled. Their
     * unmarshalFromRequestPayload or unmarshal methods are hooked.
     */
    private static Set<String> soapBridges = new HashSet<String>(Arrays.asList(LibraryPackages.SPRING.path("/ws/server/endpoint/adapter/method/jaxb/AbstractJaxb2PayloadMethodProcessor"),
            "com/sun/xml/internal/bind/api/Bridge", "com/sun/xml/bind/api/Bridge", "com/sun/xml/internal/bind/v2/runtime/BridgeImpl", "com/sun/xml/bind/v2/runtime/BridgeImpl"));

    /**
     * Handled on its own in visitMethod because its getters take no arguments. The pathRequests
     * check accepts only the boolean overload.
     */
    private static String uriInfoImpl = "org/jboss/resteasy/specimpl/UriInfoImpl";

    // MongoDB driver protocol classes whose execute method is hooked.
    private static final Set<String> mongoProtocols = new HashSet<String>(Arrays.asList(
            "com/mongodb/connection/QueryProtocol", "com/mongodb/internal/connection/QueryProtocol",
            "com/mongodb/connection/CommandProtocol", "com/mongodb/internal/connection/CommandProtocolImpl",
            "com/mongodb/connection/UpdateCommandProtocol", "com/mongodb/internal/connection/UpdateCommandProtocol",
            "com/mongodb/connection/DeleteCommandProtocol", "com/mongodb/internal/connection/DeleteCommandProtocol",
            "com/mongodb/connection/DeleteProtocol", "com/mongodb/internal/connection/DeleteProtocol",
            "com/mongodb/connection/UpdateProtocol", "com/mongodb/internal/connection/UpdateProtocol"));

    /**
     * ObjectInputStream callback class.
     */
    private static final String objectInputStream = "java/io/ObjectInputStream";

    /**
     * Abstract collections whose hashCode method is hooked.
     */
    private static final Set<String> abstractCollections = new HashSet<String>(Arrays.asList("java/util/AbstractMap", "java/util/AbstractSet"));

    /**
     * Classes whose methods get specific hooks.
     */
    private static final Set<String> instrumentedClasses = new HashSet<String>(Arrays.asList("groovy/servlet/ServletBinding", jacksonMethodProperty,
            legacyMethodPropertyName));

    /**
     * Spec sink hooks keyed by internal class name.
     */
    private static final Map<String, SpecSinkType> methodHooks = new HashMap<String, SpecSinkType>(SpecSinkType.copyOfValues().length);

    /**
     * JSON object constructors requiring instrumentation, keyed by class with the constructor descriptor.
     */
    public static Map<String, String> jsonObjectConstructors = new HashMap<String, String>();

    /**
     * Maps a class to the one constructor descriptor to hook. A constructor of that class with any
     * other descriptor gets the generic instrumentation instead.
     */
    public static Map<String, String> jsonArrayConstructors = new HashMap<String, String>();

    /**
     * The community logger class name from {@link ConfigProperty#COMMUNITY_LOGGER}, in internal form after class initialization.
     */
    private static String communityLoggerClass = ConfigProperty.COMMUNITY_LOGGER.getValue();

    /**
     * All aspect types.
     */
    private static Set<AspectType> allAspects = new HashSet<AspectType>(Arrays.asList(AspectType.values()));

    // Setup additional instrumentation
    static {
        // This block must stay above the next one. Java runs static initializers in textual order,
        // and the next block copies these key sets, so they would be empty if filled later.
        jsonArrayConstructors.put("org/codehaus/jettison/json/JSONArray", "(Lorg/codehaus/jettison/json/JSONTokener;)V");
        jsonArrayConstructors.put("org/json/JSONArray", "(Lorg/json/JSONTokener;)V");
        jsonArrayConstructors.put("org/apache/wink/json4j/JSONArray", "(Ljava/io/Reader;Z)V");

        jsonObjectConstructors.put("org/codehaus/jettison/json/JSONObject", "(Lorg/codehaus/jettison/json/JSONTokener;)V");
        jsonObjectConstructors.put("org/json/JSONObject", "(Lorg/json/JSONTokener;)V");
        jsonObjectConstructors.put("org/apache/wink/json4j/JSONObject", "(Ljava/io/Reader;)V");
    }

    static {
        // Membership is fixed when the class initializes. The Inputs.shouldInstrument checks below
        // are evaluated once, so a later configuration change does not alter which classes are
        // hooked.
        instrumentedClasses.addAll(formProviders);
        instrumentedClasses.addAll(queryRequests);
        instrumentedClasses.addAll(pathRequests);
        instrumentedClasses.add(DataflowMethodAdapter.escapeXmlClass);
        // Without JSON origins, the parsers and JSON constructors are not added, so instrumented
        // stays false for them and their specific branches in visitMethod are never reached.
        if (Inputs.shouldInstrument(VulnerabilityOriginType.JSON)) {
            instrumentedClasses.addAll(jsonParsers);
            instrumentedClasses.addAll(jsonObjectConstructors.keySet());
            instrumentedClasses.addAll(jsonArrayConstructors.keySet());
        }
        instrumentedClasses.add(uriInfoImpl);
        if (Inputs.shouldInstrument(VulnerabilityOriginType.SOAP)) {
            instrumentedClasses.addAll(soapBridges);
        }
        // When no logger is configured, the field stays null and className.equals(null) in
        // visitMethod is false, so no logger hook is installed.
        if (communityLoggerClass != null) {
            // Convert the configured logger class name to internal form for class name comparison
            communityLoggerClass = communityLoggerClass.replace(".", "/");
            // For example, a configured "a.b.Log" becomes "a/b/Log", which is the form className
            // arrives in.
            instrumentedClasses.add(communityLoggerClass);
        }
        // These JRE and MongoDB classes are added unconditionally, whatever the origin settings.
        instrumentedClasses.addAll(abstractCollections);
        instrumentedClasses.add(objectInputStream);
        instrumentedClasses.addAll(mongoProtocols);

    }

    static {
        // Each key holds one sink. If two sinks named the same class, the later put would replace
        // the earlier one.
        for (SpecSinkType sink : SpecSinkType.copyOfValues()) {
            // Keys are stored in the form produced by MethodMatcher.toInternalName, so lookups by
            // the visited className match them.
            methodHooks.put(MethodMatcher.toInternalName(sink.className), sink);
        }
    }

    /**
     * Per-class state is computed here once, so each class needs its own adapter. The visitor
     * argument is the next visitor in the chain and becomes cv.
     */
    public ClassHookAdapter(ClassVisitor visitor, DataFlow dataFlow, String className) {
        super(DataflowProxy.API, visitor);
        this.dataFlow = dataFlow;
        this.className = className;
        this.aspects = aspectsFor(className);
        // A class counts as instrumented if it is in the fixed list or has a spec sink.
        this.instrumented = instrumentedClasses.contains(className) || methodHooks.containsKey(className);
        // The same flag gates the constant recording in visitField, the constant emission in
        // visitEnd and the StringConstantVisitor wrapper.
        this.sourceEnabled = !HardCodedSourceAspect.excluded(className);
    }

    /**
     * The stubs and constants must be emitted before super.visitEnd, because ASM closes the class
     * there and accepts no further members.
     */
    @Override
    public void visitEnd() {

        // Emit the stub methods requested by markers during method visiting.
        if (markers.contains(ClassHookAdapter.HookMarker.CLASS_FOR_NAME)) {
            ClassForNameMatcher.emitForNameStub(this);
        }

        if (markers.contains(ClassHookAdapter.HookMarker.JSON_SERIALIZE)) {
            JacksonSerializerMatcher.emitSerializeStub(this);
        }

        // Nothing is emitted when no field met the conditions in visitField.
        if (sourceEnabled && !staticStrings.isEmpty()) {
            StringConstantVisitor.emitClinit(cv, className, staticStrings); // Emit the recorded static string constants
        }

        super.visitEnd();
    }

    // Static string constants declared in this class.
    private final Map<String, String> staticStrings = new HashMap<String, String>();

    /*
     * Record static String constants and drop their constant value from the field
     */
    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        // Only static fields typed String whose constant value passes the hardCodedLimit length
        // check are recorded. For example, a static final String with a long literal is recorded
        // by name and then declared without its constant, so its value must come from the code
        // emitted in visitEnd. Instance fields, other types and short strings pass through
        // unchanged.
        if (sourceEnabled && Modifier.isStatic(access) && "Ljava/lang/String;".equals(desc) && value instanceof String
                && StringUtils.hasMinLength((String) value, HardCodedSourceAspect.hardCodedLimit)) {
            // ClassReader visits fields before methods, so this map is complete before any
            // method's StringConstantVisitor receives it.
            staticStrings.put(name, (String) value);
            return super.visitField(access, name, desc, signature, null);
        } else {
            return super.visitField(access, name, desc, signature, value);
        }
    }

    /**
     * Checks run in order, and the first matching branch returns. Some branches return the bare
     * next visitor, which leaves that method without any dataflow instrumentation. A method that
     * matches no branch falls through to the generic wrapping at the end.
     */
    @Override
    public MethodVisitor visitMethod(final int access, final String name, final String descriptor, final String signature, final String[] exceptions) {

        // Specific hooks for known classes.
        if (instrumented) {
            // Matches only the exact readFrom(MultivaluedMap, MediaType, InputStream) overload.
            // The result of that method is handed to JAXRSHttpServletRequestAspect under the name
            // getParameter, the same pair used for query parameters.
            if (formProviders.contains(className) && name.equals("readFrom")
                    && descriptor.equals("(Ljavax/ws/rs/core/MultivaluedMap;Ljavax/ws/rs/core/MediaType;Ljava/io/InputStream;)Ljavax/ws/rs/core/MultivaluedMap;")) {
                log.info("REST JAX-RS form hook installed on:" + className);
                MethodVisitor visitor = cv.visitMethod(access, name, descriptor, signature, exceptions);
                return new ExitHookAdapter(access, visitor, className, name, descriptor, JAXRSHttpServletRequestAspect.class, "getParameter");
            }

            // Both the boolean overload and the no-argument overload of getQueryParameters are
            // accepted here.
            if (queryRequests.contains(className) && name.equals("getQueryParameters")
                    && (descriptor.equals("(Z)Ljavax/ws/rs/core/MultivaluedMap;") || descriptor.equals("()Ljavax/ws/rs/core/MultivaluedMap;"))) {
                log.info("REST JAX-RS query parameters hook installed on:" + className);
                MethodVisitor visitor = cv.visitMethod(access, name, descriptor, signature, exceptions);
                return new ExitHookAdapter(access, visitor, className, name, descriptor, JAXRSHttpServletRequestAspect.class, "getParameter");
            }

            // Path parameters are bound to getPathParameter rather than getParameter, which keeps
            // them apart from query values.
            if (pathRequests.contains(className) && name.equals("getPathParameters") && descriptor.equals("(Z)Ljavax/ws/rs/core/MultivaluedMap;")) {
                log.info("REST JAX-RS path variables hook installed on:" + className);
                MethodVisitor visitor = cv.visitMethod(access, name, descriptor, signature, exceptions);
                return new ExitHookAdapter(access, visitor, className, name, descriptor, JAXRSHttpServletRequestAspect.class, "getPathParameter");
            }

            // Both getters of this RESTEasy class are matched only in their no-argument form. Its
            // other methods fall through to the later checks.
            if (uriInfoImpl.equals(className)) {
                if (name.equals("getQueryParameters") && descriptor.equals("()Ljavax/ws/rs/core/MultivaluedMap;")) {
                    log.info("REST JAX-RS query parameters hook installed on:" + className);
                    MethodVisitor visitor = cv.visitMethod(access, name, descriptor, signature, exceptions);
                    return new ExitHookAdapter(access, visitor, className, name, descriptor, JAXRSHttpServletRequestAspect.class, "getParameter");
                }
                if (name.equals("getPathParameters") && descriptor.equals("()Ljavax/ws/rs/core/MultivaluedMap;")) {
                    log.info("REST JAX-RS path variables hook installed on:" + className);
                    MethodVisitor visitor = cv.visitMethod(access, name, descriptor, signature, exceptions);
                    return new ExitHookAdapter(access, visitor, className, name, descriptor, JAXRSHttpServletRequestAspect.class, "getPathParameter");
                }
            }

            // Either the Spring payload method or the JAXB unmarshal(Unmarshaller,
            // XMLStreamReader) qualifies. Both are bound to the same aspect method.
            if (soapBridges.contains(className)) {
                boolean unmarshalRequest = name.equals("unmarshalFromRequestPayload")
                        && descriptor.equals("(Lorg/springframework/ws/context/MessageContext;Ljava/lang/Class;)Ljava/lang/Object;");
                boolean unmarshal = name.equals("unmarshal")
                        && descriptor.equals("(Ljavax/xml/bind/Unmarshaller;Ljavax/xml/stream/XMLStreamReader;)Ljava/lang/Object;");
                if (unmarshalRequest || unmarshal) {
                    log.info("SOAP JAX-WS request body hook installed on:" + className);
                    MethodVisitor visitor = cv.visitMethod(access, name, descriptor, signature, exceptions);
                    return new ExitHookAdapter(access, visitor, className, name, descriptor, AbstractJaxb2PayloadMethodProcessorAspect.class,
                            "unmarshalFromRequestPayload");
                }
            }

            // Only the single-String overloads of forward and include are wrapped. Any other
            // overload continues through the remaining checks.
            if ((name.equals("forward") || name.equals("include")) && className.equals("groovy/servlet/ServletBinding")) {
                if ("(Ljava/lang/String;)V".equals(descriptor)) {
                    return new GroovyServletBindingVisitor(cv.visitMethod(access, name, descriptor, signature, exceptions), name, descriptor);
                }
            }

            // Any descriptor of set or setAndReturn is accepted, so every overload is wrapped.
            if (className.equals(jacksonMethodProperty) && (name.equals("set") || name.equals("setAndReturn"))) {
                log.info("REST Jackson body parser hook installed on:" + className);
                return new JsonSetVisitor(cv.visitMethod(access, name, descriptor, signature, exceptions), className, name, descriptor);
            }

            if (className.equals(legacyMethodPropertyName) && name.equals("set")) {
                log.info("REST Jackson body parser hook installed on:" + className);
                return new JsonSetVisitor(cv.visitMethod(access, name, descriptor, signature, exceptions), className, name, descriptor);
            }
            // String value getters of the Jackson parsers
            if (jsonParsers.contains(className) && (name.equals("getValueAsString") || name.equals("getText")) && descriptor.equals("()Ljava/lang/String;")) {
                // Both parser getters report through JsonAspect under the name getValue.
                log.info("REST Jackson body parser hook installed on:" + className + " name: " + name);
                MethodVisitor visitor = cv.visitMethod(access, name, descriptor, signature, exceptions);
                return new ExitHookAdapter(access, visitor, className, name, descriptor, JsonAspect.class, "getValue");
            }

            // These escape methods are left without dataflow instrumentation
            if (DataflowMethodAdapter.escapeXmlClass.equals(className)) {
                // Returning cv's visitor directly bypasses the generic adapters for these two
                // methods only. Other methods of the escape class still fall through.
                if (name.equals("emit") && descriptor.equals("(Ljava/lang/String;Ljavax/servlet/jsp/JspWriter;)V")) {
                    return cv.visitMethod(access, name, descriptor, signature, exceptions);
                } else if (name.equals("escape") && descriptor.equals("(Ljava/lang/String;)Ljava/lang/String;")) {
                    return cv.visitMethod(access, name, descriptor, signature, exceptions);
                }
            }

            // JSON object constructors
            if (jsonObjectConstructors.containsKey(className) && name.equals("<init>") && descriptor.equals(jsonObjectConstructors.get(className))) {
                return new CallbackAdviceAdapter(cv.visitMethod(access, name, descriptor, signature, exceptions), access, name, descriptor, JsonNodeAspect.class,
                        Object.class).setCallbackPhase(CallbackAdviceAdapter.CallbackPhase.ON_ENTER).setOperand(CallbackAdviceAdapter.CallbackOperand.THIS);
            }

            // JSON array constructors
            if (jsonArrayConstructors.containsKey(className) && name.equals("<init>") && descriptor.equals(jsonArrayConstructors.get(className))) {
                return new CallbackAdviceAdapter(cv.visitMethod(access, name, descriptor, signature, exceptions), access, name, descriptor, JsonNodeAspect.class,
                        Object.class).setCallbackPhase(CallbackAdviceAdapter.CallbackPhase.ON_ENTER).setOperand(CallbackAdviceAdapter.CallbackOperand.THIS);
            }

            // Instrumentation of the community logger.
            if (className.equals(communityLoggerClass)) {
                // Two log overloads are matched, one with ten String parameters and one with nine.
                // The number of String.class arguments given to the adapter equals the parameter
                // count, and the parameters are passed on entry.
                if (name.equals("log") && descriptor.equals("(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
                        + "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V")) {
                    return new CallbackAdviceAdapter(cv.visitMethod(access, name, descriptor, signature, exceptions), access, name, descriptor, HdivLoggerAspect.class,
                            String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class)
                                    .setCallbackPhase(CallbackAdviceAdapter.CallbackPhase.ON_ENTER).setOperand(CallbackAdviceAdapter.CallbackOperand.PARAMETERS);
                } else if (name.equals("log") && descriptor.equals(
                        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;" + "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V")) {
                    return new CallbackAdviceAdapter(cv.visitMethod(access, name, descriptor, signature, exceptions), access, name, descriptor, HdivLoggerAspect.class,
                            String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class)
                                    .setCallbackPhase(CallbackAdviceAdapter.CallbackPhase.ON_ENTER).setOperand(CallbackAdviceAdapter.CallbackOperand.PARAMETERS);
                }
            }

            // Unlike most branches, every non-hashCode method here returns unwrapped. These
            // collection classes therefore get no generic instrumentation at all.
            if (abstractCollections.contains(className)) {
                if (name.equals("hashCode") && descriptor.equals("()I")) {
                    // The callback runs on entry and receives no operands.
                    return new CallbackAdviceAdapter(cv.visitMethod(access, name, descriptor, signature, exceptions), access, name, descriptor, HashCodeAspect.class)
                            .setCallbackPhase(CallbackAdviceAdapter.CallbackPhase.ON_ENTER).setOperand(CallbackAdviceAdapter.CallbackOperand.NONE);
                }
                return cv.visitMethod(access, name, descriptor, signature, exceptions);
            }

            /*
             * ObjectInputStream taint
             */
            if (className.equals(objectInputStream)) {
                // Any readObject0 overload whose last parameter is a boolean and which returns
                // Object is matched by the descriptor suffix. Every other method of
                // ObjectInputStream is returned uninstrumented.
                if (name.equals("readObject0") && descriptor.endsWith("Z)Ljava/lang/Object;")) {
                    return new CallbackAdviceAdapter(cv.visitMethod(access, name, descriptor, signature, exceptions), access, name, descriptor, ObjectInputStreamReadAspect.class)
                            .setCallbackPhase(CallbackAdviceAdapter.CallbackPhase.ON_ENTER).setOperand(CallbackAdviceAdapter.CallbackOperand.PARAMETERS);
                }
                return cv.visitMethod(access, name, descriptor, signature, exceptions);
            }

            /*
             * MongoDB driver: hook protocol execute(InternalConnection) in both the connection/ and internal/connection/ packages.
             */
            if (mongoProtocols.contains(className)) {
                // The first parameter may be InternalConnection from either package. No callback
                // phase is set here, so the adapter's default phase applies, with the protocol
                // object as the operand.
                if ("execute".equals(name) && (descriptor.startsWith("(Lcom/mongodb/connection/InternalConnection;)")
                        || descriptor.startsWith("(Lcom/mongodb/internal/connection/InternalConnection;)"))) {
                    return new CallbackAdviceAdapter(cv.visitMethod(access, name, descriptor, signature, exceptions), access, name, descriptor, MongoDriverAspect.class,
                            Object.class).setOperand(CallbackAdviceAdapter.CallbackOperand.THIS);
                }
                // The other methods of the protocol classes are left uninstrumented.
                return cv.visitMethod(access, name, descriptor, signature, exceptions);
            }

            // Spec sink hooks; fall through to the generic instrumentation when the sink returns no visitor
            SpecSinkType sink = methodHooks.get(className);
            // A null sink means the class was instrumented only through instrumentedClasses. Its
            // unmatched methods reach the generic code below.
            if (sink != null) {
                MethodVisitor sinkVisitor = sink.createMethodVisitor(cv, access, name, descriptor, signature, exceptions);
                // A null result means the sink does not handle this method. The method then falls
                // through to the generic instrumentation instead of being left bare.
                if (sinkVisitor != null) {
                    return sinkVisitor;
                }
            }
        }

        // Generic dataflow instrumentation, skipped for the generated marker methods.
        MethodVisitor visitor = cv.visitMethod(access, name, descriptor, signature, exceptions);
        // A null visitor means a downstream visitor dropped the method, so there is nothing to
        // wrap. Names with the marker prefix are left unwrapped.
        if (visitor != null && !HookMarker.isMarkerName(name)) {
            // Passing this adapter as the Consumer lets the method matchers report markers through
            // accept, which visitEnd reads later.
            MethodContext context = new MethodContext(visitor, className, name, descriptor, this, aspects, sourceEnabled);

            // Events flow from the outermost visitor inward: StringConstantVisitor when enabled,
            // then StringConcatVisitor, then DataflowMethodAdapter, and finally the next class
            // visitor's method.
            visitor = new StringConcatVisitor(new DataflowMethodAdapter(visitor, context), context);
            if (sourceEnabled) {
                visitor = new StringConstantVisitor(visitor, className, name, staticStrings);
            }
        }

        return visitor;
    }

    /**
     * Must be called before visitEnd, because later additions produce no stub.
     */
    public void addMarker(HookMarker marker) {
        markers.add(marker);
    }

    /**
     * Each constant names a stub that visitEnd may emit. The label is PREFIX followed by the
     * constructor's suffix, for example PREFIX plus "ClassForName" for CLASS_FOR_NAME.
     */
    public enum HookMarker {
        CLASS_FOR_NAME("ClassForName"), JSON_SERIALIZE("JsonSerialize");

        /** All hook marker labels share this prefix; strings without it are not treated as markers. */
        public static final String PREFIX = "__hdiv";

        private String label;

        /**
         * values() already returns a fresh array, and the clone is another copy, so callers cannot
         * affect any shared state.
         */
        public static HookMarker[] valuesCopy() {
            return HookMarker.values().clone();
        }

        /**
         * Resolves by constant name, such as "CLASS_FOR_NAME", not by label. Enum.valueOf throws
         * IllegalArgumentException for an unknown name and NullPointerException for null.
         */
        public static HookMarker fromName(String name) {
            return HookMarker.valueOf(HookMarker.class, name);
        }

        private HookMarker(String label) {
            // The prefix is prepended once here, so getLabel and findByLabel compare full labels.
            this.label = PREFIX + label;
        }

        /**
         * The internal label (prefixed with __hdiv)
         * 
         * @return the prefixed label
         */
        public String getLabel() {
            return label;
        }

        /**
         * Returns true if {@code name} starts with {@link #PREFIX}.
         * 
         * @param name
         *            the method/string name
         * @return true if it is a marker
         */
        public static boolean isMarkerName(String name) {
            // Matches any name with the prefix, not just the two labels. A null name throws
            // NullPointerException.
            return name.startsWith(PREFIX);
        }

        /**
         * Returns the aspect class name associated with this marker.
         * 
         * @return the aspect associated with this marker
         */
        public String getAspectName() {
            // Only CLASS_FOR_NAME has an aspect name. The trailing return covers the switch for
            // the compiler.
            switch (this) {
            case CLASS_FOR_NAME:
                return "org.velriren.ee.dataflow.asm.aspects.sink.ClassAspect.forName()";
            case JSON_SERIALIZE:
                return null;
            }
            return null;
        }

        /**
         * Linear scan over the labels that returns null when nothing matches, unlike fromName,
         * which throws. For example, PREFIX plus "JsonSerialize" yields JSON_SERIALIZE.
         */
        public static HookMarker findByLabel(String name) {
            for (HookMarker marker : valuesCopy()) {
                if (marker.getLabel().equals(name)) {
                    return marker;
                }
            }
            return null;
        }
    }

    /**
     * Returns the aspects to weave into the methods of the given class: only the sink aspect for some JRE classes, all aspects
     * otherwise.
     */
    private Set<AspectType> aspectsFor(String string) {

        // JRE classes that only get sink aspects
        if ("java/util/regex/Pattern".equals(string) || "java/net/URL".equals(string) || "java/io/File".equals(string) || string.startsWith("java/security/spec")
                || string.startsWith("javax/crypto/spec")) {
            return Collections.singleton(AspectType.SINK);
        }

        return allAspects;
    }

    @Override
    public void accept(Object value) {
        // Receives the markers that the method matchers report through the Consumer passed to
        // MethodContext. Any value other than a HookMarker throws ClassCastException.
        addMarker((HookMarker) value);
    }

}
