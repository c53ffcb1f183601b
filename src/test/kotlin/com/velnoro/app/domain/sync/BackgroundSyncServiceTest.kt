/*
 * Builds a full program graph in a temp folder, with every HTTP call answered 404. It then creates
 * a local folder source holding one non-audio file and syncs that source through the background
 * sync service. The test checks that the source's final state is also recorded for a tag source on
 * that folder, and that no key stays active afterwards.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.testing.ProgramGraph
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class BackgroundSyncServiceTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `a source run's events reach the lists of that source that single-list syncs wait on`() = runBlocking {
        File(dir, "music/a.mp3").apply { parentFile.mkdirs(); writeText("not audio") }
        ProgramGraph(File(dir, "data")) { respondError(HttpStatusCode.NotFound) }.use { graph ->
            val folder = graph.koin.get<SourceRepository>().createLocalFolder("Music", File(dir, "music").path).getOrNull()!!
            val service = graph.koin.get<BackgroundSyncService>()
            val list = TagSource.Active(folder, "folder-list")
            // The tag source is registered before the sync so the run's events can reach it.
            service.setTagSources(listOf(list))

            service.syncFile(folder, null)

            val last = assertNotNull(service.sourceStates().value[folder.id])
            // The tag source holds the same state as its source, which is what single-list syncs
            // wait on.
            assertEquals(last, service.tagStates().value[list])
            // No key stays active once the run has ended.
            assertEquals(emptySet(), service.activeKeys.value)
        }
    }
}
