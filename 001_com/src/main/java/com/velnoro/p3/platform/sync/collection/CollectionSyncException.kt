package com.velnoro.p3.platform.sync.collection

/** Failures of a collection sync request; the client rethrows these as they are. */
open class CollectionSyncException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** No bearer token, or the backend answered 401. */
class CollectionSyncUnauthorizedException : CollectionSyncException("collection sync unauthorized")

/** The backend answered with a status outside 2xx other than 401. */
class CollectionSyncServerException(val statusCode: Int) :
    CollectionSyncException("collection sync server error $statusCode")

/** The request failed before a response could be read. */
class CollectionSyncNetworkException(cause: Throwable) :
    CollectionSyncException(cause.message ?: "collection sync network error", cause)
