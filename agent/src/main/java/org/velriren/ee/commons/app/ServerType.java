/*
 * Lists the server and runtime kinds, one constant per kind.
 */
package org.velriren.ee.commons.app;

public enum ServerType {
    JETTY,
    TOMCAT6,
    TOMCAT7,
    TOMCAT8,
    WEBSPHERE,
    WEBLOGIC,
    UNDERTOW,
    JRUN,
    WEBSPHERE_LIBERTY,
    VERTX
}
