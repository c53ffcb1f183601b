/*
 * Defines a message-only exception that has no cause and, unlike NetworkException, does not
 * implement Retryable.
 */
package com.velnoro.network

class RetryFailedException(message: String) : Exception(message)
