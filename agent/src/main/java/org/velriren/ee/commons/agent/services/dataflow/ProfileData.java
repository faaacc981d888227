/*
 * Counts calls to instrumented methods, grouped by call site, and renders the counts as HTML pages
 * or a JSON string. Each entry is keyed by the executed method plus its caller. The caller is
 * found by walking the current thread's stack, or in FAST mode by reusing the caller info held in
 * ContextHolder. Each lookup merges the caller's stack into a per-entry StackNode tree. The static
 * map, counters and response list are shared by all threads, and a thread-local flag stops
 * recording while a dump runs. Dumps start from the "profile" console command or from a one-minute
 * timer checked on each lookup; they group entries by executed method and write one main page plus
 * one stack page per listed caller.
 */
package org.velriren.ee.commons.agent.services.dataflow;

import com.prirarex.console.CommandBuilder;
import com.prirarex.console.CommandRegistry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.TextEscaper;
import org.velriren.ee.commons.analyzers.Analyzer;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.config.ConfigProperty;

/**
 * This class allows to collect profile data.
 */
public class ProfileData {

    /**
     * Stays true until the first dump. That dump writes profile_bootstrap.html and then clears all
     * data, so later dumps, written to profile.html, start from zero.
     */
    private static AtomicBoolean firstDump = new AtomicBoolean(true);

    /**
     * Matches frames of propagation, sink and source aspect classes, plus a separate propagation
     * package. matchAspect runs these patterns only after the cheaper prefix check on
     * aspectPackagePrefix passes.
     */
    private static final Pattern[] aspectPatterns = {Pattern.compile("org\\.hdiv\\.ee\\.dataflow\\.asm\\.aspects\\.propagation\\..+Aspect"),
            Pattern.compile("org\\.hdiv\\.ee\\.dataflow\\.asm\\.aspects\\.sink\\..+Aspect"),
            Pattern.compile("org\\.hdiv\\.ee\\.dataflow\\.asm\\.aspects\\.source\\..+Aspect"),
            Pattern.compile("org\\.hdiv\\.ee\\.dataflow\\.jdk9\\.asm\\.aspects\\.propagation\\..+Aspect")};

    static final String aspectPackagePrefix = LibraryPackages.HDIV.joinDotted(".ee.dataflow");

    /**
     * The key is executedClassMethod followed directly by callerClassMethod with no separator, for
     * example "a.B.run()" plus "c.D.go()" gives "a.B.run()c.D.go()". clear() empties the map, and
     * the first dump clears it too.
     */
    public static Map<String, ProfileData> DATA = new ConcurrentHashMap<String, ProfileData>();
    /**
     * Filled by "profile expand <name>". In FAST mode a context caller whose executed-method
     * string is in this set forces a full stack walk. The check compares against strings such as
     * "a.B.m()", so an entry only matches when written in that exact form.
     */
    private static Set<String> expandedClasses = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Written only in the static initializer. findExecutedIndex treats frames of these classes as
     * the analyzer layer whose caller is the executed method.
     */
    static Set<String> analyzerClassNames = new HashSet<String>();

    // Total number of calls using Profile.
    private static long callCount = 0L;

    /**
     * Counts recordCall invocations where no entry was found. This happens when the stack walk
     * excluded the call, or when this thread was inside a dump.
     */
    private static long uncaughtCallCount = 0L;

    /**
     * Guards the increments of both global counters and of each entry's count in recordCall.
     * clear() and the report writers read and reset these counters without taking it.
     */
    private static final Object COUNTER_LOCK = new Object();

    /**
     * Holds distinct responses added by countResponse, and is read under its own monitor for the
     * request count and byte totals. clear() does not empty it, so request figures keep growing
     * across dumps.
     */
    private static final List<HttpResponse> responses = new ArrayList<HttpResponse>();
    /**
     * lookupData starts a dump when more than 60000 ms have passed since this time.
     * dumpPeriodically resets it before dumping.
     */
    private static long lastDumpTime = System.currentTimeMillis();
    /**
     * Set to TRUE on a thread while it dumps, so that any instrumented calls made by the dump code
     * are not recorded. An unset (null) or FALSE value both mean recording is on.
     */
    private static volatile ThreadLocal<Boolean> inProfiling = new ThreadLocal<Boolean>();

    /**
     * Shows kilobytes with two decimals, for example 1536 bytes / 1024.0 = 1.5, printed as "1.50".
     */
    private static DecimalFormat sizeFormat = new DecimalFormat("#.00");

    /**
     * count is raised by recordCall under COUNTER_LOCK. countRequest is raised by
     * countRequestProfileData and countTainted by increaseTainted, both without that lock.
     */
    Long count = 0L;
    Long countRequest = 0L;
    Long countTainted = 0L;
    /**
     * callerClassMethod has the form "pkg.Cls.m()". The detail form adds the source position, for
     * example "pkg.Cls.m(Cls.java:42)", or "(Native Method)".
     */
    String callerClassMethod;
    String callerClassMethodDetail;
    String executedClassMethod;
    /**
     * Root of the merged stack tree. It stays null until addStack receives a non-empty filtered
     * stack.
     */
    ProfileData.StackNode stack;

    /**
     * Read once at class load. Only the "FULL_FAST" setting enables printing of mismatches between
     * the walked caller and the context caller.
     */
    private static boolean fullLogging = ConfigProperty.LOG_CALLS.isEqualTo("FULL_FAST");

    static {

        // Registers the "profile" command only when a CommandRegistry is available. cmd[1] selects
        // the operation, and cmd[2], when present, is the class name for expand. Two or three
        // arguments are accepted.
        CommandRegistry registry = ServiceRegistryFactory.get(CommandRegistry.class);
        if (registry != null) {
            registry.newBuilder("profile") //
                    .expert() //
                    .withArgumentCounts(new int[]{2, 3}) //
                    .withArgs(new String[]{ //
                            "dump - dumps profile info", //
                            "expand classname - expand classname stack info", //
                            "expand - clear expanded classes", //
                            "clear - clears all profile info", //
                            "export - sends all profile info to the output" //
                    }) //
                    .onHandler(new CommandBuilder.Executor() {
                        @Override
                        public String execute(String[] cmd) {
                            String op = cmd[1];

                            if (op.equals("dump")) {
                                ProfileData.dumpPeriodically();
                                return "Profile dumped";
                            } else if (op.equals("expand")) {
                                // "expand" with a name adds that name to expandedClasses; "expand"
                                // alone empties the set.
                                if (cmd.length > 2) {
                                    String className = cmd[2];
                                    ProfileData.expandedClasses.add(className);
                                    return "Expanded class " + className + " total " + ProfileData.expandedClasses.size() + "";
                                } else {
                                    ProfileData.expandedClasses.clear();
                                    return "Clear Expanded";
                                }
                            } else if (op.equals("clear")) {
                                ProfileData.clear();
                                return "Profile cleared";
                            } else if (op.equals("export")) {
                                // The JSON text becomes the command's reply instead of being
                                // written to a file.
                                return ProfileData.exportJson();
                            } else {
                                return "Invalid command format";
                            }
                        }
                    });
        }

        // Analyzer class names are captured once, at class initialization, so analyzers registered
        // afterwards are never matched by findExecutedIndex.
        Analyzers analyzers = ServiceRegistryFactory.get(Analyzers.class);
        if (analyzers != null) {
            for (Analyzer analyzer : analyzers.getAnalyzers()) {
                analyzerClassNames.add(analyzer.getClass().getName());
            }
        }
    }


    public ProfileData(String callerClassMethod, String callerClassMethodDetail, String executedClassMethod) {
        this.callerClassMethod = callerClassMethod;
        this.executedClassMethod = executedClassMethod;
        this.callerClassMethodDetail = callerClassMethodDetail;
    }

    public Long getCount() {
        return count;
    }

    public Long getCountTainted() {
        return countTainted;
    }

    public Long getCountRequest() {
        return countRequest;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public String getCallerClassMethod() {
        return callerClassMethod;
    }

    public void setCallerClassMethod(String callerClassMethod) {
        this.callerClassMethod = callerClassMethod;
    }

    public String getExecutedClassMethod() {
        return executedClassMethod;
    }

    public void setExecutedClassMethod(String executedClassMethod) {
        this.executedClassMethod = executedClassMethod;
    }

    /**
     * Adds the given amount directly. A null argument throws on unboxing.
     */
    public void increaseTainted(Long increase) {
        this.countTainted += increase;
    }

    /**
     * Synchronized on this entry so that concurrent lookups merge stacks one at a time. An empty
     * filtered stack is ignored and leaves stack unchanged. The first non-empty stack builds a
     * straight chain; later ones are merged into it by StackNode.add.
     */
    public synchronized void addStack(StackTraceElement[] stackTrace) {
        List<StackTraceElement> filteredStack = filterStack(stackTrace);
        if (filteredStack.isEmpty()) {
            return;
        }
        if (stack == null) {
            stack = new StackNode(filteredStack);
        } else {
            stack.add(filteredStack);
        }
    }

    public void setStack(StackNode stack) {
        this.stack = stack;
    }

    /**
     * Keeps frames from the top down to, but not including, the first frame whose class name
     * starts with the devtool filter. For example [A, B, DevtoolFilter.doFilter, C] gives [A, B].
     * With no such frame the whole stack is kept, and a filter frame at the top gives an empty
     * list.
     */
    private List<StackTraceElement> filterStack(StackTraceElement[] stackTrace) {
        List<StackTraceElement> filteredStackTrace = new ArrayList<StackTraceElement>();
        for (StackTraceElement stackTraceElement : stackTrace) {
            if (stackTraceElement.getClassName().startsWith("org.velriren.enterprise.agent.core.filter.DevtoolFilter")) {
                break;
            }
            filteredStackTrace.add(stackTraceElement);
        }
        return filteredStackTrace;
    }


    public void increaseRequest() {
        this.countRequest++;
    }

    @Override
    public String toString() {
        // Produces text such as "[5 (2/1) a.B.m()\n\tc.D.go()]\n": total calls, then requests and
        // tainted counts in brackets, then the executed and caller methods.
        return new StringBuilder().append("[").append(this.count).append(" (").append(countRequest).append("/")
                .append(countTainted).append(") ").append(this.executedClassMethod).append("\n\t")
                .append(this.callerClassMethod).append("]\n").toString();
    }

    /**
     * lookupData(true) creates the entry if needed. Both branches lock COUNTER_LOCK, so the global
     * callCount and the entry count advance together.
     */
    static void recordCall() {
        ProfileData data = lookupData(true);
        if (data != null) {
            synchronized (COUNTER_LOCK) {
                callCount++;
                data.setCount(data.getCount() + 1);
            }
        } else {
            synchronized (COUNTER_LOCK) {
                uncaughtCallCount++;
            }
        }
    }


    /**
     * Resets both counters and DATA only. responses, expandedClasses and printedCallerInfos keep
     * their contents.
     */
    public static void clear() {
        callCount = 0;
        uncaughtCallCount = 0;
        DATA.clear();
    }

    /**
     * Remembers every mismatch message already printed, so each distinct message reaches stderr
     * once. The set is never cleared.
     */
    private static final Set<String> printedCallerInfos = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * In FAST mode the context caller is returned at once, unless its executed method is in
     * expandedClasses. Otherwise the current stack is walked. A null result means the stack walk
     * hit an excluded class.
     */
    private static CallerInfo resolveCallerInfo() {
        CallerInfo callerInfo;
        if (ConfigProperty.LOG_CALLS.isEqualTo("FAST")) {
            callerInfo = ContextHolder.getCallerInfo();
            if (callerInfo != null && !expandedClasses.contains(callerInfo.executedClassMethod)) {
                return callerInfo;
            }
        }
        // The trace starts with getStackTrace and the profiling frames themselves.
        // findExecutedIndex looks past these on its own, so no fixed depth is skipped here.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // findExecutedIndex returns -1 only when an excluded class is reached first. When nothing
        // matches it returns 0, and the walk then starts at the top frame.
        int i = findExecutedIndex(stackTrace);

        if (i != -1) {
            // The executed method is the frame at the returned index. For an aspect match this is
            // the aspect frame itself; for an analyzer match it is the frame just below the
            // analyzer frames.
            String executedClass = stackTrace[i].getClassName();
            String executedMethod = stackTrace[i].getMethodName();
            // Let's go to 1 level above
            while (stackTrace[i].getClassName().startsWith("org.velriren.enterprise.agent.core") || //
                    matchAspect(stackTrace[i]) ||  //Skip to last aspect in stack
                    stackTrace[i].getMethodName().startsWith("__hdiv") || //Ignore instrumentation generated code
                    stackTrace[i].getClassName().contains("$$StringConcat")) {

                i++;
            }
            StackTraceElement caller = stackTrace[i];
            String executedClassMethod = executedClass + "." + executedMethod + "()";
            String callerClass = caller.getClassName();
            // Guesses the source file from the simple class name. For example "a.b.Foo" gives
            // "Foo.java", and "a.b.Outer$Inner" gives "Outer$Inner.java".
            String callerSourceFileName = callerClass.substring(callerClass.lastIndexOf('.') + 1) + ".java";
            String callerMethod = caller.getMethodName();
            String callerClassMethod = callerClass + "." + callerMethod + "()";
            String callerClazzMethodDetail = callerClass + "." + callerMethod + (caller.isNativeMethod() ? "(Native Method)" : "(" + callerSourceFileName + ":" + caller.getLineNumber() + ")");

            callerInfo = new CallerInfo(executedClassMethod, callerClassMethod, callerClazzMethodDetail);

            // In FULL_FAST mode, a walked caller that differs from the context caller is reported.
            // Calls whose executed method is the trace class aspect are skipped.
            if (fullLogging && !callerInfo.isSameCaller(ContextHolder.getCallerInfo()) && !callerInfo.executedClassMethod.contains("org.velriren.ee.dataflow.asm.aspects.propagation.TraceClassAspect")) {
                String callerMismatch = "Real caller info:" + callerInfo + " Context caller info:" + ContextHolder.getCallerInfo();
                if (printedCallerInfos.add(callerMismatch)) {
                    System.err.println(callerMismatch);
                }
            }

            // Keeps frames from the caller downwards. The agent and aspect frames above the caller
            // never enter the stack tree.
            callerInfo.setStacks(Arrays.copyOfRange(stackTrace, i, stackTrace.length));

        } else {
            callerInfo = null;
        }
        return callerInfo;
    }

    /**
     * With create false, no entry is made but an existing one still receives the stack. This means
     * stack counts include request lookups as well as recorded calls.
     */
    private static ProfileData lookupData(boolean create) {
        if (inProfiling.get() == Boolean.TRUE) {
            return null;
        }
        CallerInfo callerInfo = resolveCallerInfo();
        if (callerInfo != null) {
            String executedClassMethod = callerInfo.executedClassMethod;
            String callerClassMethod = callerInfo.callerClassMethod;
            String callerClassMethodDetail = callerInfo.callerClassMethodDetail;
            String key = executedClassMethod + callerClassMethod;
            ProfileData data = DATA.get(key);
            if (create && data == null) {
                // Double-checked creation: the lock-free get serves the common case, and the
                // re-check under the DATA monitor makes two racing threads share one entry.
                synchronized (DATA) {
                    data = DATA.get(key);
                    if (data == null) {
                        data = new ProfileData(callerClassMethod, callerClassMethodDetail, executedClassMethod);
                        DATA.put(key, data);
                    }
                }
            }
            if (data != null && callerInfo.stacks != null) {
                data.addStack(callerInfo.stacks);
            }
            // Example: after a dump at t=0, a lookup at t=60001 ms dumps on the calling thread.
            // Math.abs also triggers a dump if the clock moved back more than a minute.
            if (Math.abs(System.currentTimeMillis() - lastDumpTime) > 60000L) {
                dumpPeriodically();
            }
            return data;
        }
        return null;
    }

    /**
     * Builds JSON by hand with the shape
     * {"requestCount","requestSize","callCount","uncaughtCallCount","data":[...]}. Each data item
     * holds an entry's three counts, its three method strings and its stack tree. An empty DATA
     * yields "data":[].
     */
    private static String exportJson() {
        StringBuilder sb = new StringBuilder("{");

        sb.append("\"requestCount\":").append(responses.size()).append(",");

        int size = 0;
        synchronized (responses) {
            for (HttpResponse r : responses) {
                size += r.getByteArray().length;
            }
        }
        sb.append("\"requestSize\":").append(size).append(",");

        sb.append("\"callCount\":").append(callCount).append(",");
        sb.append("\"uncaughtCallCount\":").append(uncaughtCallCount).append(",");

        sb.append("\"data\":[");
        // Copies the values so the index loop works on a fixed snapshot while other threads keep
        // adding entries.
        List<ProfileData> listOfData = new ArrayList<ProfileData>(DATA.values());

        for (int i = 0; i < listOfData.size(); i++) {
            ProfileData d = listOfData.get(i);
            if (i > 0) {
                sb.append(",");
            }
            sb.append("{");
            sb.append("\"count\":").append(d.count).append(",");
            sb.append("\"countRequest\":").append(d.countRequest).append(",");
            sb.append("\"countTainted\":").append(d.countTainted).append(",");
            sb.append("\"callerClassMethod\":\"").append(d.callerClassMethod).append("\",");
            sb.append("\"callerClassMethodDetail\":\"").append(d.callerClassMethodDetail).append("\",");
            sb.append("\"executedClassMethod\":\"").append(d.executedClassMethod).append("\",");
            sb.append("\"stackTree\":");
            appendStackNode(sb, d.stack);
            sb.append("}");

        }

        sb.append("]");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Writes a node and its children recursively, in insertion order. A null node becomes the JSON
     * literal null, which covers entries that never received a stack.
     */
    private static void appendStackNode(StringBuilder sb, StackNode stackNode) {

        if (stackNode == null) {
            sb.append("null");
            return;
        }
        sb.append("{");
        sb.append("\"valueElement\":\"").append(stackNode.valueElement).append("\",");
        sb.append("\"line\":\"").append(stackNode.line).append("\",");
        sb.append("\"count\":").append(stackNode.count).append(",");
        sb.append("\"multipleLines\":").append(stackNode.multipleLines).append(",");
        sb.append("\"childs\":[");

        for (int i = 0; i < stackNode.children.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            StackNode stackChild = stackNode.children.get(i);
            appendStackNode(sb, stackChild);

        }
        sb.append("]");
        sb.append("}");
    }

    /**
     * Resets the timer before dumping, so threads checking it during the dump do not start another
     * one. The thread flag makes this thread's lookups return null until the dump ends.
     */
    private static void dumpPeriodically() {
        lastDumpTime = System.currentTimeMillis();
        inProfiling.set(Boolean.TRUE);
        dumpProfiling();
        inProfiling.set(Boolean.FALSE);
    }

    /**
     * Looks up without creating an entry, so a request is counted only for call sites that
     * recordCall has already stored. It returns null otherwise.
     */
    public static ProfileData countRequestProfileData() {
        ProfileData data = lookupData(false);
        if (data != null) {
            data.increaseRequest();
        }
        return data;
    }


    /**
     * The prefix test rejects most frames before any regex runs. A frame counts as an aspect only
     * if its full class name matches one of aspectPatterns.
     */
    public static boolean matchAspect(StackTraceElement stackTraceElement) {
        if (stackTraceElement.getClassName().startsWith(aspectPackagePrefix)) {
            for (Pattern aspectPattern : aspectPatterns) {
                if (aspectPattern.matcher(stackTraceElement.getClassName()).matches()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Scans from the top frame down. An aspect frame returns its own index at once. An excluded
     * class returns -1; because && binds tighter than ||, the "analyzers" method check applies
     * only to FilterContext. The first analyzer or request wrapper frame fixes methodIndex, and
     * later frames are still checked for aspects and exclusions. Example: analyzer frames at 3 and
     * 4 give methodIndex 4, and the method returns 5, the frame below them.
     */
    public static int findExecutedIndex(StackTraceElement[] elements) {
        int methodIndex = -1;
        int i = 0;
        while (i < elements.length) {
            StackTraceElement e = elements[i];
            String className = e.getClassName();
            if (matchAspect(e)) {
                return i;
            } else if (className.equals("org.velriren.ee.init.EERequestInitializer") //
                    || className.equals("org.velriren.ee.commons.agent.services.dataflow.TaintedUtils") //
                    || className.equals("org.velriren.ee.commons.analyzers.http.ByteArrayPrintWriter") //
                    || className.equals("org.velriren.ee.filter.ValidatorHelperRequest") //
                    || className.equals("org.velriren.ee.commons.analyzers.http.FilterContext") && //
                    e.getMethodName().equals("analyzers")) {
                return -1;
            }
            if (methodIndex == -1 && analyzerClassNames.contains(className)) {
                // Moves to the last consecutive frame of the same class, so the result points just
                // below the whole run of that class's frames.
                while (className.equals(elements[i + 1].getClassName())) {
                    i++;
                }
                methodIndex = i;
            }
            if (methodIndex == -1 && className.startsWith("org.velriren.enterprise.agent.core.filter.DevtoolRequestWrapper")) {
                while (className.equals(elements[i + 1].getClassName())) {
                    i++;
                }
                methodIndex = i;
            }
            i++;
        }
        // When no marker frame was found, up to the first 15 frames are printed to stdout. The
        // method then returns 0.
        if (methodIndex == -1) {
            System.out.println("**************************");
            for (int j = methodIndex + 1; j < Math.min(elements.length, 15); j++) {
                System.out.println(elements[j]);
            }
            System.out.println("**************************");
        }
        // +1 for the caller
        if (methodIndex != -1 && !elements[methodIndex + 1].getClassName().contains(".hdiv") && //
                elements[methodIndex + 1].getClassName().contains(LibraryPackages.LIB.getDotted())) {
        }
        return methodIndex + 1;
    }


    /**
     * Synchronized on the class, so dumps from the command and from the timer never interleave.
     * Entries are grouped by executed method and sorted by total count. They are written to the
     * configured directory, replacing the previous page. IOException is printed and not thrown, so
     * callers always go on.
     */
    public static synchronized void dumpProfiling() {
        long t0 = System.currentTimeMillis();
        // getAndSet ensures that exactly one dump, across all threads, is treated as the bootstrap
        // dump.
        boolean b = firstDump.getAndSet(false);
        if (b) {
            System.out.println("----------  First Profile Dump --------");
        } else {
            System.out.println("----------  Profile Dump --------");
        }
        Map<String, ProfileDataSummary> m = new HashMap<String, ProfileDataSummary>();
        for (ProfileData data : DATA.values()) {
            ProfileDataSummary summary = m.get(data.getExecutedClassMethod());
            if (summary == null) {
                summary = new ProfileDataSummary(data.getExecutedClassMethod());
                m.put(data.getExecutedClassMethod(), summary);
            }
            summary.add(data);
        }

        List<ProfileDataSummary> l = new ArrayList<ProfileDataSummary>(m.values());
        Collections.sort(l, new Comparator<ProfileDataSummary>() {
            @Override
            public int compare(ProfileDataSummary o1, ProfileDataSummary o2) {
                // Negating compareTo sorts in descending order. For counts 5 and 12, compareTo
                // gives -1, which becomes 1, so 12 comes first.
                return o1.getCount().compareTo(o2.getCount()) * -1;
            }
        });
        try {
            String uniqueName = "profile";
            if (b) {
                uniqueName += "_bootstrap";
            }
            File htmlFile = new File(ConfigProperty.HDIV_CONFIG_DIR.getValue(), uniqueName + ".html");

            BufferedWriter bw = new BufferedWriter(new FileWriter(htmlFile, false));
            try {
                bw.append("<html><head><style>").append(cssText).append("</style>\n");
                bw.append("<script>").append(scriptText).append("</script>\n</head>\n<body onload=\"onload()\">\n");

                bw.append("<h1>" + "----------  Profile Dump --------" + "</h1>\n");
                bw.append("<div class=\"filter\"> <span>Filter</span><div>\n");
                bw.append("<div><input type=\"checkbox\" id=\"request-filter-cb\"><label for=\"request-filter-cb\">Request</label></div>\n");
                bw.append("<div><input type=\"checkbox\" id=\"tainted-filter-cb\"><label for=\"tainted-filter-cb\">Tainted</label></div>\n");
                bw.append("<div><label for=\"package-filter-tx\">Exclude Packages</label><input type=\"text\" id=\"package-filter-tx\"></div>\n");
                bw.append("</div></div>\n");

                bw.append("<div style=\"margin-top:20px;\">").append("Request Count: <span>")
                        .append(Integer.toString(responses.size()));
                bw.append("</span></div>\n");

                // Sums response body sizes under the list's monitor. For example, two bodies of
                // 1024 and 512 bytes show as "1.50KB".
                Integer totalTransfered = 0;
                synchronized (responses) {
                    for (HttpResponse r : responses) {
                        totalTransfered += r.getByteArray().length;
                    }
                }

                bw.append("<div>").append("Transfered Size: <span>").append(sizeFormat.format(totalTransfered / 1024.0));
                bw.append("KB</span></div>\n");
                bw.append("<div style=\"margin-top:20px;\">").append("Call Count: <span id='total-count'>")
                        .append(Long.toString(callCount));
                bw.append("</span></div>\n");
                bw.append("<div style=\"margin-top:20px;\">").append("Uncaught Call Count: <span>")
                        .append(Long.toString(uncaughtCallCount));
                bw.append("</span></div>\n");

                int index = 0;
                for (ProfileDataSummary data : l) {
                    bw.append("<div class=\"data-summary\">");

                    // Because the list is sorted in descending order, the first summary under 10
                    // calls means all the rest are under 10 too. A single "..." marker replaces
                    // them.
                    if (data.getCount() < 10) {
                        bw.append("<div><div class=\"method-executed\">" + "..." + "</div></div></div>");
                        break;
                    }
                    // index numbers the printed summaries. It becomes part of each stack page's
                    // file name, so links from different summaries do not collide.
                    data.toString(true, bw, uniqueName, index++);
                    bw.append("</div>\n");
                }
                bw.append("</body></html>");
            } finally {
                bw.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Clearing only after the bootstrap dump means profile.html shows activity that happened
        // after start-up.
        if (b) {
            clear();
        }

        System.out.println("----------  End Dump: " + (System.currentTimeMillis() - t0) + "ms --------");
    }


    /**
     * Ignores null and any response already in the list, as decided by contains/equals. Each call
     * scans the whole list.
     */
    public static void countResponse(HttpResponse response) {
        synchronized (responses) {
            if (response != null && !responses.contains(response)) {
                responses.add(response);
            }
        }
    }


    /**
     * Tree of stack frames rooted at the caller frame, with children going outward toward earlier
     * callers. count records how many merged stacks passed through a node, and multipleLines flags
     * a frame seen at different line numbers.
     */
    static class StackNode {

        String valueElement;
        String line;
        protected final StackTraceElement element;
        protected final List<ProfileData.StackNode> children = new ArrayList<ProfileData.StackNode>();
        protected int count = 1;
        protected boolean multipleLines = false;

        /**
         * Builds a single chain where each frame is the only child of the one before. For example
         * [A, B, C] gives A→B→C, all with count 1. The list must not be empty.
         */
        public StackNode(List<StackTraceElement> stackTrace) {
            this(stackTrace.get(0));
            ProfileData.StackNode child = this;
            for (int i = 1; i < stackTrace.size(); i++) {
                child = child.add(new ProfileData.StackNode(stackTrace.get(i)));
            }
        }

        /**
         * Returns the child it appended, so callers can chain further adds. Locking on children
         * matches the lock held while toString sorts them.
         */
        public ProfileData.StackNode add(ProfileData.StackNode child) {
            synchronized (children) {
                children.add(child);
            }
            return child;
        }

        public StackNode(StackTraceElement element) {
            this.element = element;
            String elem = element.toString();
            parseElement(elem);
        }

        /**
         * Example: "com.acme.Foo.bar(Foo.java:10)". The first regex strips ".bar(Foo.java:10)",
         * leaving "com.acme.Foo". line then becomes ".bar(Foo.java:10)". The last step shortens
         * the packages, giving "c.a.Foo".
         */
        private void parseElement(String elem) {
            //Remove the ".method(...)" part
            valueElement = elem.replaceAll("\\.+?[^.]+\\(.+\\)", "");

            //Remove valueElement
            line = elem.replace(valueElement, "");

            //Abbreviate package parts to their first character
            valueElement = valueElement.replaceAll("(\\w)(.+?)\\.+", "$1.");
        }

        /**
         * Walks down the tree from this node while frames match by class and method, raising each
         * node's count. A child that is not found is created with count 0, and the next step
         * raises it to 1. Example: merging [A, C] into A(1)→B(1) gives A(2) with children B(1) and
         * C(1). If the first frame differs from this node, the new stack hangs below this node
         * without raising its count.
         */
        public void add(List<StackTraceElement> elems) {

            ProfileData.StackNode node = this;
            for (int i = 0; i < elems.size(); i++) {
                StackTraceElement e = elems.get(i);
                if (isSameFrame(node.element, e)) {
                    // Same method but a different line number: the node is marked and the rest of
                    // this stack is dropped. Its count is not raised.
                    if (node.element.getLineNumber() != e.getLineNumber()) {
                        node.setMultipleLines(true);
                        break;
                    }
                    node.increaseCount(1);
                    if (i + 1 < elems.size()) {
                        StackTraceElement childElement = elems.get(i + 1);
                        // A repeated frame undoes this step's increment. The next step compares
                        // the same node again and raises it, so the pair counts once.
                        if (isSameFrame(node.element, childElement)) {
                            // not sure why the same element is twice
                            node.increaseCount(-1);
                        } else {
                            ProfileData.StackNode child = null;
                            boolean found = false;
                            synchronized (node.children) {
                                for (ProfileData.StackNode n : node.children) {
                                    if (isSameFrame(n.element, childElement)) {
                                        child = n;
                                        found = true;
                                        break;
                                    }
                                }
                            }
                            if (found) {
                                node = child;
                            } else {
                                node = node.add(new ProfileData.StackNode(childElement));
                                node.increaseCount(-1);
                            }
                        }
                    }
                } else {
                    node = node.add(new ProfileData.StackNode(e));
                }
            }


        }

        private void setMultipleLines(boolean multipleLines) {
            this.multipleLines = multipleLines;
        }

        public void increaseCount(int count) {
            this.count += count;
        }

        private boolean isSameFrame(StackTraceElement element, StackTraceElement anotherElement) {
            return element.getClassName().equals(anotherElement.getClassName())
                    && element.getMethodName().equals(anotherElement.getMethodName());
        }

        /**
         * Writes nested lists for the page script. Children are sorted in place by count, highest
         * first, under their lock, so the stored order changes. An IOException from the Appendable
         * is printed and the output stops there.
         */
        public void toString(Appendable sb) {
            try {
                sb.append("<ul><li class=\"stack-element-more\"><span class=\"stack-element-more-count\">(").append(Long.toString(this.count)).append(")</span><span class=\"stack-element-caller\">") //
                        .append(valueElement).append(line) //
                        .append(multipleLines ? "<span style=\"color:red;font-size:18px;\">*</span>" : "") //
                        .append("</span></li>");
                synchronized (children) {
                    Collections.sort(children, new Comparator<ProfileData.StackNode>() {

                        @Override
                        public int compare(ProfileData.StackNode o1, ProfileData.StackNode o2) {
                            return compareInt(o1.count, o2.count) * -1;
                        }
                    });
                    for (ProfileData.StackNode child : children) {
                        child.toString(sb);
                    }
                }
                sb.append("</ul>");
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        int compareInt(int i1, int i2) {
            if (i1 < i2) {
                return -1;
            } else if (i1 == i2) {
                return 0;
            }
            return 1;
        }


    }


    /**
     * Totals all entries that share one executed method, and keeps one entry per caller method for
     * listing.
     */
    public static class ProfileDataSummary {
        final String executedClassMethod;
        Long count = 0L;
        Long countRequest = 0L;
        Long countTainted = 0L;
        Map<String, ProfileData> dataByCaller = new HashMap<String, ProfileData>();

        public ProfileDataSummary(String executedClassMethod) {
            this.executedClassMethod = executedClassMethod;
        }


        /**
         * Only the first entry for a caller method is kept for listing, but the counts of every
         * added entry go into the totals.
         */
        public void add(ProfileData data) {
            ProfileData d = dataByCaller.get(data.callerClassMethod);
            if (d == null) {
                dataByCaller.put(data.callerClassMethod, data);
            }
            this.count += data.getCount();
            this.countRequest += data.getCountRequest();
            this.countTainted += data.getCountTainted();
        }

        public Long getCount() {
            return count;
        }


        /**
         * Lists callers by count, highest first, and stops at the first caller below 10 calls.
         * With details on and a stack present, each caller gets a link and its own stack page, and
         * i numbers only the linked callers. Any exception is printed into the output when sb is a
         * Writer.
         */
        public void toString(boolean details, Appendable sb, String nameHtmlDir, int index) {
            try {
                sb.append("<div><div class=\"method-executed\">").append(Long.toString(this.count)).append(" calls of ")
                        .append(TextEscaper.escape(this.executedClassMethod)).append("</div>");
                List<ProfileData> dataSorted = new ArrayList<ProfileData>(this.dataByCaller.values());
                Collections.sort(dataSorted, new Comparator<ProfileData>() {
                    @Override
                    public int compare(ProfileData o1, ProfileData o2) {
                        return o1.getCount().compareTo(o2.getCount()) * -1;
                    }
                });
                int i = 0;
                for (ProfileData md : dataSorted) {
                    if (md.getCount() < 10) {
                        sb.append("<div class=\"less-than-10-data\">" + "..." + "</div>");
                        break;
                    }
                    sb.append("<div class=\"caller-info\"><div class=\"method-caller\"><span class=\"count\">") //
                            .append(Long.toString(md.getCount())).append(" (<span class=\"count-request\">").append(Long.toString(md.getCountRequest())).append("</span>/<span class=\"count-tainted\">") //
                            .append(Long.toString(md.getCountTainted())).append("</span>)</span> ").append(TextEscaper.escape(md.callerClassMethodDetail));
                    if (!details || sb == null || md.stack == null) {
                        sb.append("</div>");
                    } else {
                        // Example: summary index 2 and its third linked caller give
                        // "stack-2-2.html". The link then points to "profile/stack-2-2.html".
                        String fileName = "stack-" + Integer.toString(index) + "-" + Integer.toString(i++) + ".html";
                        sb.append("<span class=\"stack\"> | <a href=\"").append(nameHtmlDir).append("/").append(fileName).append("\"> Stack</a></span></div>");
                        writeStackPage(nameHtmlDir, md, fileName);
                    }
                    sb.append("</div>");
                }
                sb.append("</div>");
            } catch (Exception e) {
                if (sb instanceof PrintWriter) {
                    e.printStackTrace((PrintWriter) sb);
                } else if (sb instanceof Writer) {
                    e.printStackTrace(new PrintWriter((Writer) sb));
                } else {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Writes the page under a subdirectory named after the main page, creating that directory
         * if needed and replacing any older file. It includes the same styles and script, so the
         * tree can be expanded on this page too.
         */
        private void writeStackPage(String nameHtmlDir, ProfileData md, String fileName) throws IOException {
            File file = new File(ConfigProperty.HDIV_CONFIG_DIR.getValue() + "/" + nameHtmlDir, fileName);
            file.getParentFile().mkdirs();

            BufferedWriter bw = new BufferedWriter(new FileWriter(file, false));
            try {
                bw.append("<html><head>");


                bw.append("<style>").append(cssText).append("</style>");


                bw.append("<script>").append(scriptText).append("</script>");

                bw.append("</head><body onload=\"onload()\">");


                bw.append("<div><div class=\"method-executed\">" + this.count + " calls of " + TextEscaper.escape(this.executedClassMethod) + "</div>");

                bw.append("<div class=\"caller-info\"><div class=\"method-caller\"><span class\"count\">") //
                        .append(String.valueOf(md.getCount())).append(" (") //
                        .append(String.valueOf(md.getCountRequest())).append("/") //
                        .append(String.valueOf(md.getCountTainted())).append(")</span> ") //
                        .append(TextEscaper.escape(md.callerClassMethodDetail)).append("</div>");

                bw.append("<ul class=\"stack-elements\">");
                // Safe to call only because toString checks md.stack for null before calling this
                // method.
                md.stack.toString(bw);
                bw.append("</ul></div></body></html>");

            } finally {
                bw.close();
            }
        }
    }


    /**
     * Shows only the first child of each nested list at first. The script's click handler switches
     * the display of sibling elements, which opens or closes branches.
     */
    private static final String cssText = "body{font-family:\"Helvetica Neue\", Arial, sans-serif;}\n" +
            ".data-summary{padding:10px 0px;}\n" +
            ".data-summary-hidden{display:none;}\n" +
            ".caller-info{margin-left:20px;}\n" +
            ".method-caller, .stack-element-more{font-size:13px;}\n" +
            ".less-than-10-data{margin-left:30px;}\n" +
            ".stack{font-size:13px;}\n" +
            "ul.stack-elements, ul.stack-elements ul {\n" +
            " list-style: none;\n" +
            "  margin: 0;\n" +
            "  padding: 0;\n" +
            "}\n" +
            "ul.stack-elements ul {margin-left: 10px;}\n" +
            "ul.stack-elements li {\n" +
            "  margin: 0;\n" +
            "  padding: 0 7px;\n" +
            "  line-height: 20px;\n" +
            "  color: #369;\n" +
            "  font-size: 13px;\n" +
            "  cursor: pointer;\n" +
            "}\n" +
            "ul.stack-elements li.stack-siblings {\n" +
            "  border-left:1px solid rgb(100,100,100);\n" +
            "}\n" +
            ".stack-elements li, .stack-elements ul{display:none;}\n" +
            ".stack-elements li:first-child, .stack-elements ul:first-child{display:block !important;}\n" +
            "ul.stack-elements li:last-child {border-left:none;}\n" +
            "ul.stack-elements li:before {\n" +
            "   position:relative;\n" +
            "   top:-0.3em;\n" +
            "   height:1em;\n" +
            "   width:12px;\n" +
            "   color:white;\n" +
            "   border-bottom:1px solid grey;\n" +
            "   border-left:1px solid grey;\n" +
            "   content:\"\";\n" +
            "   display:inline-block;\n" +
            "   left:-7px;\n" +
            "}\n" +
            "ul.stack-elements li.stack-siblings:before {\n" +
            "  border-left:none;\n" +
            "}\n" +
            "ul.stack-elements li:last-child:before {\n" +
            "   border-left:1px solid grey;\n" +
            "}\n" +
            ".stack-element-more-count{font-size:10px;}\n" +
            ".stack-element-caller{margin-left:10px;}\n" +
            ".stack-element-caller:hover{background-color:#efefef;}\n";

    /**
     * onload links the stack rows to toggle and the three filter inputs to filter. filter hides
     * caller rows with a zero request count or zero tainted count, or whose text contains any of
     * the comma-separated exclusion strings. It then adds up the visible rows again to rewrite
     * each method total and the overall call count.
     */
    private static final String scriptText = "function parent(target, tag){\n" +
            "\twhile(target.tagName.toLowerCase() != tag){\n" +
            "\t\ttarget = target.parentNode;\n" +
            "\t}\n" +
            "\treturn target;\n" +
            "}\n" +
            "function toggle(ev){\n" +
            "\tvar uls= parent(ev.target, 'ul').children;\n" +
            "\tfor (var i=0; i<uls.length; i++){\n" +
            "\t\tif (uls[i].tagName.toLowerCase === 'li') continue;\n" +
            "\t\tuls[i].style.display = uls[i].style.display == 'block' ? 'none' : 'block';\n" +
            "\t}\n" +
            "}\n" +
            "\n" +
            "function filter(reqFilter, taintFilter, packageFilter, reqCount, taintCount, ev){\n" +
            "\tvar showReq = reqFilter.checked;\n" +
            "\tvar showTaint = taintFilter.checked;\n" +
            "\tfor (var i=0;i<reqCount.length; i++){\n" +
            "\t\tif (showReq && reqCount[i].innerText === \"0\")\n" +
            "\t\t\treqCount[i].parentNode.parentNode.style.display = \"none\";\n" +
            "\t\telse \n" +
            "\t\t\treqCount[i].parentNode.parentNode.style.display = \"\";\n" +
            "\t}\n" +
            "\tfor (var i=0;i<taintCount.length; i++){\n" +
            "\t\tif (showTaint && taintCount[i].innerText === \"0\")\n" +
            "\t\t\ttaintCount[i].parentNode.parentNode.style.display = \"none\";\n" +
            "\t}\n" +
            "\tvar values = [];\n" +
            "\tif(packageFilter.value.length>0) {\n" +
            "\t\tvalues = packageFilter.value.split(\",\");\n" +
            "\t}\n" +
            "\tfor (var i = 0; i < reqCount.length; i++) {\n" +
            "\t\tif(values.length>0) {\n" +
            "\t\t\tfor (var z = 0; z < values.length; z++) {\n" +
            "\t\t\t\tif(reqCount[i].parentNode.parentNode.innerText.includes(values[z])) {\n" +
            "\t\t\t\t\treqCount[i].parentNode.parentNode.style.display = \"none\";\n" +
            "\t\t\t\t}\n" +
            "\t\t\t}\n" +
            "\t\t}\n" +
            "\t}\n" +
            "\tvar total = 0;\n" +
            "\tvar parents = [];\n" +
            "\tvar parentValues = [];\n" +
            "\tfor (var i = 0; i < reqCount.length; i++) {\n" +
            "\t\tif(reqCount[i].parentNode.parentNode.style.display != \"none\") {\n" +
            "\t\t\tvar text = reqCount[i].parentNode.parentNode.innerText;\n" +
            "\t\t\tvar count = parseInt(text.substring(0, text.indexOf(' ')));\n" +
            "\t\t\tvar element = reqCount[i].parentNode.parentNode.parentNode.parentNode\n" +
            "\t\t\ttotal += count;\n" +
            "\t\t\tvar pos = parents.indexOf(element);\n" +
            "\t\t\tif(pos!=-1) {\n" +
            "\t\t\t\tparentValues[pos]+=count;\n" +
            "\t\t\t} else {\n" +
            "\t\t\t\tparents[parents.length] = element;\n" +
            "\t\t\t\tparentValues[parentValues.length] = count;\n" +
            "\t\t\t}\n" +
            "\t\t} else {\n" +
            "\t\t\tvar element = reqCount[i].parentNode.parentNode.parentNode.parentNode;\n" +
            "\t\t\tvar pos = parents.indexOf(element);\n" +
            "\t\t\tif(pos==-1) {\n" +
            "\t\t\t\tparents[parents.length] = element;\n" +
            "\t\t\t\tparentValues[parentValues.length]=0;\n" +
            "\t\t\t}\n" +
            "\t\t} \n" +
            "\t}\n" +
            "\tfor (var i = 0; i < parents.length; i++) {\n" +
            "\t\tvar textElement = parents[i].getElementsByClassName('method-executed')[0];\n" +
            "\t\ttextElement.innerText = parentValues[i] + textElement.innerText.substring(textElement.innerText.indexOf(' '))\n" +
            "\t}\n" +
            "\tvar totalCalls = document.getElementById(\"total-count\");\n" +
            "\tif(totalCalls) {\n" +
            "\t\ttotalCalls.innerText = total;\n" +
            "\t}\n" +
            "}\n" +
            "\n" +
            "function onload(){\n" +
            "\tvar mores = document.getElementsByClassName('stack-element-more');\n" +
            "\tfor (var i=0; i<mores.length; i++){\n" +
            "\t\tmores[i].addEventListener('click', toggle);\n" +
            "\t}\n" +
            "\t\n" +
            "\tvar reqCount = document.getElementsByClassName('count-request');\n" +
            "\tvar taintCount = document.getElementsByClassName('count-tainted');\n" +
            "\tvar reqFilter = document.getElementById('request-filter-cb');\n" +
            "\tvar taintFilter = document.getElementById('tainted-filter-cb');\n" +
            "\tvar packageFilter = document.getElementById('package-filter-tx');\n" +
            "\tif (reqFilter)\n" +
            "\t\treqFilter.addEventListener('change', filter.bind(this, reqFilter, taintFilter, packageFilter, reqCount, taintCount));\n" +
            "\tif (taintFilter)\n" +
            "\t\ttaintFilter.addEventListener('change', filter.bind(this, reqFilter, taintFilter, packageFilter, reqCount, taintCount));\n" +
            "\tif (packageFilter)\n" +
            "\t\tpackageFilter.addEventListener('change', filter.bind(this, reqFilter, taintFilter, packageFilter, reqCount, taintCount));\n" +
            "}\n" +
            "";
}
