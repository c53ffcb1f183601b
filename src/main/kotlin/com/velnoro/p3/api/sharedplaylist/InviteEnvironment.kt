package com.velnoro.p3.api.sharedplaylist

/** The backend an invite link was issued by. */
enum class InviteEnvironment {
    LOCAL,
    DEV,
    PROD,
}
