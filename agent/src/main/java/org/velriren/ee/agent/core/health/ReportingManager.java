/*
 * Builds health reports from a JSON configuration, writes each one as a zip archive into an output
 * folder, and uploads the archives. The constructor turns scalar config fields into shared
 * parameters and sets up the temp, inter, output and report folders. It then creates one
 * HealthReport per configured entry, together with its plugins, and installs an uncaught-exception
 * handler that requests reports. A request goes through dumpReport to a background worker that is
 * started on demand, throttles the request and queues it. The worker calls generateReport, which
 * clears the temp folder, executes the report, moves the temp files into the inter folder, zips
 * them into the output folder and purges old archives; uploadReports then sends and deletes the
 * archives. dumpAndGetReport runs the same generation on the caller's thread, and the configParams
 * map is also the lock that serializes worker creation, queueing and worker retirement.
 */
package org.velriren.ee.agent.core.health;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lib.com.fasterxml.jackson.databind.JsonNode;
import lib.com.fasterxml.jackson.databind.ObjectMapper;
import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.agent.core.health.check.Resources;
import org.velriren.ee.agent.core.health.plugins.ExceptionCollectorPlugin;
import org.velriren.ee.agent.core.health.plugins.HealthJsonReport;
import org.velriren.ee.agent.core.health.plugins.Plugin;
import org.velriren.ee.agent.core.health.plugins.PluginFactory;
import org.velriren.ee.agent.core.health.util.HttpUploader;
import org.velriren.ee.agent.core.health.util.StringUtils2;
import org.velriren.ee.agent.core.health.util.Uploader;

public class ReportingManager implements ReportContext {

    /**
     * Contiene pares de clave valor con los distintos parametros de configuraci&oacute;n
     * general del sistema.
     */
    final Map<String, String> configParams = new HashMap<String, String>();

    /**
     * Declaracion de todos los reportes.
     */
    List<HealthReport> reportDefinitions = new ArrayList<HealthReport>();

    /**
     * Folder names below configDir: temp is cleared before each report and its files are what get
     * archived, inter holds them while they are zipped, and output keeps the finished archives.
     */
    protected static final String TEMP_DIR_NAME = "temp";
    protected static final String INTER_DIR_NAME = "inter";
    protected static final String OUTPUT_DIR_NAME = "output";

    /**
     * Directorio temporal.
     */
    protected File tempDir;

    /**
     * Directorio intermedio para armado de reportes.
     */
    protected File interDir;

    /**
     * Directorio de salida.
     */
    protected File outputDir;

    /**
     * Directorio del reporte devuelto por dumpAndGetReport.
     */
    protected File reportDir;

    private final Logger logger = LoggerFactory.getLogger(ReportingManager.class);

    /**
     * Ultimo reporte creado en forma local.
     */
    File lastReportFile;

    private static final int MAX_RETRIES = 10;
    private static final long MIN_DELAY = 100;

    /**
     * Background worker that generates queued reports. It is null when no worker runs; dumpReport
     * creates it and the worker sets it back to null when it finds nothing to do, both under the
     * configParams lock.
     */
    DelayedReportWorker delayedWorker;

    /**
     * Time of the last dump that queueDump accepted, in epoch millis; the starting value 0 lets
     * the first request pass the interval check.
     */
    private long lastDumpTime = 0;

    /**
     * Minimum gap between two accepted dumps, 30 seconds by default; setMinDumpInterval changes it
     * and takes seconds.
     */
    private long minDumpIntervalMillis = 30 * 1000;

    /**
     * Base folder for all report folders: "health" under the working directory, or under the
     * hdiv.config.dir system property when that is set.
     */
    private String configDir;

    /**
     * Sends archives in uploadReports; it is package-private so another Uploader can be put in its
     * place.
     */
    Uploader uploader = new HttpUploader();

    final Thread.UncaughtExceptionHandler exceptionHandler;

    /**
     * Decides which report an uncaught exception triggers and whether exceptions that match no
     * rule are still reported; addGlobalParameter with key APP replaces it.
     */
    HdivAppType appType = HdivAppType.HA;

    /**
     * True only when the health.reports.offline system property is "true" in any case. While it is
     * true, uploadReports does nothing and archives stay in the output folder; dumpAndGetReport
     * sets it for the length of its call.
     */
    private boolean offlineMode = Boolean.getBoolean("health.reports.offline");

    public static final String REPORTING_LEVEL_PARAM = "REPORTING_LEVEL";

    /**
     * Per DESC value, the epoch-millis time before which queueDump refuses further dumps that
     * carry NEXT_DUMP_TIME; it is static, so every manager shares it.
     */
    private static final Map<String, Long> nextDumpTimes = new HashMap<String, Long>();

    /**
     * Constructor que lee la configuracion desde los recursos.
     */
    public ReportingManager() {
        // Reads config.json from the resources next to this class; if it cannot be read, null is
        // passed on and the constructor's catch swallows the resulting failure.
        this(readConfig("config.json", true));
    }

    public ReportingManager(String configFile) {
        // Reads the configuration from a file path instead of from the resources.
        this(readConfig(configFile, false));
    }

    /**
     * Constructor generico.
     *
     * @param config Contenido del archivo de configuraciones.
     */
    public ReportingManager(JsonNode config) {
        // The handler first asks findHdivRootException. Only when that finds nothing and the app
        // type captures all exceptions does it take the thrown exception itself, minus two
        // framework exception types, anything whose deepest cause is an IOException, and one known
        // download-failure message.
        exceptionHandler = new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Throwable rootException = findHdivRootException(e);
                if (rootException == null && appType.captureAllExceptions() && e != null) {
                    String exceptionClass = e.getClass().getName();
                    Throwable rootCause = getRootCause(e);
                    String rootCauseMsg = String.valueOf(rootCause.getMessage());
                    if (!(exceptionClass.equals(" org.springframework.beans.factory.NoSuchBeanDefinitionException".substring(1)))
                            && !exceptionClass.equals(" org.springframework.security.access.AccessDeniedException".substring(1))
                            && !(rootCause instanceof IOException)
                            && !(rootCauseMsg.contains("Unable to download the NVD CVE data."))) {
                        rootException = e;
                    }
                }
                if (rootException != null) {
                    // THREAD_NAME is put after initializeException so the name of t, not of the
                    // thread running the handler, ends up in the map.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("DESC", "UncaughtException");
                    initializeException(params, rootException);
                    params.put("THREAD_NAME", t.getName());
                    // The dump is queued like any other, so throttling in queueDump can drop it.
                    dumpReport(appType.getExceptionReport(), params);
                }
            }

        };

        try {
            final String key = "healthReports";
            configDir = "health";
            // config_dir starts empty so the key exists even when the system property is absent.
            configParams.put("config_dir", "");
            if (System.getProperty("hdiv.config.dir") != null) {
                configDir = System.getProperty("hdiv.config.dir") + File.separator + configDir;
                configParams.put("config_dir", System.getProperty("hdiv.config.dir"));
            }

            // tamanio maximo es de 20K
            configParams.put("FILE_SIZE", "20000");
            // Hook for subclasses; parameters it adds are already in configParams when
            // placeholders in the config values are replaced.
            init();
            for (Iterator<Map.Entry<String, JsonNode>> fields = config.fields(); fields.hasNext();) {
                Map.Entry<String, JsonNode> entry = fields.next();
                // Only scalar fields become parameters; object and array fields such as
                // healthReports are skipped. Placeholders are resolved against the parameters
                // gathered so far, so later fields are not yet available.
                if (entry.getValue().isValueNode()) {
                    configParams.put(entry.getKey(), StringUtils2.replacePlaceholders(entry.getValue().asText(), configParams));
                }
            }

            // Folders are made only after the parameters are read.
            initDirectories();

            // Each report gets the RunTime plugin first, then its configured plugins in file
            // order. A missing name, code or plugins field throws and ends the loop through the
            // outer catch, keeping the reports added so far.
            for (JsonNode node : config.get(key)) {
                HealthReport rep = createReport(node.get("name").asText(), node.get("code").asText());
                rep.addPlugin(createRuntimePlugin());

                for (JsonNode subfield : node.get("plugins")) {
                    String pluginName = subfield.get("name").asText();
                    Plugin newPlugin = initPlugin(PluginFactory.create(subfield.get("type").asText()), pluginName, subfield);
                    rep.addPlugin(newPlugin);
                }
                rep.setContext(this);
                addReport(rep);
            }

            // Empties the temp folder and its subfolders left over from an earlier run.
            cleanupTempTree();

        } catch (Exception e) {
            // Any failure is only printed; the constructor still completes and keeps whatever
            // reports and folders were set up before it.
            e.printStackTrace();
        }
    }

    private static JsonNode readConfig(String configFile, boolean configOnJar) {
        // Returns null when the source is missing or is not valid JSON; the stream is closed
        // either way.
        InputStream is = null;
        JsonNode config = null;
        try {
            if (configOnJar) {
                is = Resources.openResource(ReportingManager.class, configFile);
            } else {
                is = new FileInputStream(new File(configFile));
            }
            ObjectMapper mapper = new ObjectMapper();
            config = mapper.readTree(is);
        } catch (Exception e) {
            // Ignore it, we use "null" as fallback.
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // Ignore it.
            }
        }
        return config;
    }

    /**
     * Adds attributes to params map from the exception <code>t</code>.
     */
    public void initializeExceptionInfo(Map<String, String> params, Throwable t) {
        initializeException(params, t);
    }

    /**
     * Adds attributes to params map from the exception <code>t</code>.
     */
    public static void initializeException(Map<String, String> params, Throwable t) {
        // Also stores t in a static field of ExceptionCollectorPlugin that all threads share, so
        // the latest write wins.
        ExceptionCollectorPlugin.pendingException = t;
        // The message may be null and is then stored as null.
        params.put("EX_MESSAGE", t.getMessage());
        params.put("EX_TYPE", t.getClass().getSimpleName());
        StackTraceElement[] tElements = t.getStackTrace();
        // Class and line come from the top stack frame only; a throwable with an empty stack trace
        // gets neither key.
        if (tElements.length > 0) {
            params.put("EX_CLASS", tElements[0].getClassName());
            params.put("EX_LINE", Integer.toString(tElements[0].getLineNumber()));
        }
        // Agregamos el thread que genera la exception.
        params.put("THREAD_NAME", Thread.currentThread().getName());
    }

    /**
     * Empty hook for subclasses; the constructor calls it before reading config fields and before
     * making folders.
     */
    protected void init() {
    }

    /**
     * Devuelve el dueno de las no manejadas.
     */
    public Thread.UncaughtExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }

    /**
     * Agrega un parametro general de configuracion.
     *
     * @param key Nombre del parametro.
     * @param value Valor del parametro.
     */
    public void addGlobalParameter(String key, String value) {
        // Guarded by configParams, the same lock that dumpReport holds.
        synchronized (configParams) {
            configParams.put(key, value);
            // The value is stored before it is parsed, so an unknown app name makes valueOf throw
            // IllegalArgumentException while the APP entry has already changed.
            if ("APP".equals(key)) {
                appType = HdivAppType.valueOf(value);
            }
        }
    }

    /**
     * Encontrar root exception que sea de HDIV.
     */
    public Throwable findHdivRootException(Throwable t) {
        // Walks the cause chain and returns the first throwable that qualifies, or null.
        if (t == null) {
            return null;
        }

        // ClassFormatError is reported without looking at the stack.
        if (t instanceof ClassFormatError) {
            return t;
        }

        StackTraceElement[] stackTraceElements = t.getStackTrace();
        // Leading java.lang frames are skipped so the first frame from other code decides. For
        // example, a NullPointerException thrown in java.lang.String but called from a class in an
        // .hdiv package is judged by that caller.
        int frameNumber = 0;
        // saltear todas las de Java
        while (frameNumber < stackTraceElements.length && stackTraceElements[frameNumber].getClassName().startsWith("java.lang.")) {
            frameNumber++;
        }

        // When every frame is in java.lang, or there are no frames, the search ends with null
        // without looking at the cause.
        if (stackTraceElements.length <= frameNumber) {
            return null;
        }

        // A frame in an .hdiv package qualifies only for the listed types; other types fall
        // through to the checks below.
        if (stackTraceElements[frameNumber].getClassName().contains(".hdiv")) {
            if ((t instanceof java.lang.NullPointerException) || (t instanceof IndexOutOfBoundsException) || (t instanceof Error)
                    || (t instanceof ClassNotFoundException) || (t instanceof ClassCastException)
                    || (t instanceof ConcurrentModificationException) || (t instanceof NoSuchElementException)) {
                // estas si las informamos
                return t;
            }
        }

        // Anything thrown from a lib. class qualifies, whatever its type.
        if (stackTraceElements[frameNumber].getClassName().startsWith("lib.")) {
            // todos los errores originados en nuestras librerias deberian ser informados
            return t;
        }

        // If the agent class appears anywhere in the stack, the search stops here: t qualifies
        // unless a timeout or a failed connection is in its cause chain.
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            if ("org.velriren.ee.agent.HdivAgent".equals(stackTraceElement.getClassName())) {
                // the exception passed through the agent: report it unless caused by a connection problem.
                return rootCauseForReport(t) != null ? t : null;
            }
        }

        // Otherwise the same tests run on the cause; a null cause ends the search with null.
        return findHdivRootException(t.getCause());
    }

    static Throwable rootCauseForReport(Throwable t) {
        // Returns null if t or any throwable down its cause chain is a SocketTimeoutException or a
        // ConnectException, and t otherwise. For example, an IOException caused by a
        // ConnectException gives null.
        if (t instanceof SocketTimeoutException || t instanceof ConnectException) {
            return null;
        } else {
            Throwable cause = t.getCause();
            if (cause != null && rootCauseForReport(cause) == null) {
                return null;
            }
        }
        return t;
    }

    private Throwable getRootCause(Throwable t) {
        // Follows getCause to the last throwable in the chain; a throwable with no cause is its
        // own root.
        if (t.getCause() != null) {
            return getRootCause(t.getCause());
        } else {
            return t;
        }
    }

    /**
     * Agrega el Plugin que siempre debe estar.
     */
    private Plugin createRuntimePlugin() {
        // Every report built by the constructor gets this JSON runtime plugin, initialized without
        // attributes.
        return initPlugin(new HealthJsonReport(), "RunTime", null);
    }

    private void addReport(HealthReport report) {
        reportDefinitions.add(report);
    }

    private final HealthReport createReport(String name, String code) {
        return new HealthReport(name, code);
    }

    /**
     * Carga el plugin y lo inicializa.
     *
     * @param plugin Clase del plugin.
     * @param name Nombre del plugin.
     * @param attributes Parametros del plugin.
     * @return Devuelve el plugin inicializado.
     */
    protected final org.velriren.ee.agent.core.health.plugins.Plugin initPlugin(org.velriren.ee.agent.core.health.plugins.Plugin plugin,
            String name, JsonNode attributes) {
        // Plugins receive this manager as their context, together with their config node.
        plugin.init(name, this, attributes);
        return plugin;
    }

    /**
     * Genera en reporte y lo almacena.
     *
     * @param reportId Codigo del reporte.
     * @return {@code true} si la tarea de generar el reporte fue agregada a la cola.
     */
    public final boolean dumpReport(int reportId) {
        // Passes an empty, mutable map, since queueDump reads it and fillReportParams later writes
        // into it.
        return dumpReport(reportId, new HashMap<String, String>());
    }

    /**
     * @param reportCode codigo del reporte a generar
     * @param reportParams parametros para generar report
     * @return true si la tarea de generar el reporte fue agregada a la cola
     */
    public boolean dumpReport(int reportCode, Map<String, String> reportParams) {
        // Holding configParams makes creating the worker and queueing atomic with respect to the
        // worker's own retirement in doWork, which nulls delayedWorker under the same lock.
        // Without it, a dump could be queued on a worker that has just shut down.
        synchronized (configParams) {
            if (delayedWorker == null) {
                synchronized (this) {
                    delayedWorker = new DelayedReportWorker();
                }
            }
            // Returns false when throttling refuses the request; a refused request is dropped, not
            // kept for later.
            return delayedWorker.queueDump(reportCode, reportParams);
        }
    }

    /**
     * @param reportCode codigo del reporte a generar
     * @param reportParams parametros para generar report
     * @return file reporte generado
     */
    public synchronized File dumpAndGetReport(int reportCode, Map<String, String> reportParams) {
        // Generates on the calling thread and moves the archive to report.zip in reportDir,
        // replacing the previous one.
        File outFile = new File(reportDir, "report.zip");
        outFile.delete(); // remove old report
        boolean offline = offlineMode;
        try {
            // While offline is forced, a concurrent uploadReports from the worker skips uploading,
            // so the new archive is not sent and deleted before it is renamed. The earlier value
            // is restored in finally, even on failure.
            offlineMode = true; // so reports don't get deleted
            File report = generateReport(reportCode, reportParams);
            if (report == null) {
                return null;
            }
            report.renameTo(outFile);
            // deleteOnExit removes the file when the JVM exits normally.
            outFile.deleteOnExit();
            return outFile;
        } finally {
            offlineMode = offline;
        }
    }

    boolean hasPendingDumps() {
        // True when there is no outstanding work: either no worker exists, or the queue is empty
        // and no report is being generated.
        return delayedWorker == null || (delayedWorker.pendingDumps.isEmpty() && !delayedWorker.dumping);
    }

    private final synchronized File generateReport(Integer reportCode, Map<String, String> reportParams) {
        // Synchronized together with dumpAndGetReport, so only one report is built at a time and
        // the shared temp and inter folders are not mixed.
        logInfo("Dumping Report:" + reportCode + " Thread:" + Thread.currentThread().getName());
        boolean aprobed = true;
        if (reportParams != null) {
            Object[] keys = reportParams.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                logInfo("Param:" + keys[i] + " Value:" + reportParams.get(keys[i]));
            }
        }

        HealthReport report;
        // findReportDefinition also sets the definition's code to reportCode, which
        // fillReportParams then reads back.
        if ((report = findReportDefinition(reportCode)) != null && aprobed) {
            String reportName = report.nameFor(reportCode);
            // asigno los parametros generales y especificos al reporte.
            long start = System.currentTimeMillis();
            // The temp folder is emptied before execution so only files from this run are
            // archived.
            clearPending(reportName);
            report.execute(this, configParams, fillReportParams(reportParams, report));
            // When the run leaves no files in temp, no archive is written and the earlier
            // lastReportFile, possibly null, is returned.
            File lastReport = archiveReport(reportName);
            logInfo("Report took:" + (System.currentTimeMillis() - start));
            return lastReport;
        } else {
            logInfo("Report:" + reportCode + " Not found");
        }
        return null;
    }

    /**
     * The first definition in config order whose covers accepts the code wins. Its code is
     * overwritten, so the shared definition carries the last requested code.
     */
    protected HealthReport findReportDefinition(Integer reportCode) {
        // buscamos el reporte.
        for (HealthReport entry : reportDefinitions) {
            if (entry.covers(reportCode)) {
                entry.setCode(reportCode.intValue());
                return entry;
            }
        }
        return null;
    }

    void uploadReports() {
        // Archives are sent in listing order and each is deleted once uploaded. The first failure
        // stops the round and leaves the rest for the next worker run.
        if (!offlineMode) {
            File[] files = getReportFiles();
            // A missing LICENSE parameter is sent as _UNKNOWN_.
            String license = configParams.get("LICENSE");
            if (license == null) {
                license = "_UNKNOWN_";
            }
            for (int i = 0; files != null && i < files.length; i++) {
                if (uploader.upload(license, files[i])) {
                    logInfo("File uploaded:" + files[i].getName());
                    files[i].delete();
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Agrega los parametros del reporte a los parametros del reporte y los devuelve.
     *
     * @param params parametros introducidos por configuracion
     * @param report el reporte al que le quiero pasar los parametros.
     */
    private Map<String, String> fillReportParams(Map<String, String> params, HealthReport report) {
        // The caller's map is filled in place and returned, so the map passed to dumpReport ends
        // up holding these keys; a null map is replaced by a new one.
        Map<String, String> reportParams = params;
        if (reportParams == null) {
            reportParams = new HashMap<String, String>();
        }
        // NAME, CODE, DATE and APP_VERSION are always overwritten, and APP only when the caller
        // gave none. DATE has minute precision: ten digits in yyMMddHHmm.
        reportParams.put("NAME", report.getName());
        reportParams.put("CODE", Integer.toString(report.getCode()));
        reportParams.put("DATE", formatDate("yyMMddHHmm", now()));
        if (!reportParams.containsKey("APP")) {
            reportParams.put("APP", appType.toString());
        }
        // agregamos version de la aplicacion
        reportParams.put("APP_VERSION", configParams.get("APP_VERSION"));
        return reportParams;
    }

    /**
     * @return devuelve la fecha de ahora.
     */
    protected Date now() {
        // Protected so a subclass can supply another time for DATE and for archive names.
        return new Date();
    }

    /**
     * Cannot be overridden; delegates to setupDirectories.
     */
    protected final void initDirectories() {
        setupDirectories();
    }

    /**
     * Initialize directories. Use createDir to create directories, don't use "new File(..)".
     */
    protected void setupDirectories() {
        // Every folder is created under configDir. mkdirs failures go unreported apart from the
        // output folder check below.
        tempDir = createDir(TEMP_DIR_NAME);
        interDir = createDir(INTER_DIR_NAME);
        outputDir = createDir(OUTPUT_DIR_NAME);
        reportDir = createDir("rptDir");
        if (!outputDir.exists()) {
            logger.error("HEALTH REPORTS WILL NOT WORK, FOLDER PERMISSION PROBLEM");
        }
    }

    private File createDir(String dirname) {
        // The path is relative to the working directory when configDir is the plain "health";
        // existing folders are kept as they are.
        File dir = new File(configDir, dirname);
        dir.mkdirs();
        return dir;
    }

    private static File[] listFilesSafe(File dir) {
        // listFiles gives null for a missing folder or an I/O error; callers get an empty array
        // instead.
        File[] files = dir.listFiles();
        return files != null ? files : new File[0];
    }

    protected final void clearTempDir() {
        // Deletes only top-level entries; File.delete cannot remove a subfolder that still has
        // content.
        File[] files = listFilesSafe(tempDir);
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
    }

    public final File[] getReportFiles() {
        // Matches files whose name contains .zip anywhere, not only at the end (for example
        // a.zip.tmp); folders are excluded.
        File[] files = this.outputDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.getName().indexOf(".zip") != -1;
            }
        });
        return files != null ? files : new File[0];
    }

    public final ReportFileInfo[] getReportFilesInfo() {
        // Parses each archive and drops any that cannot be read, after copying it aside or
        // deleting it.
        return validateAndFilter(getReportFiles());
    }

    public final ReportFileInfo getReportFileInfo(File file) {
        try {
            // An archive is valid when HealthJsonReport can read it and yields a non-null entry
            // map; errors are logged and give null.
            NamedMap<String> entries = new HealthJsonReport().readFile(file);
            if (entries.getEntries() != null) {
                return new ReportFileInfo(file, entries.getEntries());
            }
        } catch (Exception e) {
            logError(e);
        }
        return null;
    }

    private final ReportFileInfo[] validateAndFilter(File[] files) {
        List<ReportFileInfo> infos = new ArrayList<ReportFileInfo>();
        for (int i = 0; files != null && i < files.length; i++) {
            try {
                ReportFileInfo info = getReportFileInfo(files[i]);
                if (info != null) {
                    infos.add(info);
                    continue;
                }
                // esta invalido: lo copiamos a la carpeta "invalid", si falla lo borramos.
                FileInputStream in = null;
                FileOutputStream out = null;
                try {
                    // Invalid archives are copied into an "invalid" folder next to them; if the
                    // copy fails, the file is deleted instead. Only valid archives are returned.
                    File invalidDir = new File(files[i].getParentFile(), "invalid");
                    invalidDir.mkdir();

                    in = new FileInputStream(files[i]);
                    out = new FileOutputStream(new File(invalidDir, files[i].getName()));
                    Resources.copy(in, out);
                    logInfo("Report:" + files[i] + " is invalid, moving to invalid!!");
                } catch (Exception e) {
                    logInfo("Report:" + files[i] + " is invalid, deleting file!!");
                    files[i].delete();
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }

                }

            } catch (Exception e) {
                logError(e);
            }
        }
        return infos.toArray(new ReportFileInfo[infos.size()]);
    }

    /**
     * Comprime los archivos completos en el zip indicado.
     */
    private boolean zipFiles(String[] zipFiles, String archiveName, boolean fullPath, ReportContext context) {
        // -1 means whole files, with no tail trimming.
        return compressZIP(zipFiles, archiveName, fullPath, context, -1);
    }

    public static boolean compressZIP(String[] fileNames, String archiveName, boolean fullPath, ReportContext context, long lastBytes) {
        // This index is where a path under the working directory becomes relative. For working
        // directory /work, new File(".").getAbsolutePath() is /work/., length 7, giving 6, so
        // /work/health/x.txt becomes entry health/x.txt. Paths must be absolute and below the
        // working directory.
        int fullPathPos = new File(".").getAbsolutePath().length() - 1;
        int messages = 0;
        // 10 KiB copy buffer.
        byte[] buf = new byte[1024 * 10];
        boolean rc = true;
        ZipOutputStream stream = null;
        try {
            stream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(archiveName)));
            StringBuilder itemMessages = new StringBuilder();
            for (int i = 0; i < fileNames.length; i++) {
                File file = new File(fileNames[i]);
                // Missing files are skipped and listed as NOT included in the log message, without
                // making the result false.
                if (file.exists()) {
                    if (fullPath) {
                        stream.putNextEntry(new ZipEntry(fileNames[i].substring(fullPathPos)));
                    } else {
                        // Without fullPath, the entry is the bare file name after the last
                        // separator.
                        String sFileName = fileNames[i].substring(fileNames[i].lastIndexOf(System.getProperty("file.separator")) + 1);
                        stream.putNextEntry(new ZipEntry(sFileName));
                    }

                    FileInputStream fileIn = new FileInputStream(file);
                    // With lastBytes set, only the file's tail goes in: a 50000-byte file with
                    // lastBytes 20000 skips 30000 bytes, and a file shorter than lastBytes goes in
                    // whole.
                    if (lastBytes != -1) {
                        long skip = file.length() - lastBytes;
                        fileIn.skip(skip >= 0 ? skip : 0);
                    }
                    try {
                        int len;
                        while ((len = fileIn.read(buf, 0, 1024 * 10)) != -1) {
                            stream.write(buf, 0, len);
                        }
                    } catch (Exception e) {
                        System.out.println("Error on file:" + fileNames[i]);
                        e.printStackTrace();
                    } finally {
                        fileIn.close();
                    }
                    itemMessages.append("zip file included:" + fileNames[i] + '\n');
                } else {
                    itemMessages.append("zip file NOT included:" + fileNames[i] + '\n');
                }
            }
            context.logInfo(itemMessages.toString());
        } catch (IOException ioe) {
            ioe.printStackTrace();
            rc = false;
        } finally {
            try {
                // stream is null when the archive file could not be opened; the exception from
                // close is then swallowed.
                stream.close();
            } catch (Exception ignore) {
            }
        }
        return rc;
    }

    /**
     * Devuelve el directorio temporal.
     */
    @Override
    public final File getTempDir() {
        return tempDir;
    }

    /**
     * @return Ultimo reporte generado de forma local.
     */
    public File getLastReportFile() {
        return lastReportFile;
    }

    /**
     * Devuelve el directorio de salida de los reportes.
     */
    @Override
    public final File getOutputDir() {
        return outputDir;
    }

    @Override
    public void logInfo(String info) {
        if (logger != null) {
            logger.info(info);
        } else {
            System.out.println(info);
        }
    }

    @Override
    public void logError(Throwable t) {
        if (logger != null) {
            logger.error("Error on report", t);
        } else {
            t.printStackTrace();
        }
    }

    /**
     * Genera reporte zipeando los temporales.
     *
     * @param reportName nombre del reporte
     * @see #archiveTempReports(String)
     */
    protected final File archiveReport(String reportName) {
        return archiveTempReports(reportName);
    }

    /**
     * Recibe el nombre del reporte a generar/generado para preparar los temporales.
     *
     * @param reportName nombre del reporte
     */
    protected final void clearPending(String reportName) {
        // The report name is not used; every report clears the same temp folder.
        clearTempDir();
    }

    /**
     * Genera el reporte en zip con el nombre <code>fecha_name.zip</code>.
     * Archiva los archivos temporales.
     *
     * @param name Nombre para el reporte
     * @return el reporte generado
     */
    private final File archiveTempReports(String name) {

        // Files in temp are collected before the inter folder is emptied and refilled.
        File[] pending = listFilesSafe(tempDir); // get pending
        File[] reports = listFilesSafe(interDir); // clear inter dir
        for (int j = 0; j < reports.length; j++) {
            reports[j].delete();
        }
        interDir.mkdirs();
        for (int j = 0; j < pending.length; j++) {
            // Only plain files are moved; subfolders of temp stay behind.
            if (pending[j].isFile()) {
                pending[j].renameTo(new File(interDir, pending[j].getName()));
            }
        }
        reports = listFilesSafe(interDir);
        String[] fileNames = new String[reports.length];
        for (int j = 0; j < reports.length; j++) {
            fileNames[j] = reports[j].getAbsolutePath();
        }

        // No archive is made when inter is empty, and lastReportFile then keeps its earlier value.
        if (fileNames.length != 0) {
            lastReportFile = new File(outputDir.getAbsolutePath(), buildArchiveName(name));
            zipToFile(fileNames, lastReportFile);
        }

        // Inter is emptied after zipping so its files do not carry over into the next report.
        reports = listFilesSafe(interDir);
        for (int j = 0; j < reports.length; j++) {
            reports[j].delete();
        }

        // Purging runs after every archive, including the one just written.
        purgeOldReports();
        return lastReportFile;
    }

    protected void zipToFile(String[] fileNames, File zipFile) {
        zipFiles(fileNames, zipFile.getAbsolutePath(), false, this);
    }

    /**
     * Construye el nombre del archivo.
     *
     * @param name nombre del reporte.
     */
    private final String buildArchiveName(String name) {
        // fecha_nombre.zip
        return formatDate("yyyyMMdd_HHmmss", now()) + "_" + name.toLowerCase() + ".zip";
    }


    /**
     * Elimina los reportes segun maximo peso de la carpeta y antiguedad.
     */
    private final void purgeOldReports() {
        // Makes two passes over the output folder's archives: first by age, then by total size.
        File files[] = getReportFiles();
        // menos de 10 dias
        long maxLife = 10 * 24 * 3600000L;
        // 10 days is 864,000,000 ms, measured from each archive's last modification time.
        long curTime = System.currentTimeMillis();
        for (int i = 0; files != null && i < files.length; i++) {
            long life = curTime - files[i].lastModified();
            if (life > maxLife) {
                files[i].delete();
            }
        }
        // control de tamanio
        long maxFolderSize = 100 * 1024 * 1024L;
        // -1 forces a first pass that only measures. Each later pass deletes the first listed
        // archive and measures again, until the total is at most 100 MiB (104,857,600 bytes).
        long folderSize = -1;
        while (folderSize == -1 || folderSize > maxFolderSize) {
            if (folderSize != -1) {
                // eliminamos el primero de la lista
                files = getReportFiles();
                // Which archive comes first depends on the file system's listing order, not on
                // age.
                files[0].delete();
            }
            files = getReportFiles();
            folderSize = 0;
            for (int i = 0; files != null && i < files.length; i++) {
                folderSize += files[i].length();
            }
        }
    }

    public void setOutputDir(File outputDir) {
        this.outputDir = outputDir;
    }

    /**
     * vacia recursivamente el directorio temporal.
     */
    protected void cleanupTempTree() {
        // Recursive and not stopping on errors, so every deletable entry under temp is removed
        // while the temp folder itself remains.
        emptyDirectory(tempDir.getAbsolutePath(), true, false);
    }

    void setMinDumpInterval(long seconds) {
        // Takes seconds and stores millis: 45 gives 45000.
        this.minDumpIntervalMillis = seconds * 1000;
    }

    /**
     * Vacia el directorio indicado.
     *
     * @param path ruta del directorio
     * @param recursive si tambien se vacian y borran los subdirectorios
     * @param stopOnError si se corta ante el primer fallo
     * @return {@code true} si el directorio existia y se recorrio
     */
    private static boolean emptyDirectory(String path, boolean recursive, boolean stopOnError) {
        // Returns false only when path is not an existing folder. With stopOnError false, a failed
        // delete is printed and the walk goes on, still returning true.
        File dir = new File(path);
        if (dir.exists() && dir.isDirectory()) {
            File[] files = listFilesSafe(dir);
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // Subfolders are emptied first and then deleted, since File.delete removes only
                // empty folders.
                if (file.isDirectory() && recursive) {
                    if (!emptyDirectory(path + File.separator + file.getName(), recursive, stopOnError)) {
                        System.out.println("Fallo al vaciar directorio " + path + File.separator + file.getName());
                        if (stopOnError) {
                            return false;
                        }
                    } else if (!file.delete()) {
                        System.out.println("Fallo al borrar directorio " + file.getName());
                        if (stopOnError) {
                            return false;
                        }
                    }
                } else if (!file.delete()) {
                    System.out.println("Fallo al borrar archivo " + file.getName());
                    if (stopOnError) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    class DelayedReportWorker extends PeriodicTask {

        /**
         * FIFO queue whose adds and removes lock on the list itself. queueDump adds only when the
         * list is empty, so it holds at most one dump.
         */
        List<PendingDump> pendingDumps = new ArrayList<PendingDump>(5);

        /**
         * True while doWork runs; volatile so hasPendingDumps on another thread sees the change.
         */
        volatile boolean dumping;

        /**
         * Constructor generico.
         */
        public DelayedReportWorker() {
            // The thread name carries the creation time; the worker runs at lowest priority with a
            // 60-second interval and starts at once.
            super("DelayedReportWorkerThread" + new java.util.Date(), false);
            setPriority(Thread.MIN_PRIORITY);
            setInterval(60000);
            start();
        }

        /**
         * generar el reporte
         */
        @Override
        protected void doWork() {

            dumping = true;

            if (!pendingDumps.isEmpty()) {
                // Each dump is taken under the queue lock but generated outside it, so queueDump
                // is not blocked while a report is built.
                while (!pendingDumps.isEmpty()) {
                    PendingDump pending = null;
                    synchronized (pendingDumps) {
                        if (!pendingDumps.isEmpty()) {
                            pending = pendingDumps.remove(0);
                        }
                    }

                    // synconize outside because elements
                    // are not going to be deleted by another thread.
                    if (pending != null) {
                        ReportingManager.this.generateReport(pending.reportId, pending.params);
                    }
                }
                // Uploads once after the queue is drained, not after each report.
                ReportingManager.this.uploadReports();
            } else {
                // solo en el caso de que no queden reportes por generar.
                synchronized (configParams) {
                    if (pendingDumps.isEmpty()) {
                        shutdown(); // ya me encargo de borrar el thread
                        delayedWorker = null;
                    }
                }
            }

            dumping = false;
        }

        /**
         * Error durante la operacion.
         *
         * @param t throwable
         */
        @Override
        protected void onError(Throwable t) {
            logError(t);
        }

        /**
         * Genera tarea para dumpear el reporte.
         *
         * @param reportId codigo del reporte
         * @param params parametros del reporte
         * @return true si fue agregado a la cola
         */
        protected boolean queueDump(int reportId, Map<String, String> params) {

            // A dump must pass two gates: a per-DESC suppression time and a global rule.
            boolean allowDump = true;

            long now = System.currentTimeMillis();

            // NEXT_DUMP_TIME is an absolute time in epoch millis until which dumps with the same
            // DESC are refused. If it is sent as now+60000, a second dump with that DESC 30
            // seconds later is refused. A non-numeric value throws NumberFormatException.
            String suppressInterval = params.get("NEXT_DUMP_TIME");

            if (suppressInterval != null && nextDumpTimes.containsKey(params.get("DESC"))) {
                allowDump = now > nextDumpTimes.get(params.get("DESC"));
            }

            // The suppression time is stored as soon as this DESC passes, even if the global rule
            // below then refuses the dump.
            if (suppressInterval != null && allowDump) {
                nextDumpTimes.put(params.get("DESC"), Long.parseLong(suppressInterval));
            }

            // Global rule: a dump is accepted only with an empty queue and more than
            // minDumpIntervalMillis since the last accepted dump. With 30000, requests at 0 s and
            // 31 s pass and one at 10 s is dropped.
            if (pendingDumps.isEmpty() && allowDump && (now - lastDumpTime > minDumpIntervalMillis)) {
                lastDumpTime = now;
                synchronized (pendingDumps) {
                    pendingDumps.add(new PendingDump(reportId, params));
                }
                this.signal();
                return true;
            } else {
                logInfo("Ignore health reporting info");
                return false;
            }
        }
    }

    class PendingDump {

        final Integer reportId;

        /**
         * The caller's map itself, not a copy; fillReportParams writes into it when the dump runs.
         */
        final Map<String, String> params;

        public PendingDump(int reportId, Map<String, String> params) {
            this.reportId = reportId;
            this.params = params;
        }
    }

    static String formatDate(String format, Date date) {
        // A new formatter is built on each call, since SimpleDateFormat is not safe to share
        // between threads.
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern(format);
        formatter.setLenient(false);
        return formatter.format(date);
    }

    static Date parseDate(String format, String date) throws ParseException {
        // Non-lenient, so out-of-range fields such as month 13 throw ParseException instead of
        // rolling over.
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern(format);
        formatter.setLenient(false);
        return formatter.parse(date);
    }

}
