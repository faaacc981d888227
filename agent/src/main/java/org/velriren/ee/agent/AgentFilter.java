/*
 * Acts as a servlet filter that starts the agent without an Instrumentation instance and attaches
 * the servlet server hook to the current context class loader. It then creates the DevtoolFilter
 * by reflection and forwards init, doFilter and destroy to it.
 */
package org.velriren.ee.agent;

import java.io.IOException;
import java.lang.instrument.Instrumentation;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.velriren.ee.agent.core.analyzers.AgentStarter;
import org.velriren.ee.agent.core.classloader.AgentTransformer;

public class AgentFilter implements Filter {
  Filter delegate;

  private void initDelegate() {
    AgentStarter.start((Instrumentation) null);
    AgentTransformer.ServerHook.SERVLET.attach(Thread.currentThread().getContextClassLoader());

    try {
      delegate =
          (Filter)
              Class.forName("org.velriren.enterprise.agent.core.filter.DevtoolFilter").newInstance();
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void init(FilterConfig config) throws ServletException {
    initDelegate();
    // If reflective creation fails, only a stack trace is printed and delegate stays null, so init
    // turns that case into a ServletException here.
    if (delegate == null) {
      throw new ServletException("Unable to create the delegate filter");
    }
    delegate.init(config);
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    delegate.doFilter(request, response, chain);
  }

  @Override
  public void destroy() {
    delegate.destroy();
  }
}
