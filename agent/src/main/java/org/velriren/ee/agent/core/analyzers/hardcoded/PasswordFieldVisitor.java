/*
 * Scans the fields of one class as ASM reads it and reports String constant fields whose names
 * look like passwords. visitSource stores the source file name, which visitField requires.
 * visitField forwards every call to the next visitor and only then applies the name test in
 * isSensitiveName and the value test in isSecretValue before calling reportPassword on the
 * analyzer. The visitor only observes: the class it passes on is unchanged.
 */
package org.velriren.ee.agent.core.analyzers.hardcoded;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.FieldVisitor;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.app.services.DataflowProxy;

public class PasswordFieldVisitor extends ClassVisitor {
    /**
     * Tested in this order, and the first keyword a name contains decides the name test, so
     * "passphrase" is tried before the shorter "pass".
     */
    private static final String[] PASSWORD_KEYWORDS = {"passphrase", "password", "passw", "secret", "passkey","pass"};
    /**
     * A name containing any of these, ignoring case, is never sensitive; for example "passedValue"
     * is rejected although it contains "pass".
     */
    private static final String[] EXCLUDED_KEYWORDS = {"passed", "secretario", "param"};
    private String sourceFile;
    private final String className;
    HardCodedPasswordAnalyzer analyzer;

    private final ClassLoader classLoader;

    public PasswordFieldVisitor(ClassVisitor classVisitor, InstrumentationHelper helper, HardCodedPasswordAnalyzer analyzer) {
        super(DataflowProxy.API, classVisitor);
        this.className = helper.getClassName();
        this.classLoader = helper.getLoader();
        this.analyzer = analyzer;
    }

    @Override
    public void visitSource(String file, String debug) {
        super.visitSource(file, debug);
        this.sourceFile = file;
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        FieldVisitor visitor = super.visitField(access, name, desc, signature, value);

        // ASM calls visitSource before visitField, so fields of classes compiled without a source
        // file attribute are never reported.
        if (!StringUtils.hasLength(sourceFile)) {
            return visitor;
        }

        if (!"Ljava/lang/String;".equals(desc)) {
            return visitor;
        }

        // ASM supplies a non-null value only for fields that have a constant initial value in the
        // class file, so fields set in constructors or initializer code are skipped.
        if (!(value instanceof String)) {
            return visitor;
        }

        String strValue = (String)value;
        if (isSensitiveName(name) && StringUtils.hasLength(strValue)) {
            // A value that itself looks like a password name or a path to a password file, as in
            // the examples below, is not reported.
            if (isSecretValue(name, strValue)) {
                return visitor;
            }

            analyzer.reportPassword(this.classLoader, className, sourceFile,
                    new FieldInfo(access, name, desc, signature, value));
        }

        return visitor;
    }

    private boolean isSecretValue(String name, String strValue) {
        for (String keyword : PASSWORD_KEYWORDS) {
            if (StringUtils.containsIgnoreCase(strValue, keyword)) {
                // Example 1 @Value("passWORD") String password;
                // Example 2 @Value("Blah../config/properties/passwords.properties") String password;
                // Example 3 @Value("Blah../resources/properties/password.properties") String password;
                return true;
            }
        }

        // Otherwise the value counts as a placeholder when it equals the field name with
        // underscores removed, ignoring case.
        return name.replaceAll("_", "").equalsIgnoreCase(strValue);
    }

    static boolean isSensitiveName(String name) {
        for (String keyword : PASSWORD_KEYWORDS) {
            if (StringUtils.containsIgnoreCase(name, keyword)) {
                for (String n : EXCLUDED_KEYWORDS) {
                    if (StringUtils.containsIgnoreCase(name, n)) {
                        return false;
                    }
                }

                // Keyword must start and end at a word boundary
                int index = name.toLowerCase().indexOf(keyword);
                // The keyword has to start the name or follow a case change or underscore.
                // "userPassword" passes because 'r' and 'P' differ in case, while "bypass" fails
                // because 'y' and 'p' are both lower case; a failing keyword returns false without
                // trying later keywords.
                if (index != 0 && !isCaseBoundary(name.charAt(index - 1), name.charAt(index))) {
                    return false;
                }

                int end = index + keyword.length();
                // The keyword also has to end the name or be followed by a case change or
                // underscore. In "passwordHash", 'H' after 'd' passes, and in "pass_code", the '_'
                // after "pass" passes.
                if (end != name.length() && !isCaseBoundary(name.charAt(end), name.charAt(end - 1))) {
                    return false;
                }

                return true;
            }
        }
        return false;
    }

    private static boolean isCaseBoundary(char currentLetter, char previousLetter) {
        // The first argument counts as a boundary when it is '_', but the second does not.
        return ((Character.isUpperCase(currentLetter) != Character.isUpperCase(previousLetter)) || currentLetter == '_');
    }
}
