package com.velnoro.p3.domain.playback.core

/** Why a player failed to load a stream. */
enum class PlayerLoadFailureClassification {
    /** The local file does not exist. */
    FileMissing,

    /** The file's folder needs the user to grant access. */
    FolderAccessNeeded,

    /** The format could not be decoded. */
    DecodeUnsupported,

    /** No audio output line could be opened. */
    LineUnavailable,

    /** Any other failure. */
    Unknown,
}
