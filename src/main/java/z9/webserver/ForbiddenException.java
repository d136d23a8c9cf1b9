/*
 * Ends a request with status 403; the no-argument form carries a null message.
 */
package z9.webserver;

/** HTTP 403. */
public class ForbiddenException extends HttpStatusCodeException {

    public ForbiddenException() {
        super(403, null);
    }

    public ForbiddenException(String message) {
        super(403, message);
    }
}
