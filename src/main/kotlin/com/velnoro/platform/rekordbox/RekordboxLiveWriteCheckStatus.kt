package com.velnoro.platform.rekordbox

/** Result of one live-write check, named like the write test's outcomes. */
enum class RekordboxLiveWriteCheckStatus {
    Passed,
    Failed,
}
