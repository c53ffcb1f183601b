package com.velnoro.p3.domain.update

/** Failure in the update download pipeline. */
class UpdateException(message: String) : Exception(message)
