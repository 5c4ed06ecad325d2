/*
 * Stand-in of the messaging service, for running and testing the library on this machine.
 * It is not part of the library.
 */
package messagingstub;

/**
 * A request the stand-in refuses, with the HTTP status and the javax.jms exception class that
 * the error body names. A null exception class means a reply with no body,
 * which the library reads as a closed object.
 */
final class StubError extends Exception
{
    private static final long serialVersionUID = 1L;

    /** HTTP status of the reply. */
    final int status;

    /** Name of the javax.jms exception class for the error body, or null for no body. */
    final String exceptionClass;

    StubError(int status, String exceptionClass, String message)
    {
        super(message);
        this.status = status;
        this.exceptionClass = exceptionClass;
    }

    /** An unknown or closed session, producer, consumer or browser: 404 with no body. */
    static StubError closedObject()
    {
        return new StubError(404, null, "Closed object");
    }

    /** A destination that does not exist: 404 with javax.jms.InvalidDestinationException. */
    static StubError invalidDestination(String message)
    {
        return new StubError(404, "javax.jms.InvalidDestinationException", message);
    }

    /** A request that the current state forbids: 409 with javax.jms.IllegalStateException. */
    static StubError illegalState(String message)
    {
        return new StubError(409, "javax.jms.IllegalStateException", message);
    }

    /** A malformed request: 400 with javax.jms.JMSException. */
    static StubError badRequest(String message)
    {
        return new StubError(400, "javax.jms.JMSException", message);
    }
}
