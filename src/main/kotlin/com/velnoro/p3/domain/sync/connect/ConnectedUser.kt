package com.velnoro.p3.domain.sync.connect

/** The platform account a connect is for; either side may be unknown. */
data class ConnectedUser(
    val id: String?,
    val displayName: String?,
) {
    val name: String? get() = displayName
}
