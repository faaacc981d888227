package org.velriren.ee.commons;

/**
 * Constants for structuring library code.
 */
public interface LibraryPackages {

    /**
     * Each name is its literal without the leading space, e.g. "org.velriren."; some names end with a
     * dot and some do not, and the join methods accept both.
     */
    public static final PackageName HDIV = new PackageName(" org.velriren.".substring(1));
    public static final PackageName PRIRAREX = new PackageName(" com.prirarex.".substring(1));
    public static final PackageName INTERNAL = new PackageName(" org.velriren.ee.".substring(1));
    public static final PackageName INTERNAL_SECURITY = new PackageName(" org.velriren.enterprise.".substring(1));

    public static final PackageName SPRING = new PackageName(" org.springframework".substring(1));
    public static final PackageName SPRING_LIB = new PackageName("lib.org.springframework");

    public static final PackageName APACHE = new PackageName(" org.apache".substring(1));
    public static final PackageName APACHE_PLAIN = new PackageName("org.apache");

    public static final PackageName JACKSON = new PackageName(" com.fasterxml.jackson".substring(1));
    public static final PackageName JACKSON_LIB = new PackageName("lib.com.fasterxml.jackson");

    public static final PackageName SLF4J = new PackageName(" org.slf4j.".substring(1));

    public static final PackageName GOOGLE = new PackageName(" com.google.".substring(1));
    public static final PackageName GSON = new PackageName(" com.google.gson".substring(1));

    public static final PackageName SPRING_SAMPLES = new PackageName(" org.springframework.samples".substring(1));

    public static final PackageName H2 = new PackageName(" org.h2".substring(1));
    public static final PackageName H2_LIB = new PackageName("lib.org.h2");

    public static final PackageName OBJECTWEB = new PackageName(" org.objectweb.".substring(1));

    public static final PackageName JSOUP = new PackageName(" org.jsoup.".substring(1));

    public static final PackageName JREGEX = new PackageName(" jregex.".substring(1));

    public static final PackageName JERICHO = new PackageName(" net.htmlparser.jericho.".substring(1));

    public static final PackageName JSQLPARSER = new PackageName(" net.sf.jsqlparser.".substring(1));

    public static final PackageName LIB = new PackageName("lib.");
    public static final PackageName LIBV = new PackageName("libv.");
    public static final PackageName LIBL = new PackageName("libl.");


    public static class PackageName {

        String dotted;
        String slashed;


        public PackageName(final String dotted) {
            this.dotted = dotted;
            // Derived once from the dotted form, e.g. "org.velriren." gives "org/velriren/".
            this.slashed = dotted.replace('.', '/');
        }


        public String getDotted() {
            return dotted;
        }


        /**
         * Exactly one dot separates the parts, e.g. "org.velriren." with ".ee" gives "org.velriren.ee" and
         * "org.apache" with "commons" gives "org.apache.commons". An empty subPackages on a name
         * without a trailing dot yields a trailing dot.
         */
        public String joinDotted(final String subPackages) {
            final boolean packageEnd = dotted.endsWith(".");
            final boolean fieldsStart = subPackages.startsWith(".");
            if (packageEnd && fieldsStart) {
                return dotted + subPackages.substring(1);
            } else if (!packageEnd && !fieldsStart) {
                return dotted + "." + subPackages;
            } else { // One ends or starts with a dot.
                return dotted + subPackages;
            }
        }


        public String getSlashed() {
            return slashed;
        }


        /**
         * Same rule as joinDotted with slashes, e.g. "org/apache" with "commons" gives
         * "org/apache/commons".
         */
        public String joinSlashed(final String subPackages) {
            final boolean packageEnd = slashed.endsWith("/");
            final boolean fieldsStart = subPackages.startsWith("/");
            if (packageEnd && fieldsStart) {
                return slashed + subPackages.substring(1);
            } else if (!packageEnd && !fieldsStart) {
                return slashed + "/" + subPackages;
            } else { // One ends or starts with a slash.
                return slashed + subPackages;
            }
        }


        /**
         * The other names the callers use: the dotted name, joined dotted, the slashed name and
         * joined slashed.
         */
        public String getPackageName() { return getDotted(); }
        public String packageName() { return getDotted(); }
        public String prefix() { return getDotted(); }
        public String prefixed(final String subPackages) { return joinDotted(subPackages); }
        public String qualify(final String subPackages) { return joinDotted(subPackages); }
        public String getClassName(final String subPackages) { return joinDotted(subPackages); }
        public String getInternalPrefix() { return getSlashed(); }
        public String resolve(final String subPackages) { return joinSlashed(subPackages); }
        public String path(final String subPackages) { return joinSlashed(subPackages); }
        public String internalName(final String subPackages) { return joinSlashed(subPackages); }


        @Override
        public String toString() {
            return getDotted();
        }
    }
}
