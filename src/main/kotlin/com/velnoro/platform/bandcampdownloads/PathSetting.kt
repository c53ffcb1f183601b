package com.velnoro.platform.bandcampdownloads

import kotlinx.coroutines.flow.StateFlow

/**
 * A stored folder path.
 */
interface PathSetting {
    /** An absolute path, or `null` when unset. */
    fun currentValue(): String?
    /** An absolute path, or `null` when unset. */
    val value: String?
        get() = currentValue()
    /** Hot flow of the path. */
    val valueFlow: StateFlow<String>
    /** Sets the path to [path]. */
    fun setValue(path: String)
    /** Returns [path] in the form this setting uses. */
    fun resolvePath(path: String): String
}
