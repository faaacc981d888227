/*
 * Each static unmarshal overload wraps the real call in a Callable and passes it to runner, which
 * makes the XXE sample callbacks around it. Inside the Callable, getExecuter picks the executer
 * for the unmarshaller's class loader, and that executer performs the actual unmarshal. Executers
 * live in one static map shared by all threads, and every read or write of it happens under a lock
 * on the map itself. Checked exceptions thrown by the Callable leave runner undeclared through
 * sneakyThrow and rethrow, so no overload has to declare them.
 */
package org.velriren.ee.dataflow.asm.aspects.source;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Routes JAXB unmarshal calls through per-class-loader executers and reports each call as an XXE
 * sample.
 */
public class UnmarshallerAspect extends DataFlowTools {

    /**
     * One executer per unmarshaller class loader, created on first use and then reused.
     */
    static Map<ClassLoader, ModularUnmarshallerExecuter> executersByLoader = new HashMap<>();

    /**
     * A null unmarshaller or one from the bootstrap loader (null loader) falls back to loadModular
     * and is not cached.
     */
    public static ModularUnmarshallerExecuter getExecuter(Object unmarshaller) {
        // For unmarshaller, drill down to the classloader of the unmarshaller.
        ClassLoader loader = unmarshaller != null ? unmarshaller.getClass().getClassLoader() : null;

        if (loader == null) {
            return loadModular(ModularUnmarshallerExecuter.class);
        }
        else {
            // The lookup, the load and the put share one lock. Without it, two threads with the
            // same loader could each load an executer, and the plain HashMap could be changed by
            // both at once.
            synchronized (executersByLoader) {
                ModularUnmarshallerExecuter dse = executersByLoader.get(loader);
                if (dse != null) {
                    return dse;
                }
                // On a miss the executer is loaded through the unmarshaller's own loader and
                // stored. Every later call whose unmarshaller comes from that loader then returns
                // the cached instance.
                ModularUnmarshallerExecuter executer = loadImplementation(ModularUnmarshallerExecuter.class, loader);
                executersByLoader.put(loader, executer);
                return executer;
            }
        }
    }

    public static void start() {

    }

    public static void stop() {

    }

    public static Object unmarshal(final Unmarshaller unmarshaller, final File file) {
        // The Callable delays getExecuter until runner has made the opening callback. Executer
        // lookup and loading therefore fall inside the sampled span.
        return runner(new Callable<Object>() {
            public Object call() {
                return getExecuter(unmarshaller).unmarshal(unmarshaller, file);
            }
        });
    }

    public static Object unmarshal(final Unmarshaller unmarshaller, final InputStream in) {
        return runner(new Callable<Object>() {
            public Object call() {
                return getExecuter(unmarshaller).unmarshal(unmarshaller, in);
            }
        });
    }

    public static Object unmarshal(final Unmarshaller unmarshaller, final Reader reader) {
        return runner(new Callable<Object>() {
            public Object call() {
                return getExecuter(unmarshaller).unmarshal(unmarshaller, reader);
            }
        });
    }

    public static Object unmarshal(final Unmarshaller unmarshaller, final URL url) {
        return runner(new Callable<Object>() {
            public Object call() {
                return getExecuter(unmarshaller).unmarshal(unmarshaller, url);
            }
        });
    }

    public static Object unmarshal(final Unmarshaller unmarshaller, final InputSource source) {
        return runner(new Callable<Object>() {
            public Object call() {
                return getExecuter(unmarshaller).unmarshal(unmarshaller, source);
            }
        });
    }

    public static Object unmarshal(final Unmarshaller unmarshaller, final Node node) {
        return runner(new Callable<Object>() {
            public Object call() {
                return getExecuter(unmarshaller).unmarshal(unmarshaller, node);
            }
        });
    }

    public static Object unmarshal(final Unmarshaller unmarshaller, final Source xmlSource) {
        return runner(new Callable<Object>() {
            public Object call() {
                return getExecuter(unmarshaller).unmarshal(unmarshaller, xmlSource);
            }
        });
    }

    /**
     * The parameter has the same name as the one in the Reader overload, but overload resolution
     * picks the executer method by the static type XMLStreamReader.
     */
    public static Object unmarshal(final Unmarshaller unmarshaller, final XMLStreamReader reader) {
        return runner(new Callable<Object>() {
            public Object call() {
                return getExecuter(unmarshaller).unmarshal(unmarshaller, reader);
            }
        });
    }

    public static Object unmarshal(final Unmarshaller unmarshaller, final XMLEventReader reader) {
        return runner(new Callable<Object>() {
            public Object call() {
                return getExecuter(unmarshaller).unmarshal(unmarshaller, reader);
            }
        });
    }

    /**
     * The sample callback is reported with true before the call and false after it returns. If the
     * call throws, the closing callback is never made.
     */
    public static Object runner(Callable<Object> callable) {
        try {
            // The second element distinguishes entry (true) from exit (false) for the same
            // "Unmarshaller" label.
            sampleCallback(VulnerabilityType.XXE, new Object[] {"Unmarshaller", true});
            Object value = callable.call();
            sampleCallback(VulnerabilityType.XXE, new Object[] {"Unmarshaller", false});
            return value;
        }
        catch (RuntimeException e) {
            // Unchecked exceptions pass through unchanged, so they are never wrapped or routed
            // through sneakyThrow.
            throw e;
        }
        catch (Exception e) {
            // Always throws, so the next line only satisfies the compiler's need for a return or
            // throw.
            sneakyThrow(e);
            throw new RuntimeException("Error unmarshalling", e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    public static <E extends Exception> void sneakyThrow(Exception e) {
        try {
            throw (E) e;
        }
        catch (Throwable undeclared) {
            // T is inferred as RuntimeException here, so the compiler sees no checked exception.
            // The erased cast in rethrow means the original throwable is the one actually thrown.
            throw rethrow(undeclared);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic casts are erased, so no check happens at runtime and no ClassCastException
        // arises. The same object passed in is thrown.
        throw (T) thrown;
    }

}
