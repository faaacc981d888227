/*
 * PrintWriter over a wrapped writer that, before text is written, checks whether the value is
 * tainted without an XSS secure mark and, if so, passes it to the XSS analyzer. A
 * RemediationException can substitute the value that gets printed, while an AttackBlockedException
 * aborts the write. It also updates the shared ByteArrayPrintWriter: marking the writer used,
 * setting committed on flush, and running its close callback on close.
 */
package org.velriren.ee.commons.analyzers.http;

import java.io.PrintWriter;
import java.io.Writer;

import libl.org.slf4j.Logger;
import libl.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.agent.services.dataflow.SecureMark;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.analyzers.AttackBlockedException;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.function.Consumer;
import org.velriren.ee.commons.threat.RemediationException;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class XSSPrintWriter extends PrintWriter {
	private static final Logger logger = LoggerFactory.getLogger(XSSPrintWriter.class.getSimpleName());
	private final TaintedObjects taintedObjects;
	private final ByteArrayPrintWriter byteWriter;

	public XSSPrintWriter(ByteArrayPrintWriter byteWriter, Writer wrappedWriter, TaintedObjects taintedObjects) {
		super(wrappedWriter);
		this.byteWriter = byteWriter;
		this.taintedObjects = taintedObjects;
	}

	@Override
	public void flush() {
		super.flush();
		// Committed is set only after the wrapped writer has flushed.
		byteWriter.committed = true;
	}

	<T> T remediate(T original) {
		// The writer is marked as used even for untainted values and when taintedObjects is null.
		byteWriter.setWriterUsed(true);
		if (taintedObjects != null && taintedObjects.contains(original)) {
			TaintedObject tainted = taintedObjects.get(original);
			if (!tainted.getSecureMarks().contains(SecureMark.XSS)) {
				// The analyzer is fetched from the service registry and run as a Consumer; a
				// normal return keeps the original value.
				try {
					((Consumer) ServiceRegistryFactory.get(Analyzers.class).getAnalyzer(VulnerabilityType.XSS))
							.accept(tainted);
					return original;
				} catch (RemediationException e) {
					// The exception carries the replacement value, returned in place of the
					// original.
					return (T) e.getToReturn();
				} catch (AttackBlockedException e) {
					// Rethrown so that blocking stops the write.
					throw e;
				} catch (Exception e) {
					// Any other failure is logged at debug level and the original value is
					// written.
					logger.debug("Error processing response", e);
				}
			}
		}
		return original;
	}

	@Override
	public void write(int c) {
		byteWriter.setWriterUsed(true);
		super.write(c);
	}

	@Override
	public void write(String s, int off, int len) {
		// The return value is not used; the original slice is written because off and len index
		// into it.
		remediate(s);
		super.write(s, off, len);
	}

	@Override
	public void write(char[] buf, int off, int len) {
		// Character arrays are checked for side effects only; the original buffer is written.
		remediate(buf);
		super.write(buf, off, len);
	}

	@Override
	public void write(String s) {
		if (s != null) {
			// A null string bypasses remediation and prints "null", as PrintWriter does.
			super.write(remediate(s));
		} else {
			super.write(String.valueOf(s));
		}
	}

	@Override
	public void write(char[] buf) {
		remediate(buf);
		super.write(buf);
	}

	@Override
	public void print(String s) {
		super.print(remediate(s));
	}

	@Override
	public void print(Object obj) {
		super.print(remediate(obj));
	}

	@Override
	public void print(char[] s) {
		remediate(s);
		super.print(s);
	}


	@Override
	public void println(String s) {
		super.println(remediate(s));
	}

	@Override
	public void println(Object obj) {
		super.println(remediate(obj));
	}

	@Override
	public void println(char[] s) {
		remediate(s);
		super.println(s);
	}

	@Override
	public PrintWriter append(CharSequence csq) {
		return super.append(remediate(csq));
	}

	@Override
	public PrintWriter append(CharSequence csq, int start, int end) {
		remediate(csq);
		return super.append(csq, start, end);
	}

	@Override
	public void close() {
		// The callback runs before the underlying writer is closed.
		if (byteWriter.closeCallback != null) {
			byteWriter.closeCallback.run();
		}
		super.close();
	}
}
