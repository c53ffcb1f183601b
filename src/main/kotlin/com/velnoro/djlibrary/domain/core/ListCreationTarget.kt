package com.velnoro.djlibrary.domain.core

/** The kind of list a new tag becomes on [source]. */
data class ListCreationTarget(
    val source: Source,
    val platformKind: PlatformListKind,
)
