/*
 * Ends a request with status 400, optionally keeping the exception that caused it.
 */
package z9.webserver;

/** HTTP 400. */
public class BadRequestException extends HttpStatusCodeException {

    public BadRequestException(String message) {
        super(400, message);
    }

    public BadRequestException(String message, Throwable cause) {
        super(400, message, cause);
    }
}
