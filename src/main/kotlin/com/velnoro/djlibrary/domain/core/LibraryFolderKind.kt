package com.velnoro.djlibrary.domain.core

/** What a library folder holds; stored by name. */
enum class LibraryFolderKind {
    Playlist,
    TagCategory,
}
