package com.velnoro.platform.rekordbox.live

/** A process seen in the process scan: its id and the command that started it. */
data class RunningProcess(val pid: Long, val command: String)
