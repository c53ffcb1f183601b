package com.velnoro.djlibrary.domain.core

/**
 * It has no members and is visible only within its module.
 */
internal object DomainTestMarker

/**
 * The left side of an `Either`: the operation failed. It carries no detail (the cause is logged
 * where it happens); the companion itself is a Marker, so `Either.Left(Marker)` and
 * `Marker.left()` read as "failed". The named ones say which kind of failure.
 */
open class Marker {
    override fun toString(): String = "Marker"

    private class Named(private val name: String) : Marker() {
        override fun toString(): String = name
    }

    companion object : Marker() {
        val instance: Marker get() = this
        val NotSupported: Marker = Named("NotSupported")
        val FAILED: Marker = Named("FAILED")
        val Failure: Marker = Named("Failure")
        val FAILURE: Marker = Named("FAILURE")
        val ERROR: Marker = Named("ERROR")
        val MERGE_FAILED: Marker = Named("MERGE_FAILED")
        val DatabaseError: Marker = Named("DatabaseError")
        val OperationFailed: Marker = Named("OperationFailed")
    }
}

/** Names under which operations declare their failures; all are [Marker]. */
typealias DomainError = Marker
typealias DomainFailure = Marker
typealias OperationError = Marker
typealias TagLookupError = Marker
