package com.velnoro.network

/** The platform holds the requested resource back while it is under review. */
class ResourceUnderReview(message: String) : Exception(message)
