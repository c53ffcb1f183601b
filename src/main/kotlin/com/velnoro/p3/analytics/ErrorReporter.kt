package com.velnoro.p3.analytics

/**
 * Forwards reported errors to an optional registered handler.
 */
object ErrorReporter {
    @Volatile
    private var errorHandler: ((Throwable, String) -> Unit)? = null

    fun registerErrorHandler(handler: ((Throwable, String) -> Unit)?) {
        errorHandler = handler
    }

    fun reportError(e: Throwable, messagePrefix: String) {
        // Throwables from the handler are swallowed, so reporting never throws; with no handler,
        // nothing happens.
        try {
            errorHandler?.invoke(e, messagePrefix)
        } catch (ignored: Throwable) {
            // Ignore errors in error handler
        }
    }
}
