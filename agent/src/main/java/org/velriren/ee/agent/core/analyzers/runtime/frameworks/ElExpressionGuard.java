/*
 * Watches EL expression evaluation in the class that LibraryPackages.SPRING.qualify names.
 * createVisitor wraps only that class, and EvaluateMethodVisitor adds a callback with two String
 * parameter types to the evaluate, evaluateString, evaluateBoolean and evaluateInteger overloads
 * it recognizes. reportAttack ignores strings without an expression opener and writes a line to
 * stderr for each blocked marker found.
 */
package org.velriren.ee.agent.core.analyzers.runtime.frameworks;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.dataflow.asm.sources.CallbackAdviceAdapter;

/**
 * Tries to detect attempts to inject malicious code via EL expressions. Only
 * the methods that evaluate expressions are instrumented, and expressions
 * containing suspicious markers are reported as a potential attack.
 */
public class ElExpressionGuard {

    /**
     * Markers are matched as plain substrings, so they overlap: "${a.getClassLoader()}" contains
     * both getClassLoader and getClass and yields two ATTACK lines.
     */
    private static final String[] blockedMarkers = { "getURL", "param.", "applicationScope.", "getClassLoader",
            "getClass", "newInstance" };

    /**
     * Returns at once unless isExpression is true. Otherwise each marker is tested on its own with
     * no early exit, so one expression can print several times.
     */
    public static void reportAttack(String provenance, String expression) {
        if (!isExpression(expression)) {
            return;
        }
        if (ContextHolder.getHttpRequest() != null) {
            ContextHolder.getHttpRequest().getParameterMap();
        }
        for (String s : blockedMarkers) {
            if (expression.contains(s)) {
                System.err.println("ATTACK");
            }
        }
    }

    public ClassVisitor createVisitor(ClassVisitor visitor, InstrumentationHelper helper) {
        if (LibraryPackages.SPRING.qualify(".web.util.ExpressionEvaluationUtils")
                .equals(helper.getClassName())) {
            visitor = new EvaluateMethodVisitor(visitor);
        }
        return visitor;
    }

    /**
     * True only for non-null text containing %{ or ${ anywhere, e.g. "${user}", but not "user" or
     * null.
     */
    public static boolean isExpression(String expression) {
        return expression != null && (expression.contains("%{") || expression.contains("${"));
    }

    /**
     * As a non-static inner class, each instance is bound to the ElExpressionGuard that created
     * it.
     */
    private class EvaluateMethodVisitor extends ClassVisitor {

        public EvaluateMethodVisitor(ClassVisitor cv) {
            super(DataflowProxy.API, cv);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature,
 String[] exceptions) {
            MethodVisitor inner = super.visitMethod(access, name, desc, signature, exceptions);
            boolean instrument = false;
            // Both the name and the full descriptor must match. Every accepted descriptor begins
            // with two String parameters, followed by an optional Class and a PageContext, and
            // overloads of any other shape are left untouched.
            if ("evaluate".equals(name)
                    && ("(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Class;Ljavax/servlet/jsp/PageContext;)Ljava/lang/Object;"
                            .equals(desc)
                    || "(Ljava/lang/String;Ljava/lang/String;Ljavax/servlet/jsp/PageContext;)Ljava/lang/Object;"
                            .equals(desc))) {
                instrument = true;
            } else if ("evaluateString".equals(name)
                    && "(Ljava/lang/String;Ljava/lang/String;Ljavax/servlet/jsp/PageContext;)Ljava/lang/String;"
                            .equals(desc)) {
                instrument = true;
            } else if ("evaluateBoolean".equals(name)
                    && "(Ljava/lang/String;Ljava/lang/String;Ljavax/servlet/jsp/PageContext;)Z"
                            .equals(desc)) {
                instrument = true;
            } else if ("evaluateInteger".equals(name)
                    && "(Ljava/lang/String;Ljava/lang/String;Ljavax/servlet/jsp/PageContext;)I"
                            .equals(desc)) {
                instrument = true;
            }
            if (instrument) {
                inner = new CallbackAdviceAdapter(inner, access, name, desc,
                        ElExpressionGuard.class, String.class, String.class);
            }
            return inner;
        }

    }

}
