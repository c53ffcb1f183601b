package com.velnoro.djlibrary.domain.core

/** Whether a list is one the user sees, or one the app keeps for itself. */
enum class ListVisibility {
    User,
    Internal,
}
