package com.velnoro.p3.domain.update

/** What updating means on the platform this build runs on. */
sealed class UpdatePlan {
    /** The update is applied from a downloaded [file]. */
    data class File(val file: UpdateFile) : UpdatePlan()

    /**
     * These objects carry no data; only File holds something to apply.
     */
    data object Flatpak : UpdatePlan()

    data object WindowsStore : UpdatePlan()

    data object DownloadPage : UpdatePlan()
}
