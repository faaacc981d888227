/*
 * Declares one unmarshal operation per XML input kind: event or stream reader, Source, DOM Node,
 * SAX InputSource, URL, Reader, InputStream and File. Each takes the unmarshaller instance as
 * Object and returns Object, so callers compile without a JAXB type. The overload that runs is
 * picked by the caller's static input type.
 */
package org.velriren.ee.dataflow.asm.aspects.source;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**.
 * <p>
 * The internal advice method interface for loaded JAXB-module executers.
 * </p>
 */
public interface ModularUnmarshallerExecuter {

    Object unmarshal(final Object instance, final XMLEventReader reader);

    Object unmarshal(final Object instance, final XMLStreamReader reader);

    Object unmarshal(final Object instance, final Source source);

    Object unmarshal(final Object instance, final Node node);

    Object unmarshal(final Object instance, final InputSource source);

    Object unmarshal(final Object instance, final URL url);

    Object unmarshal(final Object instance, final Reader reader);

    Object unmarshal(final Object instance, final InputStream inputStream);

    Object unmarshal(final Object instance, final File source);
}
