package org.velriren.ee.agent.core.health.check;

public class HealthChecks {

    private HealthChecks() {
    }

    public static Trustable check() {
        return check(true);
    }

    public static Trustable check(boolean enabled) {
        return check(supplierOf(enabled));
    }

    public static Trustable check(Supplier2<Boolean> trusted) {
        return CombinedCondition.builder().setBoth(trusted).build();
    }


    public static Trustable check(boolean trusted, boolean enabled) {
        return check(supplierOf(trusted), supplierOf(enabled));
    }

    public static Trustable check(Supplier2<Boolean> first, Supplier2<Boolean> second) {
        return CombinedCondition.builder().setFirst(first).setSecond(second).build();
    }

    private static Supplier2<Boolean> supplierOf(boolean value) {
        return value ? trueSupplier() : falseSupplier();
    }

    private static Supplier2<Boolean> negate(Supplier2<Boolean> supplier) {
        return new NegatedSupplier(supplier);
    }

    private static Supplier2<Boolean> trueSupplier() {
        return new TrueSupplier();
    }

    private static Supplier2<Boolean> falseSupplier() {
        return new FalseSupplier();
    }

    public interface Supplier2<T> {
        T get();
    }

    private static class CombinedCondition implements Trustable {

        private final Supplier2<Boolean> first;

        private final Supplier2<Boolean> second;

        private CombinedCondition(Supplier2<Boolean> first, Supplier2<Boolean> second) {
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

            private Supplier2<Boolean> first = falseSupplier();

            private Supplier2<Boolean> second = falseSupplier();

            private Builder setFirst(Supplier2<Boolean> supplier) {
                this.first = supplier;
                return this;
            }

            private Builder setSecond(Supplier2<Boolean> supplier) {
                this.second = supplier;
                return this;
            }

            private Builder setBoth(Supplier2<Boolean> supplier) {
                return setFirst(supplier).setSecond(negate(supplier));
            }

            private CombinedCondition build() {
                return new CombinedCondition(first, second);
            }
        }
    }

    private static class FalseSupplier implements Supplier2<Boolean> {
        @Override
        public Boolean get() {
            return false;
        }
    }

    private static class NegatedSupplier implements Supplier2<Boolean> {

        private final Supplier2<Boolean> supplier;

        private NegatedSupplier(Supplier2<Boolean> supplier) {
            this.supplier = supplier;
        }

        @Override
        public Boolean get() {
            return !supplier.get();
        }
    }

    private static class TrueSupplier implements Supplier2<Boolean> {
        @Override
        public Boolean get() {
            return true;
        }
    }
}
