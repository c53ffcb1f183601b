/*
 * Thrown by ReadCompleteness when a list is read short; it implements Retryable.
 */
package com.velnoro.music.platform

import com.velnoro.network.Retryable

class IncompleteReadException(message: String, cause: Throwable? = null) : Exception(message, cause), Retryable
