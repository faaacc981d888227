package org.velriren.ee.dataflow.asm.aspects.source;

import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

/**
 * <p>
 * Handles the data flow analysis and taint monitoring of objects originating from uploaded file items.
 * </p>
 */
public class FileItemAspect extends DataFlowTools {

    /**.
     * <p>
     * Own name tainting advice
     * </p>
     *
     * @param target
     *            the object which method is invoked
     * @return tainted object
     */
    public static String getContentType(final Object target) {
        // The getter is resolved on the runtime class of target, so any file item type with a
        // public no-argument getContentType works. Its result is tainted as multipart data.
        return FileItemHelper.invokeGetter(target, "getContentType");
    }

    /**.
     * <p>
     * Own name tainting advice
     * </p>
     *
     * @param target
     *            the object which method is invoked
     * @return tainted object
     */
    public static String getFieldName(final Object target) {
        return FileItemHelper.invokeGetter(target, "getFieldName");
    }

    /**.
     * <p>
     * Own name tainting advice
     * </p>
     *
     * @param target
     *            the object which method is invoked
     * @return tainted object
     */
    public static String getName(final Object target) {
        return FileItemHelper.invokeGetter(target, "getName");
    }

    /**.
     * <p>
     * Own name tainting advice
     * </p>
     *
     * @param target
     *            the object which method is invoked
     * @return tainted object
     */
    public static String getString(final Object target) {
        return FileItemHelper.invokeGetter(target, "getString");
    }

    /**.
     * <p>
     * Own name tainting advice
     * </p>
     *
     * @param target
     *            the object which method is invoked
     * @param encoding
     *            encoding
     * @return tainted object
     */
    public static String getString(final Object target, final String encoding) {
        // The explicit String.class type selects the one-argument overload. An empty type array
        // would resolve the no-argument getString instead.
        return FileItemHelper.invokeMethod(target, "getString", new Object[]{encoding}, new Class[]{String.class});
    }

    /**.
     * <p>
     * Own name tainting advice
     * </p>
     *
     * @param target
     *            the object which method is invoked
     * @return tainted object
     */
    public static String getSubmittedFileName(final Object target) {
        return FileItemHelper.invokeGetter(target, "getSubmittedFileName");
    }

    /**.
     * <p>
     * Own name tainting advice
     * </p>
     *
     * @param target
     *            the object which method is invoked
     * @param name
     *            header name
     * @return tainted object
     */
    public static String getHeader(final Object target, final String name) {
        // The header name is the single String argument. Whatever the target returns, including
        // null, goes to the taint step unchanged.
        return FileItemHelper.invokeMethod(target, "getHeader", new Object[]{name}, new Class[]{String.class});
    }
}
