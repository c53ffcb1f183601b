package com.velnoro.network

/** HTTP 404 failure. */
class NotFoundException(message: String) : HttpStatusException(404, message)
