package z9.mobilecred.cloudapi

import io.javalin.http.Context
import io.javalin.http.ExceptionHandler
import z9.webserver.HttpStatusCodeException

/**
 * A handler called by the web service framework to convert an [HttpStatusCodeException] into an HTTP response
 * with the identified status code. This case is not treated as an error, it is only logged at info level.
 */
internal object StatusCodeHandler2 : ExceptionHandler<HttpStatusCodeException> {
    /**
     * Logs at info with the request path prepended, then sets only the status code; no response
     * body is written.
     */
    override fun handle(e: HttpStatusCodeException, ctx: Context) {
        val msg = "${ctx.path()}: $e"
        logger.info(msg)
        ctx.status(e.statusCode)
    }
}
