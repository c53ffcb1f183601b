/*
 * fromStatus raises this for a 403 response, with the error body in its message.
 */
package com.velnoro.network

class AccessDeniedException(message: String) : Exception(message), Retryable
