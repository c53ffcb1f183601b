package com.velnoro.p3.data.sound

import com.velnoro.domain.sound.SoundMapStore
import com.velnoro.domain.sound.StoredSoundMap
import com.velnoro.p3.platform.tangle.TangleDirectoryResolver
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Persists the stored sound map as JSON at `sound/map.json` under the app's data directory.
 * Writes go to a sibling `.tmp` file that is then moved over the target atomically.
 */
internal class JsonSoundMapStore : SoundMapStore {
  /**
   * Unknown keys are ignored, so a file with extra fields still decodes.
   */
  private val json = Json { ignoreUnknownKeys = true }

  private val mapPath: Path
    get() = Path.of(TangleDirectoryResolver.tangleDataDir(), "sound", "map.json")

  override suspend fun load(): StoredSoundMap? =
    withContext(Dispatchers.IO) {
      val path = mapPath
      if (!Files.isRegularFile(path)) return@withContext null
      // An unreadable or malformed file yields null, just like a missing file.
      runCatching { json.decodeFromString<StoredSoundMap>(Files.readString(path)) }.getOrNull()
    }

  override suspend fun save(map: StoredSoundMap) {
    withContext<Unit>(Dispatchers.IO) {
      val path = mapPath
      Files.createDirectories(path.parent)
      val tmp = path.resolveSibling(path.fileName.toString() + ".tmp")
      Files.writeString(tmp, json.encodeToString(StoredSoundMap.serializer(), map))
      // With ATOMIC_MOVE, readers see either the old file or the new one, never a partial write.
      // On file systems that cannot do this, the move throws instead.
      Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
  }
}
