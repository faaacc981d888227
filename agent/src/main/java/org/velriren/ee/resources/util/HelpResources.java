package org.velriren.ee.resources.util;

import java.io.IOException;
import java.io.InputStream;

import org.velriren.ee.commons.IOUtils;

/**
 * Reads the help pages, which the agent jar holds in help/ under this package.
 */
public class HelpResources {

    private HelpResources() {
    }

    /**
     * The help page with this file name (see {@link VulnerabilityFile}), or null when there is none.
     */
    public static String readHelp(String title) {
        if (title.contains("..") || title.contains("/") || title.contains("\\")) {
            return null;
        }
        InputStream in = HelpResources.class.getResourceAsStream("help/" + title);
        if (in == null) {
            return null;
        }
        try {
            return IOUtils.toString(in);
        } catch (IOException e) {
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
