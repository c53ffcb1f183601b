/*
 * Exception carrying an ITunesLibraryErrorCode, Unknown unless one is given.
 */
package com.velnoro.platform.itunes

class ITunesLibraryException(
    message: String,
    cause: Throwable? = null,
    val code: ITunesLibraryErrorCode = ITunesLibraryErrorCode.Unknown,
) : Exception(message, cause)
