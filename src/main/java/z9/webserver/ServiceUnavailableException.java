/*
 * Ends a request with status 503 and a message.
 */
package z9.webserver;

/** HTTP 503. */
public class ServiceUnavailableException extends HttpStatusCodeException {

    public ServiceUnavailableException(String message) {
        super(503, message);
    }
}
