/*
 * Unchecked exception for the commons package, whose three constructors pass a message, a cause or
 * both straight to RuntimeException.
 */
package org.velriren.ee.commons;

public class CommonsRuntimeException extends RuntimeException {
	   private static final long serialVersionUID = 1L;
	   
	   public CommonsRuntimeException(final String message,final Throwable cause) {
	      super(message, cause);
	   }

		public CommonsRuntimeException(final Throwable cause) {
		  super(cause);
		}
	   public CommonsRuntimeException(final String message) {
		      super(message);
	   }

		
	}
