package com.velnoro.domain.sound

/** Loads and saves the stored sound map. */
interface SoundMapStore {
    /**
     * Both calls suspend, so they must run inside a coroutine.
     */
    suspend fun load(): StoredSoundMap?

    suspend fun save(map: StoredSoundMap)
}
