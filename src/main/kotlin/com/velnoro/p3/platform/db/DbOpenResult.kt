package com.velnoro.p3.platform.db

/**
 * Result of opening a database: Cancelled carries no data, and Error may hold no cause.
 */
sealed interface DbOpenResult {
    data class Success(
        val directory: String,
        val dbPath: String,
        val createdNewDbFile: Boolean,
    ) : DbOpenResult

    data object Cancelled : DbOpenResult
    data class Error(
        val reason: SetTangleDirectoryFailure,
        val message: String,
        val cause: Throwable? = null,
    ) : DbOpenResult
}
