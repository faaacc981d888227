package org.velriren.ee.agent.core.analyzers.clamav;

/**
 * This exception is thrown when an exception occurs regarding the ClamAV Virus
 * scanner.
 * 
 */
public class ClamAvException extends Exception
{

    /** Serial version UID. */
    private static final long serialVersionUID = -8623574479852291887L;

    /**
     * Default constructor.
     */
    public ClamAvException()
    {
    }

    /**
     * Constructor that takes an error message and the base exception that generated this exception.
     * 
     * @param message the error message describing this exception.
     * @param cause the base exception that generated this exception.
     */
    public ClamAvException(String message, Throwable cause)
    {
        // Keeps both the given message and the cause.
        super(message, cause);
    }

    /**
     * Constructor that takes the error message.
     * 
     * @param message the error message describing this exception.
     */
    public ClamAvException(String message)
    {
        super(message);
    }

    /**
     * Constructor that takes the base exception that generated this exception.
     * 
     * @param cause the base exception that generated this exception.
     */
    public ClamAvException(Throwable cause)
    {
        // With only a cause, Throwable uses the cause's toString() as the message, or null when
        // the cause is null.
        super(cause);
    }
}
