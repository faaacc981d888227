/*
 * Builds ConditionProvider instances: a fixed one that ignores the host, and a console-aware one
 * that checks system properties for the requested host and otherwise defers to a delegate, by
 * default the shared ConnectionFactory.
 */
package org.velriren.ee.agent.core.health.check;

public abstract class ConsoleCheck {

    private ConsoleCheck() {
    }

    /**
     * The Boolean is unboxed into the FixedProvider constructor, so null throws
     * NullPointerException; fixed(false) yields a Trustable that is untrusted but enabled.
     */
    public static ConditionProvider fixed(Boolean value) {
        return new FixedProvider(value);
    }

    public static ConditionProvider defaultProvider() {
        return consoleAware(null);
    }

    public static ConditionProvider consoleAware(ConditionProvider delegate) {
        return new ConsoleAwareProvider(delegate == null ? ConnectionFactory.INSTANCE : delegate);
    }

    private static class ConsoleAwareProvider implements ConditionProvider {

        private final ConditionProvider delegate;

        public ConsoleAwareProvider(ConditionProvider delegate) {
            this.delegate = delegate;
        }

        @Override
        public Trustable evaluate(HostInfo info) {
            // Only a non-empty console URL whose host matches the request lets the validation
            // property decide; Boolean.valueOf gives true only for "true" in any letter case, and
            // the default is "true".
            String property = System.getProperty("hdiv.console.url");
            if (property != null && property.length() > 0) {
                HostInfo consoleInfo = HostInfo.fromHost(property);
                if (!consoleInfo.matches(info)) {
                    return delegate.evaluate(info);
                }

                return HealthChecks.check(Boolean.valueOf(System.getProperty("hdiv.console.validate.certificate", "true")));
            }
            return delegate.evaluate(info);
        }
    }

    private static class FixedProvider implements ConditionProvider {

        private final Trustable condition;

        private FixedProvider(boolean shouldValidate) {
            this.condition = HealthChecks.check(shouldValidate);
        }

        @Override
        public Trustable evaluate(HostInfo info) {
            return condition;
        }

    }

}
