/*
 * Static argument checks that each throw IllegalArgumentException with the given message when the
 * condition fails, and return normally otherwise. The overloads without a message delegate to the
 * two-argument form with a fixed default text.
 */
package org.velriren.ee.commons;

/**
 * Argument checks that throw IllegalArgumentException when they fail.
 *
 */
public abstract class Assertions {
	private Assertions(){} // abstract and final

    public static void notNull(Object object, String message) {
    	if (object == null) {
    		throw new IllegalArgumentException(message);
    	}
    }
    
    public static void notNull(Object object) {
    	notNull(object,"[Assertion failed] - this argument is required; it must not be null");
    }
    
    public static void hasText(String text, String message) {
    	// StringUtils.hasText decides whether the text counts as present.
    	if (!StringUtils.hasText(text)) {
    		throw new IllegalArgumentException(message);
    	}
    }

    public static void hasText(String text) {
    	hasText(text,"[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
    }
    
    public static void isTrue( boolean expression, String message) {
    	if (!expression) {
    		throw new IllegalArgumentException(message);
    	}
    }

   
    public static void isInstanceOf(Class<?> type, Object obj) {
    	isInstanceOf(type, obj, "");    		
    }
    
    /**
     * A null type is rejected first, and a null obj always fails. Example:
     * isInstanceOf(String.class, 5, "bad") throws "bad Object of class [java.lang.Integer] must be
     * an instance of class java.lang.String". An empty message drops the prefix.
     */
    public static void isInstanceOf(Class<?> type, Object obj, String message) {
		notNull( type, "Type to check against must not be null" );
		if (!type.isInstance( obj )) {
			throw new IllegalArgumentException(
				(StringUtils.hasLength(message) ? message + " " : "") + "Object of class [" + (obj != null ? obj.getClass().getName() : "null") +
				"] must be an instance of " + type );
		}
    }

}
