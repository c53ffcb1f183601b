package com.velnoro.djlibrary.domain.core

/** The user's own choice over a source's sync visibility; stored by name. */
enum class UserVisibilityOverride {
    None,
    ForceHidden,
    ForceShown,
}
