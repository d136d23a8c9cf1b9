/*
 * Unchecked exception that carries an HTTP status code fixed at construction; the 400, 403, 404
 * and 503 subclasses only supply the code.
 */
package z9.webserver;

/** Ends a request with the given HTTP status code. */
public class HttpStatusCodeException extends RuntimeException {

    private final int statusCode;

    public HttpStatusCodeException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public HttpStatusCodeException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
