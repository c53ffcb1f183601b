package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

/** How the server took one observation; a rejected one carries an error code. */
@Serializable
enum class ObservationAcceptance {
    ACCEPTED,
    DUPLICATE,
    REJECTED,
}
