package com.velnoro.p3.platform.browserextension

/** Thrown for a non-success HTTP response, or with 401 when there is no access token. */
class ApiStatusException(val statusCode: Int, message: String) : Exception(message)
