package org.velriren.ee.dataflow.asm.core.checks.spot;

import java.util.List;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.dataflow.asm.aspects.AspectType;
import org.velriren.ee.dataflow.asm.core.checks.spot.SpotRegistry.SpotDescriptor;

/**
 * One runtime spot, identified by its details text alone (equals, hashCode and ordering). Its
 * status only ever rises.
 */
public class InstrumentationSpot implements Comparable {
	/** Detailed location of aspect instrumentation */
	private final String details;
	/** Instrumentation usage count */
	private int usages;
	/** Current real usage status */
	private SpotStatus status = SpotStatus.OUT_OF_SCOPE;
		
	/**
	 * Create new spot from details and currently declared spots.
	 * Parses details and compare with available aspect declarations
	 * to identify how aspect is used.
	 */
	public InstrumentationSpot(String details, List<SpotDescriptor> declarations) {
		this.details = details;
		// Details must look like "com.x.Foo.bar(Foo.java:42)", which gives class "com/x/Foo" and
		// line 42. A missing '(' or a non-numeric line throws.
		int braceAt = details.indexOf('(');
		String sourceClassName = details.substring(0, braceAt);
		
		//cut out method name suffix
		sourceClassName = sourceClassName.substring(0,sourceClassName.lastIndexOf('.'));
		sourceClassName = sourceClassName.replace('.', '/');
		
		int lineAt = details.indexOf(':',braceAt);
		int closeAt = details.indexOf(')',braceAt);
		int spotLine = Integer.parseInt(details.substring(lineAt+1, closeAt));

		// Any declaration at the same class and line that is not a propagation aspect starts the
		// spot at the top status, which never changes again.
		for(SpotDescriptor declared: declarations) {
			if(declared.className.equals(sourceClassName) && declared.lineNumber == spotLine) {
				//found instrumented spot in code
				if(declared.aspectType != AspectType.PROPAGATION) {
					//detected invocations here!
					status = SpotStatus.VULNERABLE;
				}
			}
		}
	}

	/** Logic runs at aspect spot enter */
	public Runnable begin() {
		// Saturates at Integer.MAX_VALUE instead of wrapping negative.
		if(usages != Integer.MAX_VALUE) { usages++; }
		
		// VULNERABLE and PROPAGATION cannot be raised by a tracker, so they get no tracking.
		// UNUSED only needs the tainted check. Lower statuses check the request as well.
		switch(status){
			case VULNERABLE:
			case PROPAGATION:{
				return NOOP;
			}
			case UNUSED: {
				return taintedTracker();
			}
			//covers out of scope; status can be raised when this listener is used
			default: {
				return requestTracker();
			}
		}

	}
	
	/** Raise spot status when aspect call proven to work */
	private void raiseStatus(SpotStatus newStatus) {
	    // The ranking is the declaration order of SpotStatus. A lower status never replaces a
	    // higher one.
	    if(status.ordinal() < newStatus.ordinal()) {
	        status = newStatus;
	    }
	}
	
	/** Current aspect real usage status */
	public SpotStatus getStatus() {
        return status;
    }
	
	/** Current instrumentation usage count */
	public int getUsages() {
        return usages;
    }

	/** Current HTTP request from the context holder */
	protected HttpRequest currentRequest() {
	    return ContextHolder.getHttpRequest();
	}

	/** Tainted objects of the current context */
	protected TaintedObjects taintedObjects() {
	    return ContextHolder.getInternalHolder().getTaintedObjects();
	}
	
	/** Creates runnable marking the spot as used when called within a request */
	private Runnable requestTracker() {
	    return new Runnable() {	        
	        // Created together with the outer runnable, so the tainted size is captured when the
	        // spot is entered.
	        Runnable cascade = taintedTracker();
	        @Override
            public void run() {
                // The request is checked when the callback runs, which happens when the thread
                // marks its next spot.
                if(currentRequest() != null){
                    raiseStatus(SpotStatus.UNUSED);
                }
                cascade.run();
	        }
	        
	        @Override
	        public String toString() {
	            return "Request:" + (currentRequest() != null? System.identityHashCode(currentRequest()) + " " : "no ") + cascade;
	        }
	    };
	}
	
	/** Checks if tainted object collection grows when instrument in use */
	private Runnable taintedTracker() {
	    return new Runnable(){
	        //initialized at aspect begin
	        private TaintedObjects tainted = taintedObjects(); 
	        // -1 marks a context with no tainted collection, and run() then does nothing.
	        private int initialSize = tainted != null? tainted.size() : -1;
	        
    	    @Override
            public void run() {
	            // Only growth counts. An equal or smaller size leaves the status unchanged.
	            if(initialSize != -1 && tainted.size() > initialSize) {
	                raiseStatus(SpotStatus.PROPAGATION);
	            }
    	    }
    	    
            @Override
            public String toString() {
                return "Tainted:" + (tainted != null? Integer.valueOf(System.identityHashCode(tainted)) : "no") + ", size:" + initialSize + " current:" + (tainted != null? tainted.size() : -1);
            }
	    };
	}

	@Override
	public String toString() {
		return "InstrumentationSpot [details=" + details + ", usages=" + usages
				+ ", status=" + status + "]";
	}

	/**
	 * Ordering by details agrees with equals, which snapshotSpots relies on for sorting.
	 */
	public int compareByDetails(InstrumentationSpot other) {
		return details.compareTo(other.details);
	}	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((details == null) ? 0 : details.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		InstrumentationSpot other = (InstrumentationSpot) obj;
		if (details == null) {
			if (other.details != null)
				return false;
		} else if (!details.equals(other.details))
			return false;
		return true;
	}
	
	@Override
	public int compareTo(Object obj) {
		// Any argument that is not an InstrumentationSpot throws ClassCastException.
		return compareByDetails((InstrumentationSpot)obj);
	}

	/**
	 * Shared by every spot that needs no tracking.
	 */
	private static Runnable NOOP = new Runnable() {
		@Override
		public void run() {			
		}
	};
}
