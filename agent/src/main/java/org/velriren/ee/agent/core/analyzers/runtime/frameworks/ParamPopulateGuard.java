/*
 * Flags request parameters whose names reach a class property, once the populate method of the
 * RequestUtils class named through LibraryPackages.APACHE returns. createVisitor wraps only that
 * class, and PopulateMethodVisitor attaches an exit-phase callback to the matching concrete
 * populate method. reportClassParameters then scans the current request's parameter names and
 * prints to stderr for each hit.
 */
package org.velriren.ee.agent.core.analyzers.runtime.frameworks;

import java.util.regex.Pattern;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.dataflow.asm.sources.CallbackAdviceAdapter;

/**
 * Tries to detect attempts to manipulate the classloader by exploiting the bean
 * populate functionality of Struts.
 */
public class ParamPopulateGuard {

    // parameter names that access a "class" property
    public static final Pattern CLASS_PROPERTY_PATTERN = Pattern
            .compile("(.*\\.|^|.*|\\[('|\"))[c|C]lass(\\.|('|\")]|\\[).*");

    private static final String requestUtilsClassName = LibraryPackages.APACHE
            .qualify(".struts.util.RequestUtils");

    public static void reportClassParameters() {
        HttpRequest request = ContextHolder.getHttpRequest();
        // Without a current request nothing is scanned and nothing is printed.
        if (request != null) {
            for (String k : request.getParameterMap().keySet()) {
                // find() succeeds when "class" or "Class" is followed by '.', '[', '] or "]. So
                // "class.classLoader" and "bean['class']" match, while "classic" does not.
                if (CLASS_PROPERTY_PATTERN.matcher(k).find()) {
                    System.err.println("Vulnerability found");
                }
            }
        }
    }

    public ClassVisitor createVisitor(ClassVisitor inner, InstrumentationHelper helper) {
        if (helper.getClassName().equals(requestUtilsClassName)) {
            inner = new PopulateMethodVisitor(inner);

        }
        return inner;
    }

    private class PopulateMethodVisitor extends ClassVisitor {
        PopulateMethodVisitor(ClassVisitor cv) {
            super(DataflowProxy.API, cv);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                String[] exceptions) {
            MethodVisitor inner = super.visitMethod(access, name, desc, signature, exceptions);
            if ("populate".equals(name)
                    && "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljavax/servlet/http/HttpServletRequest;)V"
                            .equals(desc)) {
                // Only methods that InstrumentationHelper.isConcrete accepts get the callback, and
                // it runs in the ON_EXIT phase, after populate has finished.
                if (InstrumentationHelper.isConcrete(access)) {
                    inner = new CallbackAdviceAdapter(inner, access, name, desc,
                            ParamPopulateGuard.class).setCallbackPhase(CallbackAdviceAdapter.CallbackPhase.ON_EXIT);
                }
            }
            return inner;
        }

    }

}
