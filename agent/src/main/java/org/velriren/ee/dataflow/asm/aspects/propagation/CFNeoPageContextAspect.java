/*
 * Records the current page name and line number of a page context in the LocalDataFlow obtained
 * from ContextHolder.
 */
package org.velriren.ee.dataflow.asm.aspects.propagation;

import java.lang.reflect.Method;

import org.velriren.ee.commons.agent.services.dataflow.LocalDataFlow;
import org.velriren.ee.commons.app.ContextHolder;

public class CFNeoPageContextAspect {
    public static final String INTERNAL_NAME = CFNeoPageContextAspect.class.getName().replace(".", "/");

    public void setPage(Object page) {
        LocalDataFlow flow = ContextHolder.getLocalDataFlow();
        flow.setViewName(String.valueOf(page));
    }

    /**
     * Stores lineNo first, then reflectively forwards setCurrentLineNo to _this and writes
     * getPage().getPagePath() into the view name. Any reflective failure, including a null page,
     * is printed and swallowed, and the line stays updated.
     */
    public static void setCurrentLineNo(Object _this, int lineNo) {
        LocalDataFlow flow = ContextHolder.getLocalDataFlow();
        flow.setViewLine(lineNo);
        try {
            Class<?> clazz = _this.getClass();
            Method m = clazz.getMethod("setCurrentLineNo", new Class<?>[] { int.class });
            m.invoke(_this, new Object[] {lineNo});

            Method pageM = clazz.getMethod("getPage");
            Object pager = pageM.invoke(_this);
            Method pm = pager.getClass().getMethod("getPagePath");
            String page = (String) pm.invoke(pager);
            flow.setViewName(page);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
