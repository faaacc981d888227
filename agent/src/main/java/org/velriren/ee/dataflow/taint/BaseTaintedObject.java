package org.velriren.ee.dataflow.taint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.agent.services.dataflow.PersistentMark;
import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.SecureMark;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.Inputs;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;

/**
 * One tainted value with its source (parameter name, origin, origin type), tainted ranges and
 * secure marks. The value and parameter value are held weakly, so their getters return null after
 * collection.
 */
public class BaseTaintedObject<T> implements TaintedObject<T> {
	
    protected String httpParameterName;
    
    protected WeakReference<String> parameterValueRef;
    
    protected VulnerabilityOrigin origin;
    
    protected VulnerabilityOriginType originType;
    
    protected final List<Range> ranges = new ArrayList<>(2);
    
    WeakReference<T> valueRef;
    
    protected List<SecureMark> secureMarks;
    
    protected String classifier;
    
    private Application application;
    
    private HttpRequest request;
    
    /**
     * Initialized from configuration at class load. When false, no application or request is
     * captured.
     */
    public static boolean asyncTracking = ConfigProperty.ASYNC_TAINT_TRACKING.isEnabled();

    private final static Logger logger = LoggerFactory.getLogger(BaseTaintedObject.class);

    /**
     * Becomes false only for objects built from a non-null parent.
     */
    private boolean root = true;

    BaseTaintedObject(T value, TaintedObject<?> parent, List<Range> ranges) {
        // A non-null parent must be a BaseTaintedObject, or this throws ClassCastException. The
        // child inherits the parent's origin type.
        this(value, parent, ranges, (parent != null) ? ((BaseTaintedObject<?>) parent).originType : null);
    }

    /**
     * Constructor that builds a new tained object derived from another one. The created object
     * becomes a child of that parent.
     *
     * @param value  a new value to assign to the tainted object
     * @param parent Other tainted object to form parent-child hierarchy
     * @param originType origin type assigned when a parent is given
     */
    BaseTaintedObject(T value, TaintedObject<?> parent, List<Range> ranges, VulnerabilityOriginType originType) {
        // Marks are re-added one by one into this object's own list, so marking either object
        // later does not affect the other.
        if (parent != null) {
            BaseTaintedObject<?> parentTainted = (BaseTaintedObject<?>) parent;
            httpParameterName = parentTainted.httpParameterName;
            parameterValueRef = parentTainted.parameterValueRef;
            origin = parentTainted.origin;
            if (parentTainted.secureMarks != null) {
                for (int i = 0; i < parentTainted.secureMarks.size(); i++) {
                    markAsSecure(parentTainted.secureMarks.get(i));
                }
            }
            // The origin type comes from the argument, so markAsPersistent can type the child as
            // SESSION while the parent keeps its own type.
            this.originType = originType;
            setClassifier(parent.getClassifier());
            this.application = parentTainted.application;
            this.request = parentTainted.request;
            root = false;
        } else {
        	// Without a parent, application and request come from the current context instead.
        	loadContext();
        }
        setValue(value);
        // Range elements are copied into this object's list; later changes to the caller's list
        // are not seen.
        this.ranges.addAll(ranges);

    }


    /**
     * Constructor that builds the tainted object from the user input data
     *
     * @param httpParameterName  Name of the header or parameter of the request related to the input
     * @param value              Value of the input
     * @param origin             Origin of the input
     * @param originType         Type of the input
     */
    public BaseTaintedObject(String httpParameterName, T value, VulnerabilityOrigin origin, VulnerabilityOriginType originType) {
        this.httpParameterName = httpParameterName;
        // For strings, the value and the parameter value share one weak reference, and the whole
        // text is tainted; for example, "abc" gives Range(0, 3).
        if (value instanceof String) {
            this.parameterValueRef = new WeakReference<String>((String) value);
            this.valueRef = (WeakReference<T>) this.parameterValueRef;
            this.ranges.add(new Range(0, ((String) value).length()));
        } else {
            // Other values are tainted over the length of their toString text. A null value throws
            // NullPointerException.
            final String str = value.toString();
            this.parameterValueRef = new WeakReference<String>(str);
            setValue(value);
            this.ranges.add(new Range(0, str.length()));
        }
        this.origin = origin;
        this.originType = originType;
        
        loadContext();
    }

    @Override
	public boolean isRoot() {
        return root;
    }

    private void loadContext() {
        // With async tracking off, application and request stay null.
        if (asyncTracking) {
            final Context info = ContextHolder.getContext();
            if (info != null) {
                application = info.getApplication();
                request = info.getRequest();
        	}
        }
	}

    @Override
	public Application getApplication() {
        return application;
    }

    @Override
	public HttpRequest getRequest() {
        return request;
    }

    /**
     * Sets the value of the tainted object
     *
     * @param value the value to assign
     */
    public void setValue(final T value) {
        valueRef = new WeakReference<T>(value);
    }

    /**
     * Keeps only the secure marks shared with the other tainted object and takes its parameter
     * data when the other object comes from the request and this one does not.
     */
    public void mergeFrom(BaseTaintedObject<?> to) {
        // Marks are intersected: a value built from two inputs keeps a secure mark only if both
        // carry it.
        retainMarks(to.getSecureMarks());

        final VulnerabilityOrigin thatOrigin = to.getVulnerabilityOrigin();
        // Request origin takes precedence. Parameter data is taken from the other object only when
        // it came from the request and this one did not.
        if (this.origin != VulnerabilityOrigin.REQUEST && thatOrigin == VulnerabilityOrigin.REQUEST) {
            this.origin = thatOrigin;
            this.httpParameterName = to.httpParameterName;
            this.parameterValueRef = to.parameterValueRef;
            this.originType = to.originType;
        }
    }

    /**
     * A null other list drops every mark. A null own list stays null.
     */
    private void retainMarks(List<SecureMark> otherMarks) {
        if (secureMarks != null) {
            for (Iterator<SecureMark> iterator = secureMarks.iterator(); iterator.hasNext(); ) {
                SecureMark secureMark = iterator.next();
                // Marks missing from the other list are dropped
                if (otherMarks == null || !otherMarks.contains(secureMark)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns the inner value of the tainted object
     */
    @Override
	public T getValue() {
        return valueRef.get();
    }

	@Override
	public String getValueAsString() {
        Object value = getValue();

	    // Get the string based on the class.
        if (value instanceof char[]) {
            value = new String((char[]) value);
        } else if (value instanceof byte[]) {
        	// new String(byte[]) decodes with the platform default charset.
        	try {
        		value = new String((byte[]) value);
        	} catch (Exception e) {
        		logger.error("Error obtaining value as string", e);
        		// in case of error get full range to fully report what is there
        		value = String.valueOf(value);
        		getRanges().clear();
        		getRanges().add(new Range(0, Integer.MAX_VALUE));
        		return (String) value;
        	}
        } 
	    // A collected value gives the text "null".
	    return String.valueOf(value);
	}

    /**
     * Returns the value of the http parameter associated to the input, same as
     * {@link BaseTaintedObject#getParameterValue()}.
     */
    @Override
	public String getHttpParameterValue() {
		return getParameterValue();
	}

    /**
     * Returns the list of secure marks applied to the input
     */
    @Override
	public List<SecureMark> getSecureMarks() {
        // The empty list returned when nothing was marked is immutable, so callers must add marks
        // through markAsSecure.
        return secureMarks != null ? secureMarks : Collections.emptyList();
    }

    /**
     * Add a new secure mark to the input
     */
    @Override
	public void markAsSecure(SecureMark secureMark) {
        if (secureMarks == null) {
            secureMarks = new ArrayList<SecureMark>(2);
        }
        // Duplicates are not checked, so the same mark can appear more than once.
        secureMarks.add(secureMark);
    }

    /**
     * Returns the name of the header or parameter of the request related to the input
     */
    @Override
	public String getHttpParameterName() {
        return httpParameterName;
    }

    /**
     * Returns the origin of the input parameter
     */
    @Override
	public VulnerabilityOrigin getVulnerabilityOrigin() {
        return origin;
    }

	/**
	 * Returns the ranges of the tainted value corresponding to the param taint
	 */
	@Override
	public List<Range> getRanges() {
		return ranges;
	}

	/**
	 * Ranges already present by equals are skipped; new ones are appended in order.
	 */
	void addRanges(List<Range> newRanges) {
		for (Range range : newRanges) {
			if (!ranges.contains(range)) {
				ranges.add(range);
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TaintedObject [");
		if (httpParameterName != null) {
			builder.append("httpParameterName=");
			builder.append(httpParameterName);
			builder.append(", ");
		}
		if (parameterValueRef != null) {
			builder.append("httpParameterValue=[");
			builder.append(parameterValueRef.get());
			builder.append("]");
		}
		// Request is the usual origin and is left out of the dump.
		if (origin != null && origin != VulnerabilityOrigin.REQUEST) {
			builder.append(", origin=");
			builder.append(origin.name());
		}
		if (valueRef != null) {
			Object value = valueRef.get();
			// by default we use it as string
			String valueDump = String.valueOf(value);
			String type = null;
			if (value != null) {
				Class<?> clazz = value.getClass();
			    // Get the string based on the class.
			    if (clazz.equals(char[].class)) {
			    	valueDump = new String((char[]) value);
			    } else if (clazz.equals(byte[].class)) {
			    	valueDump = new String((byte[]) value);
			    }
			    type = clazz.getSimpleName();
			}
			builder.append(", value=[");
			builder.append(valueDump);
			builder.append("], id=[");
			// The identity hash shows whether two dumps refer to the same object.
			builder.append(System.identityHashCode(value));
			builder.append("], type=[");
			builder.append(type);
			builder.append(']');
		}
		
		if (originType != null) {
			builder.append(", type=").append(originType);
		}
		
		if (secureMarks != null && !secureMarks.isEmpty()) {
			builder.append(" ,secureMarks=");
			builder.append(secureMarks.toString());
		}
		builder.append("]");
		return builder.toString();
	}

	@Override
	public VulnerabilityOriginType getVulnerabilityOriginType() {
		return originType;
	}
	
	@Override
	public String getClassifier() {
		return classifier;
	}

	@Override
	public void setClassifier(String classifier) {
		this.classifier = classifier;
	}

	/**
	 * Returns the current value of the http parameter associated to the input
	 */
	@Override
	public String getParameterValue() {
		return parameterValueRef.get();
	}

	/**
	 * Returns the name of the header or parameter of the request related to the input
	 */
	@Override
	public String getParameterName() {
		return httpParameterName;
	}

	/**
	 * Returns the origin type of the input parameter, same as
	 * {@link BaseTaintedObject#getVulnerabilityOriginType()}.
	 */
	@Override
	public VulnerabilityOriginType getParameterType() {
		return originType;
	}

	/**
	 * Marks the value as persistent
	 */
	@Override
	public void markAsPersistent(PersistentMark mark) {
        final Object value = getValue();
		// Only acts when the value is still reachable and session inputs are tainted. The
		// SESSION-typed child is stored in the shared map keyed by the value itself.
		if (value != null && Inputs.shouldTaint(VulnerabilityOriginType.SESSION)) {
	        // Locks on the shared map so puts from different threads are serialized with other
	        // code locking the same map.
	        synchronized (TaintedObjectStore.sharedMap) {
        		TaintedObjectStore.sharedMap.put(value, new BaseTaintedObject<>(value, this, getRanges(), VulnerabilityOriginType.SESSION));
	        }
		}
	}

}
