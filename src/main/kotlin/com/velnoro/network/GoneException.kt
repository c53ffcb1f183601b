/*
 * Fixes status 410 on an HttpStatusException; fromStatus creates it for a 410 response.
 */
package com.velnoro.network

class GoneException(
    message: String,
) : HttpStatusException(410, message)
