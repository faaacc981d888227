package org.velriren.ee.commons;

import java.util.Iterator;

import lib.org.slf4j.Logger;

import org.velriren.ee.commons.analyzers.AnalyzerRequestException;
import org.velriren.ee.commons.analyzers.AttackBlockedError;
import org.velriren.ee.commons.analyzers.AttackBlockedException;
import org.velriren.ee.commons.function.Iterators;
import org.velriren.ee.commons.function.Predicates;
import org.velriren.ee.commons.function.SimpleIterator;
import org.velriren.ee.commons.threat.RemediationException;

public class ThrowableUtils {

	/**
	 * Check if current throwable chain has item of specified type
	 */
	public static <T,K extends T> K findCause(Throwable instance, final Class<T> type){
		// Walks the cause chain given by iterator(instance) and returns the first entry accepted
		// by the type predicate, cast unchecked to K.
		return (K) Iterators.first( iterator( instance ), Predicates.byType(type)  );
	}
	
	
	private static Exception getReflectiveCause(final Throwable e) {
		final Class<? extends Throwable> ejbException = e.getClass();
		try {

			// Looked up by name so javax.ejb need not be on the classpath; a missing method, a
			// failed call or a non-Exception result all give null.
			return (Exception) ejbException.getMethod("getCausedByException").invoke(e);

		} catch (final Exception e2) {
			//Not found
		}
		return null;
	}
	
	
	public static Iterable<Throwable> iterable(final Throwable obj){
		return new Iterable<Throwable>() {
			public Iterator<Throwable> iterator() {  return ThrowableUtils.iterator(obj); }
		};
	}
	
	public static Iterator<Throwable> iterator(final Throwable instance){
		return new SimpleIterator<Throwable>(instance){
			@Override
			protected Throwable advance(final Throwable agg) {
				final Throwable cause;
				//EJBException from the javax/ejb package may contain an embedded exception not returned by getCause. Check if the aggregate is that
				if (agg instanceof RuntimeException && agg.getClass().getName().equals("javax.ejb.EJBException")) {
					cause = getReflectiveCause(agg);
				} else {
					cause = agg.getCause();
				}				
				return cause;
			}
		};
	}
	
	
	/**
	 * Handle Throwable in HDIV commons
	 * @param log current Logger
	 * @param msg to print 
	 * @param e Throwable to check
	 */
	public static void hdivHandle(Logger log, String msg, Throwable e) {
		// These types are rethrown so they keep propagating, which also means they must be
		// unchecked; anything else is only logged and swallowed.
		if (e instanceof AttackBlockedError) {
			throw (AttackBlockedError) e;			
		}
		if (e instanceof AttackBlockedException) {
			throw (AttackBlockedException) e;			
		}
		if (e instanceof RemediationException) {
			throw (RemediationException) e;
		}
		if (e instanceof AnalyzerRequestException) {
			throw (AnalyzerRequestException) e;		
		}
		log.error(msg,e);				
	}

}
