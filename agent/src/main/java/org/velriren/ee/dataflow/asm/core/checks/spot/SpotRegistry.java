/*
 * Tracks spots at two levels: descriptors added by registerSpot when call sites are instrumented,
 * and runtime spots keyed by the location string given to markSpot. Each markSpot first runs the
 * callback left on that thread by the previous spot. It then finds or creates the spot for the new
 * location and stores the runnable returned by begin as the next callback. So a spot's effect is
 * judged when the next mark arrives on the same thread. New spots receive a copy of the descriptor
 * list, and the two reports group those descriptors by class and by aspect method.
 */
package org.velriren.ee.dataflow.asm.core.checks.spot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.velriren.ee.dataflow.asm.aspects.AspectType;

/**
 * Dynamically tracks aspect spots.
 */
public class SpotRegistry {
	public final static SpotRegistry INSTANCE = new SpotRegistry();
	
	/**
	 * The per-thread pending callback stays set after it runs until the next enterSpot replaces
	 * it.
	 */
	private final ThreadLocal<Runnable> activeCallback = new ThreadLocal<Runnable>();
	
	private void runCurrentCallback() {
		Runnable currentCallback = activeCallback.get();
		if(currentCallback != null) {
			currentCallback.run();
		}
	}

	/**
	 * Holds one InstrumentationSpot per raw location string.
	 */
	private final Map<String, InstrumentationSpot> spots = new ConcurrentHashMap<String, InstrumentationSpot>();
	
	private void enterSpot(String line) {
		InstrumentationSpot spot = spots.get(line);
		// The get-then-put runs inside synchronized switchSpot, so concurrent markSpot calls
		// cannot create two spots for one key.
		if(spot == null) {
			spot = new InstrumentationSpot(line, copySpotList());
			spots.put(line, spot);
		}
		
		// The runnable returned by begin, possibly a no-op, is held for this thread until its next
		// markSpot.
		activeCallback.set(spot.begin());
	}
	
	/**
	 * Synchronized on INSTANCE, so markSpot calls from all threads are serialized, including the
	 * callback run.
	 */
	private synchronized void switchSpot(String line) {
		runCurrentCallback();
		enterSpot(line);
	}
	
	public static void markSpot(String line) {
		INSTANCE.switchSpot(line);
	}
	
	public static List<InstrumentationSpot> snapshotSpots() {
		List<InstrumentationSpot> result = new ArrayList<InstrumentationSpot>(INSTANCE.spots.values());
		Collections.sort(result);
		return result;
	}
	
	//Counting usages
	
	List<SpotDescriptor> spotList = new ArrayList<SpotDescriptor>();
	
	public static class SpotDescriptor {
		public final String methodName, descriptor, className, ownerClass;
		public final AspectType aspectType;
		public final int lineNumber;
		
		/**
		 * The stored fields differ from the parameter names: fromMethod is stored in descriptor
		 * and imperativeMethod in methodName.
		 */
		public SpotDescriptor(String inClass, int atLine, String fromMethod, String ownerClass, String imperativeMethod, AspectType aspectType) {
			this.className = inClass;
			this.lineNumber = atLine;
			this.descriptor = fromMethod;
			this.ownerClass = ownerClass;
			this.methodName = imperativeMethod;
			this.aspectType = aspectType;
		}
		
		/**
		 * Example: ownerClass "a/b/Aspect" and methodName "hook" give "a.b.Aspect.hook()".
		 */
		public String methodKey() {
			return ownerClass.replace('/', '.') + "." + methodName + "()"; 
		}
	}
	
	/**
	 * Appends under the list's own lock; copySpotList takes the same lock, so each reader gets a
	 * consistent copy.
	 */
	public static void registerSpot(SpotDescriptor spot) {
		synchronized(INSTANCE.spotList) {
			INSTANCE.spotList.add(spot);	
		}
	}
	
	private static List<SpotDescriptor> copySpotList() {
		synchronized(INSTANCE.spotList) {
			return new ArrayList<SpotDescriptor>(INSTANCE.spotList);
		}
	}
	
	/** Creates pretty printed report about imperative spot usage */
	public static String usageReport() {
		// TreeMaps keep the report sorted. Example: two descriptors in "x/Foo" for "a.Asp.m()" and
		// one for "a.Asp.n()" print "x/Foo-->3", then the tab-indented lines "a.Asp.m()-->2" and
		// "a.Asp.n()-->1".
		Map<String,Map<String,Integer>> mapping = new TreeMap<String, Map<String,Integer>>();
		for(SpotDescriptor spot: copySpotList()) {
			Map<String,Integer> sub = mapping.get(spot.className);
			if(sub == null) {
				sub = new TreeMap<String, Integer>();
				mapping.put(spot.className, sub);
			}
			Integer count = sub.get(spot.methodKey());
			if(count == null) {
				count = 0;
			}
			sub.put(spot.methodKey(), count + 1);
		}
		StringBuilder builder = new StringBuilder("\nClass Aspects\n");
		for(Entry<String,Map<String,Integer>> spot: mapping.entrySet()) {
			builder
				.append(spot.getKey())
				.append("-->")
				.append(sumUsages(spot.getValue().values()))
				.append('\n');
			for(Entry<String,Integer> usage: spot.getValue().entrySet()) {
				builder.append('\t')
					.append(usage.getKey())
					.append("-->")
					.append(usage.getValue())
					.append('\n');
			}
		}

		return builder.toString();
	}
	
	/** Creates pretty printed report about imperative method usage */
	public static String methodReport() {
		// The same counting with the nesting reversed: the outer key is the aspect method and the
		// inner key is each class that uses it.
		Map<String,Map<String,Integer>> mapping = new TreeMap<String, Map<String,Integer>>();
		for(SpotDescriptor spot: copySpotList()) {
			Map<String,Integer> sub = mapping.get(spot.methodKey());
			if(sub == null) {
				sub = new TreeMap<String, Integer>();
				mapping.put(spot.methodKey(), sub);
			}
			Integer count = sub.get(spot.className);
			if(count == null) {
				count = 0;
			}
			sub.put(spot.className, count + 1);
		}
		StringBuilder builder = new StringBuilder("\nAspect Methods\n");
		for(Entry<String,Map<String,Integer>> spot: mapping.entrySet()) {
			builder
				.append(spot.getKey())
				.append("-->")
				.append(sumUsages(spot.getValue().values()))
				.append('\n');
			for(Entry<String,Integer> usage: spot.getValue().entrySet()) {
				builder.append('\t')
					.append(usage.getKey())
					.append("-->")
					.append(usage.getValue())
					.append('\n');
			}
		}

		return builder.toString();
	}
	
	/**
	 * Unboxes and adds the per-key counts to give the total printed on each outer line.
	 */
	private static int sumUsages(Collection<Integer> usages) {
		int sum = 0;
		for(int usage :usages) {
			sum += usage;
		}
		return sum;
	}
}
