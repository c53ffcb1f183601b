package com.velnoro.catalog.platform.mock

import io.ktor.http.HttpStatusCode

/**
 * A mock response: the HTTP [status] plus the plain-string response [body].
 */
public data class MockHttpResponse(
    public val status: HttpStatusCode,
    public val body: String,
)

/** The name the mock routes give their responses. */
public typealias HttpResponse2 = MockHttpResponse
