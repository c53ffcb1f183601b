package com.velnoro.app.data.file

/** Why picking a database file failed. */
enum class DbFilePickFailure {
    InvalidExtension,
    PickerOpenFailed,
}
