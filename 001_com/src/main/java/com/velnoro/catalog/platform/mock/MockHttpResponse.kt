package com.velnoro.catalog.platform.mock

import io.ktor.http.HttpStatusCode

/**
 * A mock response: the HTTP [status] plus the plain-string response [body].
 */
internal data class MockHttpResponse(
    public val status: HttpStatusCode,
    public val body: String,
)
