/*
 * Replaces the inherited client protection script with the contents of domaincheck.js from the
 * configuration directory when that file exists. The file is read as UTF-8. The
 * ${HDIV_CLIENT_PROTECTION_CONFIG} placeholder is replaced with buildConfigJson's output for the
 * same policy and block flag, and the result is wrapped in a script element. If the file is
 * missing or cannot be read, the superclass script is used instead.
 */
package org.velriren.ee.agent.core.analyzers.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.analyzers.ProtectionPolicy;
import org.velriren.ee.commons.config.ConfigProperty;

/**
 * Client protection analyzer that reads its script from domaincheck.js in the configuration directory.
 */
public class DomainCheckAnalyzer extends UntrustedClientAccessAnalyzer {

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getScript(ProtectionPolicy policy, boolean blockEnabled) {
        File file = ConfigProperty.fileOnConfigDir("domaincheck.js");
        try {
            // The file is read again on every call, so edits apply without a restart.
            if (file.exists()) {
                FileInputStream in = null;
                try {
                    in = new FileInputStream(file);
                    String code = new String(IOUtils.toByteArray(in), "UTF-8");
                    String configJson = buildConfigJson(policy, blockEnabled);
                    code = code.replace("${HDIV_CLIENT_PROTECTION_CONFIG}", configJson);
                    return "<script>" + code + "</script>";
                } finally {
                    // Closes the stream even when reading or building the config fails.
                    IOUtils.closeQuietly(in);
                }
            }
        } catch (FileNotFoundException e) {
            log.error("Error reading file: " + file.getPath(), e);
        } catch (IOException e) {
            log.error("Error reading file: " + file.getPath(), e);
        }
        return super.getScript(policy, blockEnabled);
    }
}
