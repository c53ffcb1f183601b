package com.velnoro.platform.rekordbox.live

/** What a submitted row asks rekordboxAgent to do; [wireName] is sent as "action". */
enum class RekordboxLiveAction(val wireName: String) {
    Create("create"),
    Delete("delete"),
}
