/*
 * Helpers for the demo package that log, turn a failed Either into an exception, and recognize
 * demo sources by name and root path.
 */
package com.velnoro.p3.domain.demo

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.p3.logging.Logger2

internal fun getLogger(): Logger2 = Logger2.getCurrentLogger()

/**
 * A Left throws IllegalStateException naming the operation, e.g. "Failed to seed", and the Marker
 * itself is dropped.
 */
internal fun <T> Either<Marker, T>.unwrap(operation: String): T =
    when (this) {
        is Either.Right -> value
        is Either.Left -> error("Failed to $operation")
    }

internal fun Source.isDemoSource(): Boolean =
    this is Source.File &&
        name.startsWith(DEMO_SOURCE_PREFIX) &&
        rootPath.startsWith(DEMO_ROOT_PREFIX)

/**
 * Name prefix of demo sources.
 */
private const val DEMO_SOURCE_PREFIX: String = "[Demo] "

/**
 * Root path prefix of demo sources.
 */
private const val DEMO_ROOT_PREFIX: String = "/tangle-demo/"
