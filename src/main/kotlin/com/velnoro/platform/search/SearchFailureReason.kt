package com.velnoro.platform.search

/** Why a search on a platform could not run. */
enum class SearchFailureReason {
    /** The platform refused access (signed out, revoked or forbidden). */
    AccessRefused,

    /** The platform could not be searched right now. */
    Unavailable,
}
