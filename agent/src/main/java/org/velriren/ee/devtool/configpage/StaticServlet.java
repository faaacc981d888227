/*
 * Serves static devtool content under "static/". Paths starting with "help/" return the help text
 * named by the rest of the path. Any other path is read as an HTML file.
 */
package org.velriren.ee.devtool.configpage;

import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.devtool.DevtoolUtils;
import org.velriren.ee.resources.util.HelpResources;

public class StaticServlet extends DevtoolServlet {
    public static final String STATIC_PREFIX = "static/";
    private static final String HELP_PREFIX = "help/";
    /**
     * The full help path relative to the devtool root.
     */
    public static final String STATIC_HELP_PREFIX = STATIC_PREFIX + HELP_PREFIX;

    public StaticServlet() {
        super(STATIC_PREFIX);
    }

    @Override
    public String handle(String relativePath, DevTool.Configuration config) {
        if (relativePath.startsWith(HELP_PREFIX)) {
            String title = relativePath.substring(HELP_PREFIX.length());
            return HelpResources.readHelp(title);
        } else {
            // The "static/" prefix is put back because dispatch stripped it from relativePath.
            return DevtoolUtils.readHtmlFile(STATIC_PREFIX + relativePath);
        }
    }
}
