/*
 * Maps each source instance to a sync key string, or to null when no identifying value is
 * available. Streaming account sources pass a stored user ID from PreferencesRepository straight
 * to SyncKeys.buildSourceInstanceKey. File, device and server sources instead pass a path, name or
 * URL through buildKey, which hashes it first. isConfigured is a separate credential check and
 * shares only the preferences dependency.
 */
package com.velnoro.data.sync

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.domain.PreferencesRepository

/**
 * Derives sync keys for source instances.
 */
class SyncKeyDeriver(
    private val preferences: PreferencesRepository
) {

    /**
     * Only AppleMusic and Bandcamp can return true; every other type returns false whatever is
     * stored.
     */
    fun isConfigured(type: SourceTypeEntity): Boolean {
        return when (type) {
            SourceTypeEntity.AppleMusic -> preferences.appleMusicToken()?.isNotBlank() == true
            // Any one of the three Bandcamp values is enough: the username must be non-blank,
            // while the ID and session need only be non-null.
            SourceTypeEntity.Bandcamp -> preferences.bandcampUserId() != null || preferences.bandcampUsername()?.isNotBlank() == true || preferences.bandcampSession() != null
            else -> false
        }
    }

    /**
     * The when has no else branch, so a new enum case will not compile until it gets a branch
     * here.
     */
    fun buildSyncKey(instance: SourceInstanceEntity): String? {
        return when (instance.type) {
            // Account IDs are not hashed, unlike the buildKey branches; a missing ID yields null.
            SourceTypeEntity.Spotify -> preferences.spotifyUserId()?.trimOrNull()?.let { SyncKeys.buildSourceInstanceKey(sourceType = instance.type.name, stableAccountId = it) }
            SourceTypeEntity.Tidal -> preferences.tidalUserId()?.trimOrNull()?.let { SyncKeys.buildSourceInstanceKey(sourceType = instance.type.name, stableAccountId = it) }
            SourceTypeEntity.AppleMusic -> preferences.appleMusicUserId()?.trimOrNull()?.let { SyncKeys.buildSourceInstanceKey(sourceType = instance.type.name, stableAccountId = it) }
            SourceTypeEntity.Soundcloud -> preferences.soundcloudUserId()?.trimOrNull()?.let { SyncKeys.buildSourceInstanceKey(sourceType = instance.type.name, stableAccountId = it) }
            SourceTypeEntity.YouTube -> preferences.youTubeUserId()?.trimOrNull()?.let { SyncKeys.buildSourceInstanceKey(sourceType = instance.type.name, stableAccountId = it) }
            SourceTypeEntity.Discogs -> preferences.discogsUserId()?.trimOrNull()?.let { SyncKeys.buildSourceInstanceKey(sourceType = instance.type.name, stableAccountId = it) }
            // An instance rootPath takes precedence over the stored Rekordbox root path.
            SourceTypeEntity.Rekordbox -> buildKey(instance.type, instance.rootPath ?: preferences.rekordboxRootPath())
            SourceTypeEntity.RekordboxFile,
            SourceTypeEntity.RekordboxSoundcloud,
            SourceTypeEntity.RekordboxTidal,
            SourceTypeEntity.RekordboxBeatport,
            SourceTypeEntity.RekordboxBeatsource,
            SourceTypeEntity.ITunes,
            SourceTypeEntity.ITunesFile,
            SourceTypeEntity.LocalFolder,
            SourceTypeEntity.ExternalHarddrive,
            SourceTypeEntity.USB,
            SourceTypeEntity.CD,
            SourceTypeEntity.Vinyl,
            SourceTypeEntity.SpotifyCsv -> {
                // The name is used only when rootPath is null; a blank rootPath is kept, and
                // buildKey then returns null.
                buildKey(instance.type, instance.rootPath ?: instance.name)
            }
            SourceTypeEntity.OpenSubsonic -> {
                val baseKey = instance.rootPath?.takeIf { it.isNotBlank() }?.let { url ->
                    val normalizedUrl = url.trim().trimEnd('/').lowercase()
                    buildKey(instance.type, "${instance.name.orEmpty().trim()}@${normalizedUrl}")
                }
                // This branch is reached when rootPath is null or blank, so the key depends on the
                // name alone.
                baseKey ?: buildKey(instance.type, instance.name)
            }
            // Lowercasing lets names that differ only in case share a key.
            SourceTypeEntity.Web -> buildKey(instance.type, instance.name?.trim()?.lowercase())
            // A fixed literal, so every Tangle instance gets the same key.
            SourceTypeEntity.Tangle -> "Tangle"
            SourceTypeEntity.Bandcamp -> {
                // The username and session count for isConfigured but never affect this key.
                preferences.bandcampUserId()?.toString()?.trimOrNull()?.let { SyncKeys.buildSourceInstanceKey(sourceType = instance.type.name, stableAccountId = it) }
            }
        }
    }

    private fun buildKey(type: SourceTypeEntity, discriminator: String?): String? {
        // A null or blank discriminator gives no key at all.
        if (discriminator.isNullOrBlank()) return null
        // Trimming first makes the hash ignore surrounding whitespace.
        val hashed = Fnv1aHasher.hash(discriminator.trim())
        return SyncKeys.buildSourceInstanceKey(sourceType = type.name, stableAccountId = hashed)
    }
}
