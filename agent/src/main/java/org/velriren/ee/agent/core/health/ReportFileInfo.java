/*
 * Pairs a report file with a string map of metadata, whose keys are the constants below, and
 * declares the numeric report types. HdivAppType.getExceptionReport picks between two of them:
 * RT_AGT_EX for DA and EA, RT_APP_EX for the others.
 */
package org.velriren.ee.agent.core.health;

import java.io.File;
import java.util.Map;

public class ReportFileInfo {

    File file;
    Map<String, String> info;

    // Info map keys
    public static final String NAME = "NAME";
    public static final String CODE = "CODE";
    public static final String DATE = "DATE";
    public static final String RUNTIME_VERSION = "VERSION";
    public static final String DESCRIPTION = "DESC";
    public static final String DETAIL = "DETA";
    /**
     * The pattern runs from two-digit year down to minute, so a value formatted with it is ten
     * digits long.
     */
    public static final String DATE_FORMAT = "yyMMddHHmm";
    public static final String LICENSE = "LICENSE";
    public static final String FILE_SIZE = "FILE_SIZE";
    public static final String APP = "APP";
    public static final String APP_VERSION = "APP_VERSION";
    public static final String EX_MESSAGE = "EX_MESSAGE";
    public static final String EX_TYPE = "EX_TYPE";
    public static final String EX_CLASS = "EX_CLASS";
    public static final String EX_LINE = "EX_LINE";
    public static final String NEXT_DUMP_TIME = "NEXT_DUMP_TIME";

    public static final String LOG_DIR = "hdiv.log.dir";

    // report types
    public static final int RT_LITE = 1;
    public static final int RT_APP_EX = 2;
    public static final int RT_AGT_EX = 3;


    /**
     * Both references are stored as given, with no null check.
     */
    public ReportFileInfo(File file, Map<String, String> info) {
        this.file = file;
        this.info = info;
    }

    public File getFile() {
        return file;
    }

    public Map<String, String> getInfo() {
        return info;
    }

    @Override
    public String toString() {
        // Gives only the file name, without its path or the info map, and throws
        // NullPointerException if file is null.
        return file.getName();
    }
}
