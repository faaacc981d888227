/*
 * Base class for devtool request handlers. Each subclass fixes a segment that is appended to a
 * common devtool root. dispatch strips that base path and passes the rest to handle. Static
 * helpers look up shared services in ServiceRegistryFactory on each call and URL-decode
 * parameters.
 */
package org.velriren.ee.devtool.configpage;

import java.net.URLDecoder;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.agent.services.ConfigurationService;
import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.agent.services.SensitiveDataService;
import org.velriren.ee.commons.analyzers.Analyzer;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.threat.VulnerabilityType;

public abstract class DevtoolServlet
{
    
    final String basePath;

    public DevtoolServlet( String relativePath )
    {
        // For example, ControlServlet passes "control/", so its basePath ends with "control/".
        basePath = "/hdiv-devtool/" + relativePath;
    }

    /**
     * 
     * @param path - full request path, expected to start with basePath
     * @param config - devtool configuration
     * @return - null (when not applicable) or the response text
     */
    public String dispatch( String path, DevTool.Configuration config )
    {
        // A path outside basePath yields null, meaning this handler did not take the request.
        if ( path.startsWith( basePath ) )
        {
            try
            {
                return handle( path.substring( basePath.length() ), config );
            }
            catch ( Exception t )
            {
                // Any exception from handle is logged at info and reported as null, the same as an
                // unhandled path.
                LOG.info("Error while accepting path:"+path+" in servlet:"+this,t );
                return null;
            }
        }
        else
        {
            return null;
        }
    }
    
    /**
     * 
     * @param relativePath - path remaining after basePath
     * @param config - devtool configuration
     * @return - response text, or null when not handled
     */
    public abstract String handle( String relativePath, DevTool.Configuration config );

    static final Logger LOG = LoggerFactory.getLogger( "DevtoolServlet" );

    String decodeParam( String param )
    {
        // The single-argument URLDecoder.decode uses the platform default charset and turns "+"
        // into a space.
        return URLDecoder.decode( param );
    }

    
    protected static Analyzer getAnalyzer( VulnerabilityType type)
    {
        // The registry is queried on every call, so nothing is cached here.
        return ServiceRegistryFactory.get( Analyzers.class ).getAnalyzer( type );
    }
    protected static final SensitiveDataService getSensitiveDataService()
    {        
        return ServiceRegistryFactory.get( SensitiveDataService.class );
    }
    protected ConfigurationService getConfigurationService() {
        return ServiceRegistryFactory.get(ConfigurationService.class);
    }
}
