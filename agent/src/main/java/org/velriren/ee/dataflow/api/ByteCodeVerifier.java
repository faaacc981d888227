package org.velriren.ee.dataflow.api;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lib.org.objectweb.asm.ClassReader;
import lib.org.objectweb.asm.Opcodes;
import lib.org.objectweb.asm.Type;
import lib.org.objectweb.asm.tree.ClassNode;
import lib.org.objectweb.asm.tree.MethodNode;
import lib.org.objectweb.asm.tree.analysis.Analyzer;
import lib.org.objectweb.asm.tree.analysis.AnalyzerException;
import lib.org.objectweb.asm.tree.analysis.BasicValue;
import lib.org.objectweb.asm.tree.analysis.SimpleVerifier;
import lib.org.objectweb.asm.util.CheckClassAdapter;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.BiFunction;

/**
 * This verification when enabled tries to inspect the data-flow agent by transforming
 * classes and asserts that frames can be inspected which is proof of valid stack
 * after data-flow transformation process.
 */

public class ByteCodeVerifier {

    /**
     * Read once when the class loads. When off, every check returns true and transformedClasses
     * stays null.
     */
    private static final boolean failsafeEnabled = ConfigProperty.FAILSAFE_MODE.isEnabled();

    private final Set<String> transformedClasses = failsafeEnabled ? new HashSet<String>() : null;

    private final BiFunction<String, String, Boolean> classFilter;

    private final lib.org.slf4j.Logger log = LoggerFactory.getLogger(ByteCodeVerifier.class.getSimpleName());

    public ByteCodeVerifier() {
        this(null);
    }

    /**
     * The filter gets the loader's class name (null for the bootstrap loader) and the internal
     * type name. True means the type cannot be traced. With no filter, only java/ and transformed
     * classes are resolved.
     */
    public ByteCodeVerifier(final BiFunction<String, String, Boolean> classFilter) {
        this.classFilter = classFilter;
    }

    /**
     * Considers the class to be transformed
     * @param className
     */
    public void addTransformed(final String className) {
        if (failsafeEnabled) {
            this.transformedClasses.add(className);
        }
    }

    /**
     * Checks if the class byte code is verified.
     *
     * @param className
     * @param bytes byte code
     * @param loader
     *            class loader that loaded the transformed bytecode version of
     *            the class node.
     * @return true, if the class parses fine or invalid byte code is not able to be verified.
     */
    public boolean checkClass(final String className, final byte[] bytes, final ClassLoader loader) {
        if (failsafeEnabled) {
            try {
                // Registered before verifying, so the class's own type can be resolved during its
                // own analysis.
                this.addTransformed(className); // Mark as analyzable

                final ClassReader reader = new ClassReader(bytes);
                final StringWriter writer = new StringWriter();
                final PrintWriter out = new PrintWriter(writer);

                try {
                    this.verifyMethods(className, reader, loader, out);
                } catch (final Throwable t) {
                    // Swallow to allow to observe the problem
                    t.printStackTrace();
                }

                final String errorReport = writer.toString();

                // Valid only when nothing was written. Untraceable types and class circularity
                // leave no report, so they count as valid.
                final boolean valid = errorReport.length() <= 0;

                if (!valid && this.log.isDebugEnabled()) {
                    this.log.debug(errorReport);

                }

                return valid;
            } catch (final Throwable t) {
                // Swallow to allow to observe the problem
                t.printStackTrace();

                // A failure in the checker itself never rejects the class.
                return true;
            }
        } else {
            return true;
        }

    }

    /**
     * Verify class byte code by usage byte code verifier inspecting stack values.
     *
     * @param className
     * @param reader
     *            class reader
     * @param loader
     * @param writer
     */
    private void verifyMethods(final String className, final ClassReader reader, final ClassLoader loader,
                               final PrintWriter writer) {

        final ClassNode classNode = new ClassNode();
        // Debug information is skipped because frame analysis needs only the instructions.
        reader.accept(new CheckClassAdapter(classNode, false), ClassReader.SKIP_DEBUG);

        final Type currentClass = Type.getObjectType(classNode.name);
        final Type currentSuperClass = classNode.superName == null
                ? null
                : Type.getObjectType(classNode.superName);
        final List<MethodNode> methods = classNode.methods;

        final List<Type> currentClassInterfaces = new ArrayList<Type>();
        for (final String interfaceName : classNode.interfaces) {
            currentClassInterfaces.add(Type.getObjectType(interfaceName.toString()));
        }

        final boolean isInterface = (classNode.access & Opcodes.ACC_INTERFACE) != 0;

        for (int i = 0; i < methods.size(); ++i) {
            final MethodNode method = methods.get(i);

            final SimpleVerifier verifier = new SimpleVerifier(DataflowProxy.API, currentClass,
                    currentSuperClass, currentClassInterfaces, isInterface) {
                // Throwing UnsupportedOperationException stops this method's analysis. The
                // analyzer wraps it as the cause of an AnalyzerException, which is then not
                // reported.
                @Override
                protected Class<?> getClass(final Type t) {
                    if (t.getInternalName().startsWith("java/")
                            || ByteCodeVerifier.this.transformedClasses.contains(t.getInternalName())) {
                        return super.getClass(t);
                    } else {
                        if (ByteCodeVerifier.this.classFilter != null) {
                            if (ByteCodeVerifier.this.classFilter.apply(loader == null ? null : loader.getClass().getCanonicalName(),  t.getInternalName())) {
                                throw new UnsupportedOperationException(); // Cannot trace class, finish verification
                            } else {
                                return super.getClass(t);
                            }
                        }
                        throw new UnsupportedOperationException(); // Cannot trace class, finish verification
                    }
                }
            };

            // Types are loaded through the loader of the transformed class, so the verifier sees
            // the transformed versions.
            verifier.setClassLoader(loader);

            final Analyzer<BasicValue> a = new Analyzer<BasicValue>(verifier);

            try {
                a.analyze(classNode.name, method);
            } catch (final ClassCircularityError e) {
                // Ends the whole class without a report, so any remaining methods go unchecked.
                return;
            } catch (final AnalyzerException e) {
                // Classes that cannot be traced end the verification without a report
                if (!(e.getCause() instanceof UnsupportedOperationException)) {
                    e.printStackTrace(writer);
                }
            } catch (final Exception e) {
                e.printStackTrace(writer);

            }
        }

        // Flushed so checkClass reads the full report from the StringWriter.
        writer.flush();
    }

}
