package com.velnoro.domain.playback.browsersession

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * The saved browser sign-in, kept as JSON in [file]. An unreadable file counts as an empty
 * session of revision 0.
 */
class BrowserSessionStore(private val file: Path = BrowserSessionFactory.sessionFile) {
    private val json = Json { ignoreUnknownKeys = true }
    private var stored: SessionCookieFile = read()
    private val revision = MutableStateFlow(stored.revision)

    @Synchronized
    fun getSession(): BrowserSession = BrowserSession(stored.cookies.map { it.toSessionCookie() }, stored.revision)

    /** The revision of the saved session; emits on every save. */
    fun observeRevision(): StateFlow<Long> = revision.asStateFlow()

    /** Replaces the saved cookies and records them under [revision]. */
    @Synchronized
    fun saveCookies(cookies: List<SessionCookie>, revision: Long) {
        stored = stored.copy(cookies = cookies.map(StoredSessionCookie::of), revision = revision)
        Files.createDirectories(file.toAbsolutePath().parent)
        val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
        Files.writeString(tmp, json.encodeToString(SessionCookieFile.serializer(), stored))
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
        this.revision.value = revision
    }

    private fun read(): SessionCookieFile =
        runCatching { json.decodeFromString(SessionCookieFile.serializer(), Files.readString(file)) }
            .getOrDefault(SessionCookieFile())
}
