package z9.mobilecred.cloudapi

import io.javalin.http.Context
import io.javalin.http.ExceptionHandler

/**
 * A handler called by the web service framework to convert an error into an HTTP response
 * with status code 500. This case is treated as an error, an exception is logged.
 */
internal object UnexpectedErrorHandler : ExceptionHandler<Exception> {
    override fun handle(e: Exception, ctx: Context) {
        // The exception message and stack trace go to the server log, never into the response.
        logger.error("Unhandled exception at ${ctx.path()}: ${e.message}", e)
        // The client always receives this fixed text, whatever the exception was.
        ctx.status(500).result("An unexpected error occurred")
    }
}
