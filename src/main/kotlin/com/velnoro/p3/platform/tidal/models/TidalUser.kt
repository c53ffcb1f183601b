package com.velnoro.p3.platform.tidal.models

/** The signed-in TIDAL user. */
data class TidalUser(
    val id: String,
    val username: String?,
    val fullName: String?,
    val countryCode: String,
)
