package com.velnoro.app.data.file

/** Whether a folder can be read now, needs access granted first, or is not there. */
enum class FolderAvailability {
    Readable,
    NeedsAccess,
    Unavailable,
}
