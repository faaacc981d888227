/*
 * Handles devtool control requests under the "control/" path. It tests the remaining path against
 * fixed prefixes joined with each valid vulnerability type or each origin type. A match changes
 * analyzer or input detection and protection policies, analyzer or system properties, or exclusion
 * rules, or it runs a small command. Most changes go through the AnalyzerStatus returned by
 * getAnalyzer and are persisted at once with saveConfig. The reply is short text, and null means
 * no branch matched; dispatch also maps any exception thrown here to null.
 */
package org.velriren.ee.devtool.configpage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.analyzers.AnalyzerStatus;
import org.velriren.ee.commons.analyzers.DetectionPolicy;
import org.velriren.ee.commons.analyzers.Exclusion;
import org.velriren.ee.commons.analyzers.InputStatus;
import org.velriren.ee.commons.analyzers.Inputs;
import org.velriren.ee.commons.analyzers.ProtectionPolicy;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.threat.Vulnerability;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class ControlServlet extends DevtoolServlet
{

    public static final String CONTROL_PREFIX = "control/";
    public static final String ANALYZERS_STATUS_PREFIX = "analyzers/status/";
    public static final String INPUTS_STATUS_PREFIX = "inputs/status/";
    public static final String ANALYZERS_BLOCKING_PREFIX = "analyzers/blocking/";
    public static final String ANALYZERS_CMD_PREFIX = "analyzers/cmd/";
    public static final String ANALYZERS_HIDE_PREFIX="analyzers/hide/";
    private static final String CMD_PREFIX = "cmd/";
    
    /**
     * Used only by the cmd/log branch, which writes the client-supplied message at warn level.
     */
    private static Logger CONTROL_LOG = LoggerFactory.getLogger( "ControlServlet" );
    
    public ControlServlet()
    {
        super( CONTROL_PREFIX  );
    }

    @Override
    public String handle( String relativePath, DevTool.Configuration configuration )
    {
        // Prefixes are checked type by type with startsWith, so the first type whose prefixed path
        // matches decides the branch.
        for ( VulnerabilityType type : VulnerabilityType.valid() )
        {
            if ( relativePath.startsWith( ANALYZERS_STATUS_PREFIX+type.toString() ) )
            {
                // The skipped length covers the prefix, the type name and one separator, so
                // "analyzers/status/<TYPE>/enable" leaves "enable".
                return applyAnalyzerPolicy( type, false, relativePath.substring( ( ANALYZERS_STATUS_PREFIX+type.toString() ).length() + 1 ) );
            }
            if ( relativePath.startsWith( ANALYZERS_BLOCKING_PREFIX+type.toString() ) )
            {
                // A path with "LIBRARY-" never starts with "analyzers/blocking/<TYPE>", so library
                // requests reach the next branch instead.
                return applyAnalyzerPolicy( type, true, extractValue( relativePath, type, false ) );
            }
            if ( relativePath.startsWith( ANALYZERS_BLOCKING_PREFIX+"LIBRARY-"+type.toString() ) )
            {
                // valueOf throws on an unknown policy name, and dispatch turns that into a null
                // reply.
                ProtectionPolicy protectionPolicy = ProtectionPolicy.valueOf( extractValue( relativePath, type, true )  );
                Application app = ContextHolder.getApplication();
                // The rule changes only when both the application and its library rule exist, but
                // the reply is returned either way and nothing is saved.
                if ( app != null && app.getLibraryRule( type ) != null )
                {
                    app.getLibraryRule( type ).setProtectionPolicy( protectionPolicy );
                }
                return type.toString() + " protection:" + protectionPolicy;
            }
            if ( relativePath.startsWith( ANALYZERS_CMD_PREFIX+type.toString() ) )
            {
                // The command gets an empty parameter map, and no configuration is saved
                // afterwards.
                String command = relativePath.substring( ( ANALYZERS_CMD_PREFIX+type.toString() ).length() + 1 );
                getAnalyzer( type ).command( command, Collections.<String, String> emptyMap() );
                return "OK";
            }
        }
        for ( VulnerabilityOriginType type : VulnerabilityOriginType.values() )
        {
            if ( relativePath.startsWith( INPUTS_STATUS_PREFIX+type.toString() ) )
            {
                return applyInputPolicy( type, relativePath.substring( ( INPUTS_STATUS_PREFIX+type.toString() ).length() + 1 ) );
            }
        }
        if (relativePath.startsWith("configuration/")) {
            // For example, "configuration/a.b/x" gives ["a.b","x"]. split drops trailing empty
            // strings, so "configuration/" yields a single empty segment and the reply is "KO".
            String[] split = relativePath.substring("configuration/".length()).split("/");
            if (split.length == 0 || (split.length==1 && split[0].length()==0) ) {
                return "KO";
            }
            if (split.length==1) {
                // A missing value becomes null, which the setters treat as a request to remove the
                // property.
                split = new String[] {split[0], null };
            }
            // The name is an analyzer property when findType matches it, and is otherwise treated
            // as a JVM system property.
            if (findType(split[0]) != null) {
                return setAnalyzerProperty(split);
            } else {
                return setSystemProperty(split);
            }
        } else
        if (relativePath.startsWith(ANALYZERS_HIDE_PREFIX)) {
            // This expects "<TYPE>/<hash>".
            String[] split = relativePath.substring(ANALYZERS_HIDE_PREFIX.length()).split("/");
            // If the type is unknown, control falls through to the final null.
            VulnerabilityType type = findType(split[0]);
            if (type != null && getAnalyzer(type)!=null) {
                AnalyzerStatus status = getAnalyzer(type).getStatus();
                Exclusion exclusion = new Exclusion();
                exclusion.setActionType(Exclusion.ActionType.IGNORE);
                // The hash must be a decimal long; a missing or non-numeric segment throws, and
                // dispatch returns null.
                long hash = Long.parseLong(split[1]);
                exclusion.setHash(hash);                
                status.addExclusionRule(exclusion);
                getConfigurationService().saveConfig();
                // The exclusion only hides future findings, so matching entries are also removed
                // from the in-memory devtool data so they disappear from the toolbar. For
                // dependencies, the static per-server dependency lists are cleared as well.
                for (DevtoolData data : configuration.devtoolData) {
                    if (type == VulnerabilityType.DEPENDENCY) {
                        removeByHash(data.getVulnerableDependencies(), hash);
                        for (List serverDeps : DevtoolData.getServerDependencies().values())
                        removeByHash(serverDeps, hash);
                    } else {
                        removeByHash(data.getVulnerabilities(), hash);
                    }    
                }
               
                return "reloadToolbar";
            }
            
        } else 
        if (relativePath.startsWith(CMD_PREFIX)) {
            String str = relativePath.substring(CMD_PREFIX.length());
            if (str.startsWith("log/")) {
                String msg = str.substring("log/".length());
                // The message is URL-decoded before it is logged.
                CONTROL_LOG.warn(decodeParam(msg));
                return "OK";
            } else if (str.startsWith("logFile/")) {
                return org.velriren.ee.commons.app.Logger.fileToString();
            } else if (str.startsWith("configDir/")) {
                str = str.substring("configDir/".length());
                // Absolute names and any ".." segment are rejected before the name is resolved
                // against the config directory.
                if (!isWithinConfigDir(str)) {
                    return "KO";
                }
                try {
                    // The whole file is returned as a string, and any IOException gives "KO".
                    return IOUtils.toString(new FileInputStream(ConfigProperty.fileOnConfigDir(str)));
                } catch (IOException e) {
                   return "KO";
                } 
            } 
        }
        return null;
    }
    
    /**
     * Splits on both "/" and "\" so either separator counts. For example, "sub/app.conf" passes,
     * while "sub\..\x" and an absolute path fail.
     */
    private static boolean isWithinConfigDir(String name) {
        if (new File(name).isAbsolute()) {
            return false;
        }
        for (String segment : name.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }
    
    private String extractValue( String relativePath, VulnerabilityType type, boolean library )
    {
        // With library true, this skips "analyzers/blocking/LIBRARY-<TYPE>/"; otherwise it skips
        // "analyzers/blocking/<TYPE>/".
        return relativePath.substring( (ANALYZERS_BLOCKING_PREFIX+(library?"LIBRARY-":"") + type.toString() ).length() + 1 );
    }
    
    /**
     * Removes every element with the given hash, using iterator.remove so removal during traversal
     * does not throw ConcurrentModificationException.
     */
    private void removeByHash(Collection<? extends Vulnerability> in, long hash) {
        Iterator<? extends Vulnerability> iterator = in.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getHash() == hash) {
                iterator.remove();
            }
        }
    }
    
    private VulnerabilityType findType(String string) {
        for (VulnerabilityType type : VulnerabilityType.valid()) {
            // Matches the exact type name, or the lower-cased type name followed by a dot. For
            // example, "dependency.x" matches DEPENDENCY.
            if (string.equals(type.name()) || 
                    string.startsWith(type.name().toLowerCase() + ".")) {
                return type;
            }
        }
        return null;
    }
    
    /**
     * The whole first segment is the property key. The properties map is edited, written back with
     * setProperties and then persisted. The reply echoes the raw, undecoded value.
     */
    private String setAnalyzerProperty(String[] split) {
        VulnerabilityType type = findType(split[0]);
        AnalyzerStatus status = getAnalyzer(type).getStatus();
        Map<String,String> properties = status.getProperties();
        if (split[1] == null) {
            properties.remove(split[0]);
        } else {
            properties.put(split[0], decodeParam(split[1]));
        }
        status.setProperties(properties);
        getConfigurationService().saveConfig();
        return "Property " + split[0] + " set to " + split[1];
    }

    private String setSystemProperty(String[] split) {
        if (split[1] == null) {
            // A null value clears the property; otherwise the URL-decoded value is set.
            System.clearProperty(split[0]);
        } else {
            split[1] = decodeParam(split[1]);
            System.setProperty(split[0], split[1]);
        }
        // The change is also persisted; the map holds null when the property was cleared.
        getConfigurationService().saveSystemConfig(Collections.singletonMap(split[0], split[1]));
        ConfigProperty cp = ConfigProperty.fromPropertyName(split[0]);
        // Only properties known to ConfigProperty and marked reloadable are reported as taking
        // effect without a restart.
        if (cp!=null && cp.isReloadable()) {
            return "Property " + split[0] + " set to " + split[1]+", NO restart needed";
        } else {
            return "Property " + split[0] + " set to " + split[1]+", restart needed";
        }
    }

    /**
     * In protection mode, value must be a ProtectionPolicy constant name. Otherwise only "enable",
     * in any case, switches detection ON, and any other text such as "disable" or "x" switches it
     * OFF.
     */
    private String applyAnalyzerPolicy( VulnerabilityType type, boolean protection, String value )
    {
        AnalyzerStatus status = getAnalyzer( type ).getStatus();
        String str;
        if ( protection )
        {
            ProtectionPolicy protectionPolicy = ProtectionPolicy.valueOf( value );
            status.setProtectionPolicy( protectionPolicy );
            str = protectionPolicy.name();
        }
        else
        {
            boolean enable = value.equalsIgnoreCase( "enable" );
            status.setDetectionPolicy( enable ? DetectionPolicy.ON : DetectionPolicy.OFF );
            str = enable ? "enabled" : "disabled";
        }
        getConfigurationService().saveConfig();
        return type.toString() + ( protection ? " protection:" : " " ) + str;
    }
    
    /**
     * Works like the detection half of applyAnalyzerPolicy, but sets the application-level policy
     * of the InputStatus from Inputs.get.
     */
    private String applyInputPolicy( VulnerabilityOriginType type, String value )
    {
        InputStatus status = Inputs.get( type );
        boolean enable = value.equalsIgnoreCase( "enable" );
        status.setAppDetectionPolicy(enable ? DetectionPolicy.ON : DetectionPolicy.OFF);
        String str = enable ? "enabled" : "disabled";
        getConfigurationService().saveConfig();
        return type.toString() + " " + str;
    }
}
