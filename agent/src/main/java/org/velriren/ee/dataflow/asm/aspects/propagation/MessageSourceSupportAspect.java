package org.velriren.ee.dataflow.asm.aspects.propagation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;

/**
 * Spring MessageSourceSupport.formatMessage(msg, args, locale), called through reflection since it
 * is protected: the formatted message takes the taint of the pattern and of the arguments.
 */
public class MessageSourceSupportAspect extends DataFlowTools {

    public static String formatMessage(Object messageSource, String msg, Object[] args, Locale locale) {
        final String result = invokeFormatMessage(messageSource, msg, args, locale);
        final TaintedObjects to = ContextHolder.getTaintedObjects();
        if (to != null && result != null && result.length() != 0) {
            return taintFromObjects(to, result, msg, args == null ? new Object[0] : args);
        }
        return result;
    }

    private static String invokeFormatMessage(Object messageSource, String msg, Object[] args, Locale locale) {
        // A null receiver fails here as the original call would, with a NullPointerException.
        Class<?> clazz = messageSource.getClass();
        while (clazz != null) {
            try {
                final Method method = clazz.getDeclaredMethod("formatMessage", String.class, Object[].class, Locale.class);
                method.setAccessible(true);
                return (String) method.invoke(messageSource, msg, args, locale);
            } catch (NoSuchMethodException e) {
                clazz = clazz.getSuperclass();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                final Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException(cause);
            }
        }
        throw new IllegalStateException("formatMessage(String, Object[], Locale) not found in " + messageSource.getClass());
    }
}
