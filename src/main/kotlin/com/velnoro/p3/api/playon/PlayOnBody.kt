package com.velnoro.p3.api.playon

import kotlinx.serialization.Serializable

/** Body of a Play On relay message; each kind names itself with its serial name. */
@Serializable
sealed interface PlayOnBody
