package com.velnoro.djlibrary.domain.core

/** Stored by name; a folder no longer at its source becomes Inactive. */
enum class LibraryFolderStatus {
    Active,
    Inactive,
}
