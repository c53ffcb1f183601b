package com.velnoro.p3.domain.update

// Thrown when a step of installing an update fails.
class UpdateException2(
    message: String,
) : Exception(message)
