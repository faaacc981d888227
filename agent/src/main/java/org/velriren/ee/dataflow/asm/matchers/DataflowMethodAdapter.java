/*
 * Rewrites method bytecode for dataflow tracking by sitting in an ASM visitor chain. Each method
 * call instruction is routed first by the owner's first character and then by its last character
 * to a matcher or hook that may emit replacement code, and a call that no matcher claims is passed
 * unchanged to the next visitor. Instructions are logged per source line, so matchers can see
 * through the shared MethodContext what came before a call on the same line. Construction of
 * java.net.URI and java.net.URL objects gets special handling: the NEW and the DUP after it are
 * held back when a class other than that type creates one. Line number entries must reach
 * visitLineNumber before the instructions of that line so operands are filed under the right line.
 */
package org.velriren.ee.dataflow.asm.matchers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lib.org.objectweb.asm.Handle;
import lib.org.objectweb.asm.Label;
import lib.org.objectweb.asm.MethodVisitor;
import lib.org.objectweb.asm.Opcodes;
import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.agent.services.dataflow.SecureMark;
import org.velriren.ee.commons.analyzers.Inputs;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.WorkingMode;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.dataflow.support.CustomDataLoader;
import org.velriren.ee.dataflow.api.DataFlow;
import org.velriren.ee.dataflow.asm.aspects.propagation.ApacheStringEscapeUtilAspect;
import org.velriren.ee.dataflow.asm.aspects.propagation.ApacheStrutsUtilRequestUtilsAspect;
import org.velriren.ee.dataflow.asm.aspects.propagation.ApacheTaglibsEscapeJSTL12XMLAspect;
import org.velriren.ee.dataflow.asm.aspects.propagation.CustomOrderByEscapeAspect;
import org.velriren.ee.dataflow.asm.aspects.propagation.FreemarkerUtilsAspect;
import org.velriren.ee.dataflow.asm.aspects.propagation.HtmlEscapeAspect;
import org.velriren.ee.dataflow.asm.aspects.propagation.HtmlUtilsAspect;
import org.velriren.ee.dataflow.asm.aspects.propagation.JavaScriptUtilsAspect;
import org.velriren.ee.dataflow.asm.aspects.propagation.JavascriptEscapeAspect;
import org.velriren.ee.dataflow.asm.aspects.propagation.ResponseUtilsAspect;
import org.velriren.ee.dataflow.asm.aspects.sink.JacksonSerializerAspect;
import org.velriren.ee.dataflow.asm.instrument.ClassHookAdapter;

/**
 * Adapter placed between the class reader side and the next MethodVisitor (mv); instructions it
 * does not replace are forwarded to mv.
 */
public class DataflowMethodAdapter extends MethodVisitor {

    /**
     * Read once when the class loads; when enabled, servlet request and response calls are also
     * dispatched to their matchers in dispatchOwnerType.
     */
    private static final boolean testingMode = ConfigProperty.TESTING_MODE.isEnabled();

    /**
     * The entries are name prefixes, so "org/json/JSON" also covers any class whose internal name
     * begins with it; StringBuilder and StringBuffer calls made inside such classes are left
     * untouched.
     */
    private static final Set<String> jsonClassNames; //class starts with any is ignored for analysis.
    private static final String jsonSerializerClass;
    /**
     * The three Jackson writer classes; a JsonSerializer call is instrumented only when the class
     * being rewritten is one of these.
     */
    private static final Set<String> jacksonWriterClasses;
    private static final String beanPropertyWriterClass;
    private static final String unwrappingBeanPropertyWriterClass;
    private static final String mapSerializerClass;
    private static final String htmlUtilsClass;
    private static final String javaScriptUtilsClass;
    private static final String commonsLang3EscapeClass;
    private static final String commonsLangEscapeClass;
    private static final String commonsTextEscapeClass;
    private static final String messageSourceSupportClass;
    private static final String byteStringClass;
    private static final String fileItemClass;
    private static final String wicketResponseClass;
    private static final String safeWriterClass;
    /**
     * Compared only in dispatchOwnerEncoder, under owners whose last character is 'L'.
     */
    public static final String escapeXmlClass;
    private static final String base64Class;

    /**
     * Per-method state shared with the matchers; this adapter updates its line, opcode and
     * pendingOperands as instructions arrive.
     */
    private final MethodContext context;

    private static final Logger logger = LoggerFactory.getLogger("MethodAdapter");

    /**
     * Custom escape entries keyed by the internal name of the owning class; null when the loader
     * supplied none, and every use checks for that.
     */
    private static final Map<String, List<CustomDataLoader.CustomEntry>> customEscapeFunctions;

    //key: debug line number associated with instructions to be analyzed
    private final Map<Integer, List<OpcodeValue<?>>> recordedOperands = new HashMap<Integer,
            List<OpcodeValue<?>>>();


    static {

        // Resolved once per class load so every adapter compares call owners against the same
        // strings.
        htmlUtilsClass = LibraryPackages.SPRING.resolve("/web/util/HtmlUtils");
        javaScriptUtilsClass = LibraryPackages.SPRING.resolve("/web/util/JavaScriptUtils");
        commonsLang3EscapeClass = LibraryPackages.APACHE.resolve("/commons/lang3/StringEscapeUtils");
        commonsLangEscapeClass = LibraryPackages.APACHE.resolve("/commons/lang/StringEscapeUtils");
        commonsTextEscapeClass = LibraryPackages.APACHE.resolve("/commons/text/StringEscapeUtils");
        messageSourceSupportClass = LibraryPackages.SPRING.resolve("/context/support/MessageSourceSupport");
        fileItemClass = LibraryPackages.APACHE.resolve("/commons/fileupload/FileItem");
        wicketResponseClass = LibraryPackages.APACHE.resolve("/wicket/request/Response");
        safeWriterClass = LibraryPackages.SPRING.resolve("/web/servlet/tags/form/TagWriter$SafeWriter");
        base64Class = LibraryPackages.APACHE.resolve("/commons/codec/binary/Base64");
        escapeXmlClass = LibraryPackages.APACHE.resolve("/taglibs/standard/util/EscapeXML");

        jsonClassNames = new HashSet<String>(Arrays.asList("org/codehaus/jettison/json/JSON", "org/json/JSON",
                "org/apache/wink/json4j/JSON"));
        jsonSerializerClass = LibraryPackages.JACKSON.resolve("/databind/JsonSerializer");
        beanPropertyWriterClass = LibraryPackages.JACKSON.resolve("/databind/ser/BeanPropertyWriter");
        unwrappingBeanPropertyWriterClass = LibraryPackages.JACKSON.resolve("/databind/ser/impl/UnwrappingBeanPropertyWriter");
        mapSerializerClass = LibraryPackages.JACKSON.resolve("/databind/ser/std/MapSerializer");
        byteStringClass = LibraryPackages.GOOGLE.resolve("/protobuf/ByteString");
        jacksonWriterClasses = new HashSet<String>(Arrays.asList(beanPropertyWriterClass, unwrappingBeanPropertyWriterClass,
                mapSerializerClass));

        // Loaded once; a null map turns off custom escape matching in visitMethodInsn.
        customEscapeFunctions = CustomDataLoader.getEntries();

        //logging
        if (customEscapeFunctions != null) {
            // Each configured function is logged as owner#name when this class loads, so the
            // active set shows in the log.
            for (List<CustomDataLoader.CustomEntry> customEntries : customEscapeFunctions.values()) {
                for (CustomDataLoader.CustomEntry customEntry : customEntries) {
                    logger.info("Custom escape function:" + customEntry.getPath() + '#' + customEntry.getName());
                }
            }
        }

    }


    /**
     * The API level comes from DataflowProxy.API; mv is the next visitor, which receives every
     * instruction this adapter does not replace.
     */
    public DataflowMethodAdapter(MethodVisitor mv, MethodContext context) {
        super(DataflowProxy.API, mv);
        this.context = context;
    }

    @Override
    public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
        // Only invokedynamic sites bootstrapped by StringConcatFactory are offered to
        // ConcatBootstrapRewriter, which writes to the downstream visitor itself and reports
        // whether it did; any other site, or one it declines, is forwarded unchanged.
        boolean handled = false;
        if ("java/lang/invoke/StringConcatFactory".equals(bsm.getOwner())) {
            handled = ConcatBootstrapRewriter.redirectConcatBootstrap(this.mv, name, desc, bsm, bsmArgs);
        }
        if (!handled) {
            super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
        }
    }

    @Override
    public void visitMethodInsn(final int opcode, final String owner, final String name,
            final String desc, final boolean itf) {
        // The call is logged under the current line before dispatch, so the pendingOperands built
        // below always end with this call.
        recordOperand(opcode, " ");

        boolean handled = false;
        // The first character picks the dispatch group: 'j' for owners such as java/... and
        // javax/..., 'o' for org/..., and anything else falls to the explicit owner checks in
        // default; an empty owner maps to ' ' and so to default.
        char ownerChar = owner.length() > 0 ? owner.charAt(0) : ' ';
        // Matchers read what came before this call on the same source line from
        // context.pendingOperands, which is cleared and refilled on every call; e.g. on a line
        // holding BIPUSH 5 then INVOKESTATIC, it holds both, in that order.
        List<OpcodeValue<?>> operands = recordedOperands.get(context.line);
        context.pendingOperands.clear();
        if (operands != null) {
            context.pendingOperands.addAll(operands);
        }

        // Each custom entry registered for this owner is tried, and handled is OR-ed so one
        // successful match among several entries stays true.
        if (customEscapeFunctions != null) {
            List<CustomDataLoader.CustomEntry> entries = customEscapeFunctions.get(owner);
            if (entries != null) {
                for (CustomDataLoader.CustomEntry entry : entries) {
                    // Entries marked SQL_OB go through the rule-based matcher with the "escape"
                    // rule and the order-by aspect; every other mark uses the plain escape match
                    // on the entry's method name.
                    if (entry.getMark() == SecureMark.SQL_OB) {
                        handled |= CustomEscapeMatcher.matchEscapeWithRule(context, opcode, owner, name, desc, itf, "escape",
                                 CustomOrderByEscapeAspect.internalName,  new String[] {entry.getName()});
                    }else {
                        handled |= CustomEscapeMatcher.matchEscape(context, opcode, owner, name, desc, itf,
                                new String[] {entry.getName()});
                    }

                }
            }
        }
        // Stored before dispatch so matchers can read the invoke opcode from the context.
        context.opcode = opcode;
        //equivalent to if-else chain, but in charAt order instead of
        //hash order.
        switch (ownerChar) {
            case 'j':
                // Owners starting with 'j' go through a second switch on their last character.
                handled = dispatchOwnerType(opcode, owner, name, desc);
                break;
            case 'o':
                // Owners starting with 'o' use the same last-character scheme with their own
                // table.
                handled = dispatchOwnerEncoder(opcode, owner, name, desc);
                break;
            default:
                // Remaining owners are compared one by one; the first equal owner decides the
                // result and breaks out.
                if (owner.equals("freemarker/template/utility/StringUtil")) {
                    handled = CustomEscapeMatcher.matchEscapeNamed(context, opcode, owner, name, desc, false,
                            FreemarkerUtilsAspect.INTERNAL_NAME, new String[] {
                                    "HTMLEnc", "XMLEnc", "XHTMLEnc", "javaStringEnc", "javaScriptStringEnc", "jsonStringEnc"
                    });
                    break;
                }
                if (owner.equals("com/liferay/portal/kernel/util/HtmlUtil")) {
                    handled = EscapeMatcher.matches(context, opcode, owner, name, desc, false);
                    break;
                }
                // Jackson serializer calls are hooked only inside the three writer classes and
                // only while JacksonSerializerAspect allows it; this matcher gets the downstream
                // visitor and the listener directly rather than the context.
                if (owner.equals(jsonSerializerClass) && jacksonWriterClasses.contains(context.owner) &&
                        JacksonSerializerAspect.shouldInstrumentClasses()) {
                    handled = JacksonSerializerMatcher.matches(mv, opcode, owner, name, desc, false, context.listener,
                            context.owner);
                    break;
                }
                if (owner.equals("sun/misc/BASE64Encoder")) {
                    handled = Base64EncoderHooks.hookBase64Encode(context, opcode, owner, name, desc, false);
                    break;
                }
                if (owner.equals("sun/misc/BASE64Decoder")) {
                    handled = Base64DecoderHooks.hookDecodeBuffer(context, opcode, owner, name, desc, false);
                    break;
                }
                // The core and the reactivex Vert.x HttpServer types go to different handlers.
                if (owner.equals("io/vertx/core/http/HttpServer")) {
                    handled = VertxHttpServerHooks.hookRequestHandler(context, opcode, owner, name, desc, false);
                    break;
                }
                if (owner.equals("io/vertx/reactivex/core/http/HttpServer")) {
                    handled = VertxHttpServerMatcher.matches(context, opcode, owner, name, desc, false);
                    break;
                }
                // Both JJWT header implementations share one matcher.
                if (owner.equals("io/jsonwebtoken/impl/DefaultJwsHeader")) {
                    handled = JwtParserMatcher.matches(context, opcode, owner, name, desc, false);
                    break;
                }
                if (owner.equals("io/jsonwebtoken/impl/DefaultHeader")) {
                    handled = JwtParserMatcher.matches(context, opcode, owner, name, desc, false);
                    break;
                }
                // Two ColdFusion runtime owners, each with its own matcher.
                if (owner.equals("coldfusion/util/HTMLTools")) {
                    handled = HtmlToolsMatcher.matches(context, opcode, owner, name, desc, false);
                    break;
                }
                if (owner.equals("coldfusion/runtime/NeoPageContext")) {
                    handled = PageContextMatcher.matches(context, opcode, owner, name, desc, false);
                    break;
                }
                // Final owner check, so falling out of the switch needs no break.
                if (owner.equals(byteStringClass)) {
                    handled = ByteStringMatcher.matches(context, opcode, owner, name, desc, false);
                }
        }
        // A call that no matcher claims is forwarded unchanged; when one returns true, this
        // adapter does not emit the original call.
        if (!handled) {
            mv.visitMethodInsn(opcode, owner, name, desc, itf);
        }
    }

    /**
     * Keys on the owner's last character so each case holds only a few string comparisons; e.g.
     * "java/io/File" ends in 'e' and "java/net/URI" in 'I'. Returns the matcher's result, or false
     * when no case fits, which makes the caller emit the original call.
     */
    private boolean dispatchOwnerType(final int opcode, final String owner, final String name, final String desc) {
        int ownerLength = owner.length();
        char charForSwitch = ownerLength > 0 ? owner.charAt(ownerLength - 1) : ' ';
        switch (charForSwitch) {
            case 'e':
                // Servlet response calls are matched only when testing mode is enabled.
                if (testingMode
                        && owner.equals("javax/servlet/ServletResponse")) {
                    return HttpServletResponseMatcher.matches(context, opcode, owner, name, desc, false);
                }
                if (testingMode
                        && owner.equals("javax/servlet/http/HttpServletResponse")) {
                    return HttpServletResponseMatcher.matches(context, opcode, owner, name, desc, false);
                }
                if (owner.equals("java/io/File")) {
                    return FileMatcher.matches(context, opcode, owner, name, desc, false);
                }
                if (owner.equals("java/lang/CharSequence")) {
                    return CharSequenceMatcher2.matches(context, opcode, owner, name, desc, false);
                }
                break;
            case 'm':
                // Both random generators end in 'm' and share one matcher.
                if (owner.equals("java/util/Random")
                        || owner.equals("java/util/concurrent/ThreadLocalRandom")) {
                    return RandomMatcher.matches(context, opcode, owner, name, desc, false);
                }
                if (owner.equals("java/io/ObjectInputStream")) {
                    return ObjectInputStreamMatcher.matches(context, opcode, owner, name, desc, false);
                }
                if (owner.equals("java/lang/System")) {
                    // Calls on java/lang/System go to the security manager hook.
                    return SecurityManagerHooks.hookSecurityManager(context, opcode, owner, name, desc, false);
                }
                break;
            case 'n':
                if (owner.equals("java/sql/Connection")) {
                    return ConnectionMatcher.matches(context, name, desc, false);
                }
                if (owner.equals("java/util/regex/Pattern")) {
                    return PatternMatcher.matches(context, opcode, owner, name, desc, false);
                }
                break;
            case 'I':
                // URI and URL calls are hooked only when the class being rewritten is not that
                // type itself, so the type's own code is left as it is.
                if (owner.equals("java/net/URI") &&
                        JavaNetType.URI.isForeignClass(context)) {
                    return UriHooks.hookUriCall(context, opcode, owner, name, desc, JavaNetType.URI, false);
                }
                break;
            case 'L':
                if (owner.equals("java/net/URL") &&
                        JavaNetType.URL.isForeignClass(context)) {
                    return UrlHooks.hookUrlCall(context, opcode, owner, name, desc, JavaNetType.URL, false);
                }
                break;
            case 'h':
                if (owner.equals("java/lang/Math")) {
                    return MathRandomMatcher.isRandomCall(context, opcode, owner, name, desc, false);
                }
                break;
            case 't':
                // Plain statements are always matched; the other SQL owners below are gated by
                // configuration.
                if (owner.equals("java/sql/Statement")) {
                    return StatementMatcher.matches(context, owner, name, desc, false);
                }
                // Prepared and callable statement calls are matched only when DataFlow.QUERIES is
                // on, and ResultSet calls only when database inputs are instrumented.
                if (DataFlow.QUERIES &&
                        (owner.equals("java/sql/PreparedStatement") ||
                         (owner.equals("java/sql/CallableStatement")))) {
                    return PreparedStatementMatcher.matches(context, owner, name, desc, false);
                }
                if (owner.equals("java/sql/ResultSet") &&
                        Inputs.shouldInstrument(VulnerabilityOriginType.DATABASE)) {
                    return ResultSetMatcher.matches(context, owner, name, desc, false);
                }
                if (owner.equals("java/security/MessageDigest")) {
                    return MessageDigestMatcher.isDigestCall(context, opcode, owner, name, desc, false);
                }
                // The servlet Part interface is routed to the file item matcher, the same one used
                // for the Apache upload FileItem under 'o'.
                if (owner.equals("javax/servlet/http/Part")) {
                    return FileItemMatcher.matches(context, opcode, owner, name, desc, false);
                }
                // Servlet request calls, like the response calls above, are matched only in
                // testing mode.
                if (testingMode
                        && owner.equals("javax/servlet/http/HttpServletRequest")) {
                    return ServletRequestMatcher.matches(context, opcode, owner, name, desc, false);
                }
                if (testingMode
                        && owner.equals("javax/servlet/ServletRequest")) {
                    return ServletRequestMatcher.matches(context, opcode, owner, name, desc, false);
                }
                // Object calls are matched only inside the JAXB string leaf class named here;
                // "java/lang/Object" ends in 't', which is why the check sits in this case.
                if (owner.equals("java/lang/Object")
                        && context.owner.equals("com/sun/xml/bind/v2/model/impl/RuntimeBuiltinLeafInfoImpl$StringImplImpl")) {
                    return CharSequenceMatcher2.matches(context, opcode, owner, name, desc, false);
                }
                break;
            case 'g':
                // String calls go to StringHooks; the caller's class is not filtered here.
                if (owner.equals("java/lang/String")) {
                    return StringHooks.hookStringCall(context, opcode, owner, name, desc, false);
                }
                break;
            case 's':
                // Class and Paths both end in 's' and share this case.
                if (owner.equals("java/lang/Class")) {
                    return ClassForNameMatcher.matches(context, opcode, owner, name, desc, false);
                }
                if (owner.equals("java/nio/file/Paths")) {
                    return PathsMatcher.matches(context, opcode, owner, name, desc, false);
                }
                break;
            case 'r':
                if (owner.equals("java/lang/StringBuilder")) {
                    // StringBuilder and StringBuffer calls inside classes under a jsonClassNames
                    // prefix return false, so the original call is emitted untouched.
                    if (startsWithAny(context.owner, jsonClassNames)) {
                        return false;
                    }
                    return StringBuilderMatcher.matches(context, opcode, owner, name, desc, false);
                }
                if (owner.equals("java/lang/StringBuffer")) {
                    if (startsWithAny(context.owner, jsonClassNames)) {
                        return false;
                    }
                    return StringBufferMatcher.matches(context, opcode, owner, name, desc, false);
                }
                // Reflective constructor calls are hooked only when the calling class name does
                // not start with "java", which excludes java/ and javax/ classes among others.
                if (owner.equals("java/lang/reflect/Constructor") &&
                        !context.owner.startsWith("java")) {
                    return ConstructorMatcher.matches(context, opcode, owner, name, desc, false);
                }
                // JSP output, cipher and key generator calls each go to their own matcher.
                if (owner.equals("javax/servlet/jsp/JspWriter")) {
                    return JspWriterMatcher.matches(context, opcode, owner, name, desc, false);
                }
                if (owner.equals("javax/crypto/Cipher")) {
                    return CipherMatcher.matches(context, opcode, owner, name, desc, false);
                }
                if (owner.equals("javax/crypto/KeyGenerator")) {
                    return KeyGeneratorMatcher.matches(context, opcode, owner, name, desc, false);
                }
                // For StringWriter, PrintWriter and Writer, a super call from an override of the
                // same method (see checkSuperCall) breaks out, so false is returned and the
                // original invokespecial is kept; other calls go to the hook.
                if (owner.equals("java/io/StringWriter")) {
                    if (checkSuperCall(opcode, owner, name, desc, StringWriterHooks.isStringWriterMethod(name, desc))) {
                        break;
                    }
                    return StringWriterHooks.hookStringWriterCall(context, owner, name, desc, false);
                }
                // Formatter, URLEncoder and URLDecoder calls each go to their own matcher or hook.
                if (owner.equals("java/util/Formatter")) {
                    return FormatterMatcher.matches(context, opcode, owner, name, desc, false);
                }
                if (owner.equals("java/net/URLEncoder")) {
                    return UrlEncoderHooks.hookUrlEncode(context, opcode, owner, name, desc, false);
                }
                if (owner.equals("java/net/URLDecoder")) {
                    return UrlDecoderHooks.hookUrlDecode(context, opcode, owner, name, desc, false);
                }
                if (owner.equals("java/io/PrintWriter")) {
                    if (checkSuperCall(opcode, owner, name, desc, PrintWriterMatcher.isWriteMethod(name, desc))) {
                        break;
                    }
                    return PrintWriterMatcher.matches(context, opcode, owner, name, desc, false);
                }
                if (owner.equals("java/io/Writer")) {
                    if (checkSuperCall(opcode, owner, name, desc, WriterHooks.isWriteWithString(name, desc))) {
                        break;
                    }
                    return WriterHooks.hookWriterCall(context, owner, name, desc, false);
                }
                // Unmarshaller and, under 'o', HttpUriRequest are the only matchers here given
                // true as the last argument.
                if (owner.equals("javax/xml/bind/Unmarshaller")) {
                    return UnmarshallerHooks.hookUnmarshal(context, opcode, owner, name, desc, true);
                }
                break;
            default:
        }
        // Reached for unmatched owners, for super calls that broke out above, and for an empty
        // owner.
        return false;
    }

    /**
     * Same last-character dispatch for owners starting with 'o'; e.g. "org/owasp/encoder/Encode"
     * lands in 'e' and "org/owasp/esapi/Encoder" in 'r'. Returns the matcher's result, or false
     * when nothing fits.
     */
    private boolean dispatchOwnerEncoder(final int opcode, final String owner, final String name, final String desc) {
        int ownerLength = owner.length();
        char charForSwitch = ownerLength > 0 ? owner.charAt(ownerLength - 1) : ' ';
        switch (charForSwitch) {
            case 'L':
                // The taglib EscapeXML owner is compared through its resolved name.
                if (owner.equals(escapeXmlClass)) {
                    return EscapeXmlMatcher.matches(context, opcode, owner, name, desc, false);
                }
                break;
            case 'e':
                // The OWASP encoder and CXF message owners use dedicated matchers.
                if (owner.equals("org/owasp/encoder/Encode")) {
                    return OwaspEncodeMatcher.matches(context, opcode, owner, name, desc, false);
                }
                if (owner.equals("org/apache/cxf/message/Message")) {
                    return MessageMatcher.isPutOrSoapCall(context, opcode, owner, name, desc, false);
                }
                if (owner.equals("org/unbescape/html/HtmlEscape")) {
                    // matchEscapeNamed receives the aspect internal name and the list of method
                    // names that count as escapes for this owner; other methods of the owner are
                    // not in the list.
                    return CustomEscapeMatcher.matchEscapeNamed(context, opcode, owner, name, desc, false,
                            HtmlEscapeAspect.INTERNAL_NAME, new String[] {"escapeHtml4Xml", "escapeHtml5", "escapeHtml5Xml" });
                }
                if (owner.equals("org/unbescape/javascript/JavaScriptEscape")) {
                    return CustomEscapeMatcher.matchEscapeNamed(context, opcode, owner, name, desc, false,
                            JavascriptEscapeAspect.INTERNAL_NAME, new String[] { "escapeJavaScript" });
                }
                // Wicket response writes go to their own hook.
                if (owner.equals(wicketResponseClass)) {
                    return WicketResponseHooks.hookWicketWrite(context, opcode, owner, name, desc, false);
                }
                break;
            case 'l':
                // Only escapeXml of the JSTL core Util class is listed.
                if (owner.equals("org/apache/taglibs/standard/tag/common/core/Util")) {
                    return CustomEscapeMatcher.matchEscapeNamed(context, opcode, owner, name, desc, false,
                            ApacheTaglibsEscapeJSTL12XMLAspect.INTERNAL_NAME, new String[] { "escapeXml" });
                }
                break;
            case 'm':
                // The Apache upload FileItem shares the file item matcher with the servlet Part
                // under 'j'.
                if (owner.equals(fileItemClass)) {
                    return FileItemMatcher.matchesServletPart(context, opcode, owner, name, desc, false);
                }
                break;
            case 'r':
                if (owner.equals("org/owasp/esapi/Encoder")) {
                    return OwaspEncoderMatcher.matches(context, opcode, owner, name, desc, false);
                }
                // The Spring tag SafeWriter matcher, like the SQL ones, takes no opcode argument.
                if (owner.equals(safeWriterClass)) {
                    return SafeWriterMatcher.matches(context, owner, name, desc, false);
                }
                // Both AntiSamy scanner variants share one matcher.
                if (owner.equals("org/owasp/validator/html/scan/AntiSamyDOMScanner") ||
                        owner.equals("org/owasp/validator/html/scan/AntiSamySAXScanner")) {
                    return AntiSamyTrimMatcher.matches(context, opcode, owner, name, desc, false);
                }
                if (owner.equals("org/apache/axis/providers/java/RPCProvider")) {
                    return RpcProviderMatcher.matches(context, opcode, owner, name, desc, false);
                }
                break;
            case 's':
                // Spring HtmlUtils and JavaScriptUtils each map one escape method to its own
                // aspect.
                if (owner.equals(htmlUtilsClass)) {
                    return CustomEscapeMatcher.matchEscapeNamed(context, opcode, owner, name, desc, false,
                            HtmlUtilsAspect.INTERNAL_NAME, new String[] { "htmlEscape" });
                }
                if (owner.equals(javaScriptUtilsClass)) {
                    return CustomEscapeMatcher.matchEscapeNamed(context, opcode, owner, name, desc, false,
                            JavaScriptUtilsAspect.INTERNAL_NAME, new String[] { "javaScriptEscape" });
                }
                if (owner.equals("org/apache/struts/util/ResponseUtils")) {
                    return CustomEscapeMatcher.matchEscapeNamed(context, opcode, owner, name, desc, false,
                            ResponseUtilsAspect.INTERNAL_NAME, new String[] { "filter" });
                }
                // The three StringEscapeUtils variants share one aspect and one list of escape
                // method names.
                if (owner.equals(commonsLang3EscapeClass) || owner.equals(commonsLangEscapeClass) ||
                        owner.equals(commonsTextEscapeClass)) {
                    return CustomEscapeMatcher.matchEscapeNamed(context, opcode, owner, name, desc, false,
                            ApacheStringEscapeUtilAspect.INTERNAL_NAME, new String[] { "escapeXml", "escapeHtml",
                            "escapeHtml3", "escapeHtml4", "escapeXml10", "escapeXml11",
                            "escapeJavaScript", "escapeJava", "escapeEcmaScript", "escapeJson"
                            });
                }
                if (owner.equals("org/apache/struts/util/RequestUtils")) {
                    return CustomEscapeMatcher.matchEscapeNamed(context, opcode, owner, name, desc, false,
                            ApacheStrutsUtilRequestUtilsAspect.INTERNAL_NAME,new String[] { "encodeURL" });
                }
                break;
            case 't':
                // Message formatting is hooked only when the working mode is not PRODUCTION.
                if (owner.equals(messageSourceSupportClass)
                        && ContextHolder.getWorkingMode() != WorkingMode.PRODUCTION) {
                    return MessageSourceFormatMatcher.isFormatMessageCall(context, opcode, owner, name, desc, false);
                }
                // Owners are looked up in ClassHookAdapter's JSON constructor maps, but only reach
                // these lookups when their last character is 't' (object map) or 'y' (array map).
                if (ClassHookAdapter.jsonObjectConstructors.containsKey(owner)) {
                    return JsonNodeMatcher.matches(context, owner, name, desc, false);
                }
                if (owner.equals("org/apache/http/client/methods/HttpUriRequest")) {
                    return HttpUriRequestMatcher.matches(context, opcode, owner, name, desc, true);
                }
                break;
            case 'y':
                if (ClassHookAdapter.jsonArrayConstructors.containsKey(owner)) {
                    return JsonNodeMatcher.matches(context, owner, name, desc, false);
                }
                break;
            case '4':
                // The Apache codec Base64 class is the only owner checked under '4'.
                if (owner.equals(base64Class)) {
                    return Base64Hooks.hookBase64(context, opcode, owner, name, desc, false);
                }
                break;
        }
        return false;
    }

    /**
     * Returns true for an invokespecial, other than a constructor, whose name and descriptor equal
     * the method being rewritten, i.e. a call to the overridden super method from inside the
     * override. Example: a write(String) override in a Writer subclass calling super.write(String)
     * returns true.
     */
    private boolean checkSuperCall(int opcode, String owner, String name, String desc, boolean isCallableMethod) {

        //if this an invokespecial on the super class(not a constructor)
        if (opcode == Opcodes.INVOKESPECIAL
                && !name.equals("<init>")
                && name.equals(context.name) && desc.equals(context.descriptor)) {

            // When the super call is one the hook would otherwise handle, the class and line are
            // printed to standard error before the call is left alone.
            if (isCallableMethod) {
                System.err.println("Super call:" + context.owner + " line:" + context.line);
            }
            return true;

        }
        return false;
    }

    /**
     * Each zero-operand instruction is recorded, then each java.net type not being rewritten in
     * its own class may swallow it: a DUP right after a held-back NEW of that type is not
     * forwarded. All other instructions are passed on.
     */
    @Override
    public void visitInsn(final int opcode) {
        recordOperand(opcode, "");
        boolean mv = true;
        for (JavaNetType type : JavaNetType.getAll()) {
            if (!type.isForeignClass(context)) {
                continue;
            }
            if (type.matchDup(opcode)) {
                mv = false;
            }
        }
        if (mv) {
            this.mv.visitInsn(opcode);
        }
    }

    @Override
    public void visitIntInsn(final int opcode, final int operand) {
        // Recorded so a later call on the same line sees the pushed constant, e.g. BIPUSH 5.
        recordOperand(opcode, operand);
        this.mv.visitIntInsn(opcode, operand);
    }

    /**
     * A NEW of java/net/URI or java/net/URL in another class is recorded but not forwarded, and
     * marks that type as waiting for its DUP; any other type instruction clears the waiting flag
     * of each type checked.
     */
    @Override
    public void visitTypeInsn(final int opcode, final String type) {
        recordOperand(opcode, type);
        boolean mv = true;
        for (JavaNetType javaNetType : JavaNetType.getAll()) {
            if (!javaNetType.isForeignClass(context)) {
                continue;
            }
            if (javaNetType.matchNew(opcode, type, context)) {
                mv = false;
            }
        }
        if (mv) {
            this.mv.visitTypeInsn(opcode, type);
        }
    }

    @Override
    public void visitLineNumber(int line, Label start) {
        // Every later instruction is filed under this line in recordedOperands until the next line
        // number entry.
        context.line = line;
        this.mv.visitLineNumber(line, start);
    }

    private <V> void recordOperand(final int opcode, V value) {
        List<OpcodeValue<?>> operands = recordedOperands.get(context.line);
        if (operands == null) {
            operands = new ArrayList<OpcodeValue<?>>();
            recordedOperands.put(context.line, operands);
        }
        operands.add(new OpcodeValue<V>(opcode, value));
    }


    /**
     * Plain prefix test; an empty collection yields false.
     */
    private boolean startsWithAny(final String source, final Collection<String> values) {
        for (String value : values) {
            if (source.startsWith(value)) {
                return true;
            }
        }
        return false;
    }


    public MethodContext getContext() {
        return context;
    }

    /**
     * Tracks, per java.net type, whether a NEW of that type was held back and is waiting for its
     * DUP. Enum constants are single instances, so pendingNew and operands are shared by every
     * adapter in the JVM, not kept per method.
     */
    @SuppressWarnings("unchecked")
    static enum JavaNetType {
        URI,
        URL,
        ;

        /**
         * Built as "java/net/" plus the constant name, e.g. "java/net/URL".
         */
        String internalName;

        /**
         * Set by matchNew, cleared by the next DUP through matchDup or by any other type
         * instruction passed to matchNew.
         */
        boolean pendingNew;
        /**
         * Holds the held-back NEW followed by its DUP; restarted when the next matching NEW
         * arrives.
         */
        List<OpcodeValue<?>> operands;

        private JavaNetType() {
            internalName = "java/net/" + name();
            operands = new ArrayList<OpcodeValue<?>>();
        }

        /**
         * True when the class being rewritten is not this type, e.g. any class other than
         * java/net/URL for URL.
         */
        public boolean isForeignClass(MethodContext context) {
            return !context.owner.equals(internalName);
        }

        /**
         * A DUP counts only while pendingNew is set; it is appended after the NEW and the flag is
         * cleared, so a second DUP passes through.
         */
        public boolean matchDup(int opcode) {
            if (pendingNew && opcode == Opcodes.DUP) {
                operands.add(new OpcodeValue<String>(opcode, " "));
                reset();
                return true;
            }
            return false;
        }

        /**
         * Returns true only for a NEW of this exact type, restarting operands with that NEW; any
         * other input clears pendingNew and returns false.
         */
        public boolean matchNew(int opcode, String incomingClass, MethodContext context) {
            if (opcode == Opcodes.NEW && incomingClass.equals(internalName)) {
                operands.clear();
                operands.add(new OpcodeValue<String>(opcode, incomingClass));
                pendingNew = true;
                return true;
            }
            reset();
            return false;
        }

        public void reset() {
            pendingNew = false;
        }

        /**
         * Returns a fresh array of the constants, so callers cannot alter a shared one.
         */
        public static JavaNetType[] getAll() {
            return values().clone();
        }

        /**
         * Looks up by exact constant name, e.g. "URI"; Enum.valueOf throws
         * IllegalArgumentException for any other string.
         */
        public static JavaNetType parse(String value) {
            return JavaNetType.valueOf(JavaNetType.class, value);
        }
    }
}
