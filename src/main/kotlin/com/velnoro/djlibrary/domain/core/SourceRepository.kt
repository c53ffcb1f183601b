package com.velnoro.djlibrary.domain.core

import arrow.core.Either
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlin.time.Instant

/**
 * Repository interface for track sources.
 */
interface SourceRepository {
    // ============ Observations ============

    /**
     * Observe sources filtered by type (e.g., Spotify sources only).
     * @return Flow that emits list of source instances when data changes
     */
    fun observeByType(type: SourceType): Flow<List<SourceInfo>>

    /**
     * Observe all source instances.
     * @return Flow that emits list of all sources when data changes
     */
    fun observeAll(): Flow<List<SourceInfo>>

    /**
     * Observe all source instances, including disabled ones.
     *
     * Defaults to [observeAll].
     */
    fun observeAllIncludingDisabled(): Flow<List<SourceInfo>> = observeAll()

    /**
     * Observe source instances suitable for user-facing display and selection.
     * Each emission of [observeAll] is grouped by [TrackSourceGrouper].
     *
     * @return Flow that emits list of source groups when data changes
     */
    fun observeUserFacingInstances(): Flow<List<SourceGroupInfo>> =
        observeAll().map { TrackSourceGrouper.groupSources(it) }

    /**
     * Observe sources that can be synced.
     * @return Flow that emits list of syncable sources when data changes
     */
    fun observeSyncable(): Flow<List<SourceInfo>>

    // ============ Read operations ============

    /**
     * Get a source by its ID
     */
    suspend fun get(id: Long): SourceInfo?

    /**
     * Get all sources of a specific type
     */
    suspend fun getByType(type: SourceType): List<SourceInfo>

    /**
     * Get all sources of a specific type, including disabled ones.
     * Defaults to [getByType].
     */
    suspend fun getByTypeIncludingDisabled(type: SourceType): List<SourceInfo> = getByType(type)

    /**
     * Upgrade pending instances to a real account key. No-op by default.
     */
    suspend fun upgradePendingAccountSyncKeys() {}

    /**
     * Remove a pending instance only while it's still unused.
     * Returns true if deleted; false by default.
     */
    suspend fun deleteIfUnusedPending(id: Long): Boolean = false

    /**
     * Remove unused accountless instances. Returns the number removed; 0 by default.
     */
    suspend fun removeUnusedAccountlessInstances(): Int = 0

    // ============ Get or create membership sources ============

    /**
     * Get existing Rekordbox source or create a default one
     */
    suspend fun getOrCreateRekordbox(): Either<Marker, Source.Rekordbox>

    /**
     * Get existing Soundcloud source or create a default one
     */
    suspend fun getOrCreateSoundcloud(): Either<Marker, Source.Soundcloud>

    /**
     * Get existing Spotify source or create a default one
     */
    suspend fun getOrCreateSpotify(): Either<Marker, Source.Spotify>

    /**
     * Get existing Tidal source or create a default one
     */
    suspend fun getOrCreateTidal(): Either<Marker, Source.Tidal>

    /**
     * Get existing YouTube source or create a default one
     */
    suspend fun getOrCreateYouTube(): Either<Marker, Source.YouTube>

    /**
     * Get existing Bandcamp source or create a default one
     */
    suspend fun getOrCreateBandcamp(): Either<Marker, Source.Bandcamp>

    /**
     * Get existing Discogs source or create a default one
     */
    suspend fun getOrCreateDiscogs(): Either<Marker, Source.Discogs>

    /**
     * Get existing AppleMusic source or create a default one
     */
    suspend fun getOrCreateAppleMusic(): Either<Marker, Source.AppleMusic>

    /**
     * Get existing RekordboxSoundcloud source or create a default one
     */
    suspend fun getOrCreateRekordboxSoundcloud(): Either<Marker, Source.RekordboxSoundcloud>

    /**
     * Get existing source by type or create default one.
     * Returns null for all other types, or when getting or creating fails.
     */
    suspend fun getOrCreate(type: SourceType): Source? = when (type) {
        // Each getOrNull drops the Marker, so a null result here cannot tell a failed
        // get-or-create apart from an unmapped type. Callers that need the failure reason should
        // call the typed getOrCreateX method directly and inspect the Left.
        SourceType.Spotify -> getOrCreateSpotify().getOrNull()
        SourceType.YouTube -> getOrCreateYouTube().getOrNull()
        SourceType.Soundcloud -> getOrCreateSoundcloud().getOrNull()
        SourceType.Rekordbox -> getOrCreateRekordbox().getOrNull()
        SourceType.Bandcamp -> getOrCreateBandcamp().getOrNull()
        SourceType.Discogs -> getOrCreateDiscogs().getOrNull()
        // As with every branch, a Left from the typed call becomes null. A Right is returned as
        // the general Source type, so callers lose the Source.Tidal type unless they cast or use
        // getOrCreateTidal.
        SourceType.Tidal -> getOrCreateTidal().getOrNull()
        SourceType.AppleMusic -> getOrCreateAppleMusic().getOrNull()
        // ITunes is mapped here, but getOrCreateITunes defaults to Left(NotSupported), so unless
        // an implementation overrides it this branch yields null just like the else branch.
        // RekordboxSoundcloud has its own getOrCreateRekordboxSoundcloud but is not listed in this
        // when, so getOrCreate(SourceType.RekordboxSoundcloud) returns null. File-based types such
        // as the local folder, USB or CD sources also land in else; their creators need a name and
        // rootPath that this method has no way to supply.
        SourceType.ITunes -> getOrCreateITunes().getOrNull()

        else -> null
    }

    // ============ Get or create file-based sources ============

    /**
     * Create a new Local Folder source
     * @param name Human-readable name for this folder
     * @param rootPath Absolute path to the folder
     */
    suspend fun createLocalFolder(name: String, rootPath: String): Either<Marker, Source.File.LocalFolder>

    /**
     * Create a new External Harddrive source
     * @param name Human-readable name for this drive
     * @param rootPath Absolute path to the drive
     */
    suspend fun createExternalHarddrive(name: String, rootPath: String): Either<Marker, Source.File.ExternalHarddrive>

    /**
     * Create a new USB source
     * @param name Human-readable name for this USB drive
     * @param rootPath Absolute path to the drive
     */
    suspend fun createUSB(name: String, rootPath: String): Either<Marker, Source.File.USB>

    /**
     * Create a new CD source
     * @param name Human-readable name for this CD
     * @param rootPath Absolute path to the CD mount point
     */
    suspend fun createCD(name: String, rootPath: String): Either<Marker, Source.File.CD>

    /**
     * Get or create the Rekordbox Files source.
     */
    suspend fun getOrCreateRekordboxFile(): Either<Marker, Source.File.RekordboxFile>

    /**
     * Create a new Spotify CSV source
     * @param name Human-readable name for this source
     * @param rootPath Absolute path to the CSV file
     */
    suspend fun createSpotifyCsv(name: String, rootPath: String? = null): Either<Marker, Source.SpotifyCsv> =
        Either.Left(Marker.NotSupported)

    /**
     * Create a new OpenSubsonic source
     * @param username The username for this connection
     * @param serverUrl The base URL for the Subsonic server
     */
    suspend fun createOpenSubsonic(
        username: String,
        serverUrl: String,
    ): Either<Marker, Source.OpenSubsonic> = Either.Left(Marker.NotSupported)

    /**
     * Get or create a Web source for a hostname
     * @param host The hostname (e.g., "soundcloud.com")
     */
    suspend fun getOrCreateWeb(host: String): Either<Marker, Source.Web> = Either.Left(Marker.NotSupported)

    /**
     * Defaults to Left(Marker.NotSupported). getOrCreate turns that into null for
     * SourceType.ITunes, so an implementation must override this for getOrCreate to return an
     * ITunes source.
     */
    suspend fun getOrCreateITunes(): Either<Marker, Source.ITunes> = Either.Left(Marker.NotSupported)

    /**
     * Defaults to Left(Marker.NotSupported). Unlike getOrCreateITunes, this is not reached through
     * getOrCreate, which only dispatches to the membership sources. Callers must invoke it
     * directly, and implementations must override it to create the file source.
     */
    suspend fun getOrCreateITunesFile(): Either<Marker, Source.File.ITunesFile> = Either.Left(Marker.NotSupported)

    /**
     * Update rootPath for an existing file source.
     */
    suspend fun updateRootPath(id: Long, rootPath: String): Either<Marker, Unit> = Either.Right(Unit)

    /**
     * Delete a source
     */
    suspend fun delete(id: Long): Either<Marker, Unit>

    /**
     * Insert or replace a source entity.
     * This is the generic save operation for sources.
     *
     * @param source The source to save
     */
    suspend fun upsert(source: Source): Either<Marker, Source>

    /**
     * Update status and lastSync timestamp for a source.
     * @param updatedAt Timestamp to record, or null.
     */
    suspend fun updateStatusAndDate(
        id: Long,
        status: SourceStatus,
        updatedAt: Instant? = null
    ): Either<Marker, Unit>

    /**
     * Set the pending changes count for a source.
     * @param pendingChanges Number of changes pending (adds to track, removes from playlist, etc.)
     */
    suspend fun setPendingChanges(id: Long, pendingChanges: Int): Either<Marker, Unit>

    /**
     * Record the successful sync completion timestamp for an instance. Distinct
     * from [updateStatusAndDate].
     */
    suspend fun markLastSuccessfulSync(id: Long, completedAt: Instant): Either<Marker, Unit> = Either.Right(Unit)

    /**
     * Last successful sync completion for an instance, or null if none is known.
     */
    suspend fun lastSuccessfulSyncAt(id: Long): Instant? = null

    /**
     * Disable a source instance.
     */
    suspend fun disable(id: Long): Either<Marker, Unit>

}

/** Names under which callers take the source repository; all are [SourceRepository]. */
typealias SourceInstanceRepository = SourceRepository
typealias SourceInfoRepository = SourceRepository
typealias Repository = SourceRepository
typealias R = SourceRepository
