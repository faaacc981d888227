/*
 * Rewrites servlet container classes while they are loaded, giving each supported server a method
 * visitor that injects or reorders filters. The constructor records the server type on
 * Applications, and visitMethod picks an adapter by server type and method name. A method that
 * matches no rule passes through unchanged. For Tomcat 6, a flag set while visiting
 * addFilterMapBefore is read later, when start is visited.
 */
package org.velriren.ee.agent.core.classloader;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;

import org.velriren.ee.agent.core.devtool.DevtoolFilterRegistrar;
import org.velriren.ee.agent.core.devtool.FilterChainReorderer;
import org.velriren.ee.agent.core.jrun.JrunDevtoolFilterVisitor;
import org.velriren.ee.agent.core.tomcat.TomcatDevtoolFilterVisitor;
import org.velriren.ee.agent.core.filter.undertow.UndertowFilterInjector;
import org.velriren.ee.agent.core.filter.weblogic.WebLogicFilterVisitor;
import org.velriren.ee.agent.core.filter.websphere.WebSphereFilterOrderVisitor;
import org.velriren.ee.agent.core.filter.websphere.WebSphereFilterRegisterVisitor;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.ServerType;
import org.velriren.ee.commons.app.services.DataflowProxy;

/**
 * Modifies servlet container classes so that filters get registered.
 */
public class ServerFilterVisitor extends ClassVisitor {
  private final ServerType serverType;
  private final String owner;
  /**
   * Depends on visit order: it is true only if addFilterMapBefore was visited before start in this
   * class.
   */
  private boolean addFilterMapSeen = false;

  /**
   * Creates a ServerFilterVisitor instance for a server type.
   *
   * @param cv the delegate class visitor
   * @param serverType the server type
   * @param methodOwnerForCallback the internal name of the visited class
   */
  public ServerFilterVisitor(ClassVisitor cv, ServerType serverType, String methodOwnerForCallback) {
    super(DataflowProxy.API, cv);
    this.serverType = serverType;
    owner = methodOwnerForCallback;
    // Sets the application-wide server type as soon as this visitor is built, before any method is
    // visited.
    Applications.setServerType(serverType);
  }

  /**
   * Wraps the server methods that set up the filters.
   *
   * @param access the method's access flags
   * @param name the method's name
   * @param descriptor the method's descriptor
   * @param signature the method's signature
   * @param exceptions the internal names of the method's possible exceptions
   * @return the target MethodVisitor, which will receive the method data
   */
  @Override
  public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
      String[] exceptions) {
    // Matched by owner rather than server type, so FilterChainContents.addFilter is wrapped for
    // filter ordering whatever serverType was passed.
    if ("addFilter".equals(name) &&  "com/ibm/ws/webcontainer/filter/FilterChainContents".equals(owner)) {
      MethodVisitor mv = cv.visitMethod(access, name, descriptor, signature, exceptions);
      return new WebSphereFilterOrderVisitor(mv);
    } else if (this.serverType == ServerType.TOMCAT7 || this.serverType == ServerType.TOMCAT8) {
      if ("startInternal".equals(name)) {
        MethodVisitor mv = cv.visitMethod(access, name, descriptor, signature, exceptions);
        return new TomcatDevtoolFilterVisitor(mv, this.serverType, true);
      }
    } else if (this.serverType == ServerType.UNDERTOW) {
      if ("createServletsAndFilters".equals(name)) {
        MethodVisitor mv = cv.visitMethod(access, name, descriptor, signature, exceptions);
        return new UndertowFilterInjector(mv, this.serverType);
      }
    } else if (this.serverType == ServerType.TOMCAT6) {
      // There is no return here: addFilterMapBefore itself passes through unchanged, and only its
      // presence is recorded.
      if ("addFilterMapBefore".equals(name)) {
        this.addFilterMapSeen = true;
      }
      if ("start".equals(name)) {
        MethodVisitor mv = cv.visitMethod(access, name, descriptor, signature, exceptions);
        return new TomcatDevtoolFilterVisitor(mv, this.serverType, this.addFilterMapSeen);
      }
    } else if (this.serverType == ServerType.JETTY) {
      // Jetty gets two hooks: doStart registers the devtool filter and setFilterMappings reorders
      // the chain.
      if ("doStart".equals(name)) {
        MethodVisitor mv = cv.visitMethod(access, name, descriptor, signature, exceptions);
        return new DevtoolFilterRegistrar(mv);
      } else if ("setFilterMappings".equals(name)) {
        MethodVisitor mv = cv.visitMethod(access, name, descriptor, signature, exceptions);
        return new FilterChainReorderer(mv);
      }
    } else if (this.serverType == ServerType.JRUN) {
      if ("init".equals(name)) {
        MethodVisitor mv = cv.visitMethod(access, name, descriptor, signature, exceptions);
        return new JrunDevtoolFilterVisitor(mv);
      }
    } else if (serverType == ServerType.WEBSPHERE_LIBERTY) {
      if ("initFilterConfigs".equals(name)) {
        MethodVisitor mv = cv.visitMethod(access, name, descriptor, signature, exceptions);
          return new WebSphereFilterRegisterVisitor(mv, false);
      }
    } else if (serverType == ServerType.WEBSPHERE) {
        // Plain WebSphere wraps every constructor of the visited class, passing true where Liberty
        // passes false.
        if ("<init>".equals(name)) {
            MethodVisitor mv = cv.visitMethod(access, name, descriptor, signature, exceptions);
          return new WebSphereFilterRegisterVisitor(mv, true);
        }
    } else if ("<init>".equals(name) && !"com/ibm/ws/webcontainer/filter/FilterChainContents".equals(owner)) {
      if (serverType == ServerType.WEBLOGIC) {
        MethodVisitor mv = cv.visitMethod(access, name, descriptor, signature, exceptions);
        return new WebLogicFilterVisitor(mv);
      }
    }
    // Default pass-through, also reached when a server branch matched but the method name did not.
    return super.visitMethod(access, name, descriptor, signature, exceptions);
  }
}
