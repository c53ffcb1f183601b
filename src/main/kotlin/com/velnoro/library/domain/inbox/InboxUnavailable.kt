package com.velnoro.library.domain.inbox

/** Why the inbox can't be shown: the user is signed out, or the backend has it turned off. */
enum class InboxUnavailable {
    SignedOut,
    Disabled,
}
