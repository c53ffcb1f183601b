package com.velnoro.p3.platform.db

/**
 * Why choosing a folder for the library database failed (see [DbOpenResult.Error]).
 */
enum class SetTangleDirectoryFailure {
    InvalidPath,
    NotADirectory,
    CreateDirectoryFailed,
    NotWritable,
    CreateDbFileFailed,
    Unknown,
}
