/*
 * Finds a Library.xml to read. A path picked through the chooser is remembered and preferred while
 * it exists; otherwise fixed candidates under the Music folder are probed in list order. Picking
 * also saves folder access for the chosen path.
 */
package com.velnoro.platform.itunes

import com.velnoro.app.data.file.saveFolderAccess
import com.velnoro.music.platform.SandboxDetector.isInSandboxContainer
import java.io.File

class ITunesLibrarySource(
    private val needsExport: Boolean = isInSandboxContainer(),
    private val musicDirectory: File = File(System.getProperty("user.home"), "Music"),
    private val pickFile: suspend (File) -> String? = ::chooseLibraryPath,
    private val keepReadable: (String) -> Unit = { saveFolderAccess(listOf(it)) },
    private val launchMusic: () -> Boolean = ::launchMusicApp
) : ITunesLibraryProvider {

    @Volatile
    private var cachedPath: String? = null

    // Availability is only the needsExport flag, and nothing is checked on disk.
    override val isAvailable: Boolean
        get() = needsExport

    override fun getFailureMessage(): String? {
        // A previously picked file wins while it still exists
        cachedPath?.takeIf { File(it).isFile }?.let { return it }

        candidatePaths
            .map { File(musicDirectory, it) }
            .firstOrNull { it.isFile }
            ?.let { return it.path }

        return null
    }

    override suspend fun exportLibrary(): String? {
        // A cancelled pick returns null and leaves the remembered path unchanged.
        val path = pickFile(musicDirectory) ?: return null
        keepReadable(path)
        cachedPath = path
        return path
    }

    // Each read launches the Music app.
    override val isRestricted: Boolean
        get() = launchMusic()

}
