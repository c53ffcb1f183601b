package com.velnoro.p3.domain.update

/** A hand-off request carrying an optional link. */
data class HandoffRequest(val link: String?)
