package com.velnoro.p3.api.auth

import kotlinx.serialization.Serializable

/** Status of a magic-link poll. No code reads a status yet, so none is named. */
@Serializable
enum class MagicLinkPollStatus
