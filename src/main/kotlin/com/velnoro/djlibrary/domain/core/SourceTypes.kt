package com.velnoro.djlibrary.domain.core

object SourceTypes {
    /** Platforms reached over the internet with an account, as opposed to local and file sources. */
    fun isOnlineService(type: SourceType): Boolean = type.supportsGlobalIds()
}
