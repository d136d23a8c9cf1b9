/*
 * Ends a request with status 404; the no-argument form carries a null message.
 */
package z9.webserver;

/** HTTP 404. */
public class NotFoundException extends HttpStatusCodeException {

    public NotFoundException() {
        super(404, null);
    }

    public NotFoundException(String message) {
        super(404, message);
    }
}
