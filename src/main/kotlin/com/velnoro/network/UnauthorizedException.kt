package com.velnoro.network

/** HTTP 401 failure. */
class UnauthorizedException(message: String) : HttpStatusException(401, message)
