/*
 * Replaces Paths.get calls. The path arguments go to the PATH_TRAVERSAL analyzer's sample method,
 * then the real Paths.get result is returned.
 */
package org.velriren.ee.dataflow.asm.aspects.sink.io;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.ExcludeMarker;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.api.ConstructorCallback;

@ExcludeMarker
public class PathsAspect {

    /**
     * Fetched from the service registry on every call and cast to a raw ConstructorCallback.
     */
    public static ConstructorCallback<Object> get() {
        return (ConstructorCallback) ServiceRegistryFactory.get(Analyzers.class)
                .getAnalyzer(VulnerabilityType.PATH_TRAVERSAL);
    }

    public static Path get(URI uri) {
        get().sample(uri);
        return Paths.get(uri);
    }

    /**
     * The varargs array is sampled as one object, not element by element.
     */
    public static Path get(String first, String... more) {
        get().sample(first);
        get().sample(more);
        return Paths.get(first, more);
    }
}
