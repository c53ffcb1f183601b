package com.velnoro.music.platform.opensubsonic

/** Who owns an OpenSubsonic track in the library, stored as the "ownership" metadata value. */
enum class OpenSubsonicOwnership(val value: String) {
    None("none");

    fun metadataValue(): String = value
}
