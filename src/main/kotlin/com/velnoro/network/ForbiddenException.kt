/*
 * Fixes status code 403 on an HttpStatusException, so callers supply only the message.
 */
package com.velnoro.network

class ForbiddenException(
    message: String,
) : HttpStatusException(403, message)
