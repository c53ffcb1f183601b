package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

/** A subject is a track at a source (global) or an opaque local id. */
@Serializable
enum class ObservationSubjectScope {
    GLOBAL_SOURCE,
    LOCAL_OPAQUE,
}
