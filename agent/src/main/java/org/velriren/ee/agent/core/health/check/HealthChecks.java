/*
 * Creates Trustable values whose two flags are read lazily from Supplier objects on each call. The
 * single-value overloads feed one supplier to both flags, with the second negated, while the
 * two-value overloads set each flag independently; every path ends in the private builder.
 */
package org.velriren.ee.agent.core.health.check;

public class HealthChecks {

    private HealthChecks() {
    }

    public static Trustable check() {
        return check(true);
    }

    /**
     * Example: check(true) gives isTrusted() true and isEnabled() false, because setBoth negates
     * the supplier for the second flag.
     */
    public static Trustable check(boolean enabled) {
        return check(supplierOf(enabled));
    }

    /**
     * The supplier is read again on every isTrusted() and isEnabled() call, so a supplier whose
     * answer changes changes the result after creation.
     */
    public static Trustable check(Supplier<Boolean> trusted) {
        return CombinedCondition.builder().setBoth(trusted).build();
    }


    public static Trustable check(boolean trusted, boolean enabled) {
        return check(supplierOf(trusted), supplierOf(enabled));
    }

    /**
     * first backs isTrusted() and second backs isEnabled(); no negation happens on this path.
     */
    public static Trustable check(Supplier<Boolean> first, Supplier<Boolean> second) {
        return CombinedCondition.builder().setFirst(first).setSecond(second).build();
    }

    private static Supplier<Boolean> supplierOf(boolean value) {
        return value ? trueSupplier() : falseSupplier();
    }

    private static Supplier<Boolean> negate(Supplier<Boolean> supplier) {
        return new NegatedSupplier(supplier);
    }

    private static Supplier<Boolean> trueSupplier() {
        return new TrueSupplier();
    }

    private static Supplier<Boolean> falseSupplier() {
        return new FalseSupplier();
    }

    public interface Supplier<T> {
        T get();
    }

    private static class CombinedCondition implements Trustable {

        private final Supplier<Boolean> first;

        private final Supplier<Boolean> second;

        private CombinedCondition(Supplier<Boolean> first, Supplier<Boolean> second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean isTrusted() {
            return first.get();
        }

        @Override
        public boolean isEnabled() {
            return second.get();
        }

        public static Builder builder() {
            return new Builder();
        }

        private static class Builder {

            /**
             * Unset flags default to false suppliers, so a builder with nothing set yields a
             * Trustable that reports false for both.
             */
            private Supplier<Boolean> first = falseSupplier();

            private Supplier<Boolean> second = falseSupplier();

            private Builder setFirst(Supplier<Boolean> supplier) {
                this.first = supplier;
                return this;
            }

            private Builder setSecond(Supplier<Boolean> supplier) {
                this.second = supplier;
                return this;
            }

            /**
             * Both flags come from one supplier, the second through NegatedSupplier, so for a
             * supplier with a stable answer the two flags are opposite.
             */
            private Builder setBoth(Supplier<Boolean> supplier) {
                return setFirst(supplier).setSecond(negate(supplier));
            }

            private CombinedCondition build() {
                return new CombinedCondition(first, second);
            }
        }
    }

    private static class FalseSupplier implements Supplier<Boolean> {
        @Override
        public Boolean get() {
            return false;
        }
    }

    /**
     * Unboxes the delegate's result, so a null Boolean from it throws NullPointerException.
     */
    private static class NegatedSupplier implements Supplier<Boolean> {

        private final Supplier<Boolean> supplier;

        private NegatedSupplier(Supplier<Boolean> supplier) {
            this.supplier = supplier;
        }

        @Override
        public Boolean get() {
            return !supplier.get();
        }
    }

    private static class TrueSupplier implements Supplier<Boolean> {
        @Override
        public Boolean get() {
            return true;
        }
    }
}
