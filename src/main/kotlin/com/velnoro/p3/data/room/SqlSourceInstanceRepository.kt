/*
 * Stores source instances as SourceInstanceEntity rows through SourceInstanceDao and turns them
 * into sorted SourceInfo lists. File-backed rows also get their default tags from a second DAO
 * during that conversion. Every write path goes through the same steps: derive a canonical sync
 * key in ensureSyncKey, then either reuse a stored row that already has that key or insert a new
 * one, then ask the optional CollectionSyncer to refresh the collection for that key. When a
 * stored key is replaced, the old key is recorded as an alias if an EntityAliasDao is present.
 * Failures in write methods are logged and returned as a Marker left instead of being thrown.
 */
package com.velnoro.p3.data.room

import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceStatusEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.djlibrary.domain.core.SourceTypeRules
import com.velnoro.p3.logging.Logger2
import kotlin.time.Instant
import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.daos.EntityAliasDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceInstanceDefaultTagDao
import com.velnoro.p3.data.room.entities.EntityAliasEntity
import com.velnoro.p3.data.room.entities.SourceDefaultTagEntity
import com.velnoro.p3.data.room.mappers.SourceInstanceMapper
import com.velnoro.p3.data.room.mappers.toDomain
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.data.sync.SourceIdRanker
import com.velnoro.data.sync.SyncKeyDeriver
import com.velnoro.data.sync.UlidGenerator
import com.velnoro.djlibrary.domain.core.DefaultTagId
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.SourceGroupInfo
import com.velnoro.djlibrary.domain.core.SourceInfo
import com.velnoro.djlibrary.domain.core.SourceInstanceRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TrackSourceGrouper
import com.velnoro.app.domain.filtering.SavedFilterRepository
import com.velnoro.domain.sync.collection.CollectionSyncer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.util.concurrent.CancellationException
import kotlin.time.Clock

private const val TAG = "SqlSourceInstanceRepository"

private const val SYNTHETIC_TANGLE_SOURCE_ID = 0L
/**
 * These are the types that removeUnusedAccountlessInstances may prune, and only when no sync key
 * deriver is configured for the row's type.
 */
internal val ACCOUNTLESS_SEARCH_SOURCE_TYPES = setOf(
    SourceTypeEntity.AppleMusic,
    SourceTypeEntity.Bandcamp,
)
/**
 * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
 */
private const val UNUSED_ACCOUNTLESS_MIN_AGE_MS = 60L * 60L * 1000L

internal fun getLogger() = Logger2.instance()

/**
 * A property named logger would get a JVM getter called getLogger, which would clash with the
 * getLogger() function above. JvmName renames the getter to avoid that. Because logger is a
 * getter, every use asks Logger2.instance() again.
 */
@get:JvmName("loggerValue")
private val logger get() = getLogger()

/**
 * This is the second sort key, used within one type. File and SpotifyCsv sort by name, and
 * OpenSubsonic sorts by "server|user", for example "host|bob". Every other type yields "", so
 * those rows keep the order the DAO returned, because sortedWith is stable.
 */
internal fun Source.instanceSortName(): String =
    when(this) {
        is Source.File -> name
        is Source.SpotifyCsv -> name
        is Source.OpenSubsonic -> "${serverUrl}|${username}"
        else -> ""
    }


/**
 * Maps a domain source onto the two nullable columns. OpenSubsonic stores its username in name and
 * its serverUrl in rootPath. Any non-file, non-CSV source stores null in both.
 */
internal fun Source.toEntity(
    status: SourceStatusEntity,
    updatedAt: Instant?,
    pendingChanges: Int
): SourceInstanceEntity {
    // valueOf throws if SourceTypeEntity has no constant with the same name. When this runs from
    // upsert, the exception is caught there and becomes a Marker left.
    val sourceType = SourceTypeEntity.valueOf(type.name)
    // A non-blank rootPath is always kept. A blank one becomes null only for local media types;
    // other File types keep the blank string as it is.
    val (name, rootPath) = when(this) {
        // A blank root path is stored as null for local media sources.
        is Source.File -> Pair(name, rootPath.ifBlank { if(SourceTypeRules.isLocalMedia(type)) null else rootPath })
        is Source.SpotifyCsv -> Pair(name, rootPath)
        is Source.OpenSubsonic -> Pair(username, serverUrl)
        else -> Pair(null, null)
    }
    return SourceInstanceEntity(
        id = id,
        type = sourceType,
        status = status,
        name = name,
        rootPath = rootPath,
        updatedAt = updatedAt,
        pendingChanges = pendingChanges
    )
}

/**
 * Both mappings are exhaustive `when` expressions, so adding a status constant to either enum
 * stops compilation until both mappings handle it.
 */
fun SourceStatusEntity.toDomain(): SourceStatus = when(this){
    SourceStatusEntity.Active -> SourceStatus.Active
    SourceStatusEntity.Unauthorised -> SourceStatus.Unauthorised
    SourceStatusEntity.Disabled -> SourceStatus.Disabled
}

fun SourceStatus.toEntity(): SourceStatusEntity = when(this){
    SourceStatus.Active -> SourceStatusEntity.Active
    SourceStatus.Unauthorised -> SourceStatusEntity.Unauthorised
    SourceStatus.Disabled -> SourceStatusEntity.Disabled
}

/**
 * Room-backed implementation of [SourceInstanceRepository].
 *
 * [Source.Tangle] (id = 0) is synthetic: always present and not backed by a stored row.
 */
class SqlSourceInstanceRepository(
    private val sourceInstanceDao: SourceInstanceDao,
    private val defaultTagDao: SourceInstanceDefaultTagDao,
    savedFilterRepository: SavedFilterRepository,
    private val syncKeyDeriver: SyncKeyDeriver?,
    private val entityAliasDao: EntityAliasDao?,
    private val collectionSyncProjector: CollectionSyncer? = null,
) : SourceInstanceRepository {
    /**
     * The mapper turns a row plus its default tags into a domain Source. When it returns null, the
     * row is dropped from every read path.
     */
    private val sourceInstanceMapper = SourceInstanceMapper()

    /**
     * With this constructor there is no deriver, alias DAO or projector. ensureSyncKey then falls
     * back to the stored or a generated key, no aliases are written, and collection refreshes are
     * skipped.
     */
    constructor(
        sourceInstanceDao: SourceInstanceDao,
        defaultTagDao: SourceInstanceDefaultTagDao,
        savedFilterRepository: SavedFilterRepository,
    ) : this(sourceInstanceDao, defaultTagDao, savedFilterRepository, null, null, null)

    /**
     * Every DAO emission is re-mapped in full, including one default-tag query per file-backed
     * row, and then sorted by type ordinal and instance name.
     */
    override fun observeAllIncludingDisabled(): Flow<List<SourceInfo>> =
        sourceInstanceDao.observeAll()
            .map { it.toDomainAndSort() }

    /**
     * For Tangle, the synthetic entry is placed in front of the sorted rows, so it stays first
     * whatever the sort order. Other types observe only their own rows, with disabled rows removed
     * before mapping.
     */
    override fun observeByType(type: SourceType): Flow<List<SourceInfo>> =
        if (type == SourceType.Tangle) {
            sourceInstanceDao.observeAll().map { entities ->
                listOf(syntheticTangleSourceInfo()) + entities.filterNotDisabled().toDomainAndSort()
            }
        } else {
            sourceInstanceDao
                .observeByType(type.toEntity())
                .map { it.filterNotDisabled().toDomainAndSort() }
        }

    /**
     * Only the type predicate is applied, not status, so disabled rows of syncable types are
     * included.
     */
    override fun observeSyncable(): Flow<List<SourceInfo>> =
        sourceInstanceDao
            .observeAll()
            .map { entities ->
                entities.filter(syncableSources()).toDomainAndSort()
            }

    /**
     * Disabled rows are filtered after mapping, so they still go through the default-tag lookup on
     * each emission.
     */
    override fun observeAll(): Flow<List<SourceInfo>> = observeAllIncludingDisabled().map { it.filterNot { it.status == SourceStatus.Disabled } }

    /**
     * TrackSourceGrouper regroups the whole list on every emission of observeAll.
     */
    override fun observeUserFacingInstances(): Flow<List<SourceGroupInfo>> = observeAll().map { TrackSourceGrouper.groupSources(it) }

    /**
     * Tangle is answered without touching the database. Other types drop disabled rows, then map
     * and sort.
     */
    override suspend fun getByType(type: SourceType): List<SourceInfo> {
        if (type == SourceType.Tangle) {
            return listOf(syntheticTangleSourceInfo())
        }
        val list = sourceInstanceDao.getByType(type.toEntity())
        return list.filterNotDisabled().toDomainAndSort()
    }

    /**
     * This is the same as getByType except that disabled rows are kept.
     */
    override suspend fun getByTypeIncludingDisabled(type: SourceType): List<SourceInfo> {
        if (type == SourceType.Tangle) {
            return listOf(syntheticTangleSourceInfo())
        }
        return sourceInstanceDao.getByType(type.toEntity()).toDomainAndSort()
    }

    /**
     * For id 0 this searches the stored rows for one with id 0, rather than returning the
     * synthetic entry that get(0) returns. It emits null when no such row exists or that row is
     * disabled.
     */
    fun observeById(id: Long): Flow<SourceInfo?> {
        return if (id == 0L) {
            sourceInstanceDao.observeAll().map { entities ->
                entities.toDomainAndSort()
                    .firstOrNull { it.source.id == 0L }
                    ?.takeIf { it.status != SourceStatus.Disabled }
            }
        } else {
            // Emits null when the row is missing, disabled, or cannot be mapped.
            sourceInstanceDao.observeById(id).map { entity ->
                entity?.takeIf { it.status != SourceStatusEntity.Disabled }?.toDomainWithDefaultTagIds()
            }
        }
    }

    /**
     * Id 0 always yields the synthetic Tangle entry without a DAO call. Other ids yield null when
     * the row is missing, disabled or unmappable.
     */
    override suspend fun get(id: Long): SourceInfo? {
        if (id == 0L) {
            return syntheticTangleSourceInfo()
        }
        return sourceInstanceDao.getById(id)
            ?.takeIf { it.status != SourceStatusEntity.Disabled }
            ?.toDomainWithDefaultTagIds()
    }

    /**
     * Every getOrCreate* for an account-style type follows the same pattern. It reuses the first
     * stored row of its type, re-enabling it if it was disabled. Otherwise it creates an Active
     * row with no name or root path.
     */
    override suspend fun getOrCreateRekordbox(): Either<Marker, Source.Rekordbox> =
        getOrCreateSource(
            expectedType = SourceType.Rekordbox,
            expectedTypeEntity = SourceTypeEntity.Rekordbox,
            buildEntity = { id -> SourceInstanceEntity(id = id, type = SourceTypeEntity.Rekordbox, status = SourceStatusEntity.Active) },
        )

    override suspend fun getOrCreateSoundcloud(): Either<Marker, Source.Soundcloud> =
        getOrCreateSource(
            expectedType = SourceType.Soundcloud,
            expectedTypeEntity = SourceTypeEntity.Soundcloud,
            buildEntity = { id -> SourceInstanceEntity(id = id, type = SourceTypeEntity.Soundcloud, status = SourceStatusEntity.Active) },
        )

    override suspend fun getOrCreateSpotify(): Either<Marker, Source.Spotify> =
        getOrCreateSource(
            expectedType = SourceType.Spotify,
            expectedTypeEntity = SourceTypeEntity.Spotify,
            buildEntity = { id -> SourceInstanceEntity(id = id, type = SourceTypeEntity.Spotify, status = SourceStatusEntity.Active) },
        )

    /**
     * Delegates to the default body declared in SourceInstanceRepository.
     */
    override suspend fun getOrCreate(type: SourceType): Source? = super.getOrCreate(type)

    override suspend fun getOrCreateTidal(): Either<Marker, Source.Tidal> =
        getOrCreateSource(
            expectedType = SourceType.Tidal,
            expectedTypeEntity = SourceTypeEntity.Tidal,
            buildEntity = { id -> SourceInstanceEntity(id = id, type = SourceTypeEntity.Tidal, status = SourceStatusEntity.Active) },
        )

    override suspend fun getOrCreateYouTube(): Either<Marker, Source.YouTube> =
        getOrCreateSource(
            expectedType = SourceType.YouTube,
            expectedTypeEntity = SourceTypeEntity.YouTube,
            buildEntity = { id -> SourceInstanceEntity(id = id, type = SourceTypeEntity.YouTube, status = SourceStatusEntity.Active) },
        )

    override suspend fun getOrCreateBandcamp(): Either<Marker, Source.Bandcamp> =
        getOrCreateSource(
            expectedType = SourceType.Bandcamp,
            expectedTypeEntity = SourceTypeEntity.Bandcamp,
            buildEntity = { id -> SourceInstanceEntity(id = id, type = SourceTypeEntity.Bandcamp, status = SourceStatusEntity.Active) },
        )

    override suspend fun getOrCreateDiscogs(): Either<Marker, Source.Discogs> =
        getOrCreateSource(
            expectedType = SourceType.Discogs,
            expectedTypeEntity = SourceTypeEntity.Discogs,
            buildEntity = { id -> SourceInstanceEntity(id = id, type = SourceTypeEntity.Discogs, status = SourceStatusEntity.Active) },
        )

    override suspend fun getOrCreateAppleMusic(): Either<Marker, Source.AppleMusic> =
        getOrCreateSource(
            expectedType = SourceType.AppleMusic,
            expectedTypeEntity = SourceTypeEntity.AppleMusic,
            buildEntity = { id -> SourceInstanceEntity(id = id, type = SourceTypeEntity.AppleMusic, status = SourceStatusEntity.Active) },
        )

    override suspend fun getOrCreateRekordboxSoundcloud(): Either<Marker, Source.RekordboxSoundcloud> =
        getOrCreateSource(
            expectedType = SourceType.RekordboxSoundcloud,
            expectedTypeEntity = SourceTypeEntity.RekordboxSoundcloud,
            buildEntity = { id -> SourceInstanceEntity(id = id, type = SourceTypeEntity.RekordboxSoundcloud, status = SourceStatusEntity.Active) },
        )

    /**
     * These three are not part of the interface, so callers need the concrete class to reach them.
     */
    suspend fun getOrCreateRekordboxTidal(): Either<Marker, Source.RekordboxTidal> =
        getOrCreateSource(
            expectedType = SourceType.RekordboxTidal,
            expectedTypeEntity = SourceTypeEntity.RekordboxTidal,
            buildEntity = { id -> SourceInstanceEntity(id = id, type = SourceTypeEntity.RekordboxTidal, status = SourceStatusEntity.Active) },
        )

    suspend fun getOrCreateRekordboxBeatport(): Either<Marker, Source.RekordboxBeatport> =
        getOrCreateSource(
            expectedType = SourceType.RekordboxBeatport,
            expectedTypeEntity = SourceTypeEntity.RekordboxBeatport,
            buildEntity = { id -> SourceInstanceEntity(id = id, type = SourceTypeEntity.RekordboxBeatport, status = SourceStatusEntity.Active) },
        )

    suspend fun getOrCreateRekordboxBeatsource(): Either<Marker, Source.RekordboxBeatsource> =
        getOrCreateSource(
            expectedType = SourceType.RekordboxBeatsource,
            expectedTypeEntity = SourceTypeEntity.RekordboxBeatsource,
            buildEntity = { id -> SourceInstanceEntity(id = id, type = SourceTypeEntity.RekordboxBeatsource, status = SourceStatusEntity.Active) },
        )

    /**
     * Unlike getOrCreate*, the create* methods never look up rows by type, so several folders can
     * coexist. A stored row is reused only when insertOrReuseBySyncKey finds the derived sync key
     * already present.
     */
    override suspend fun createLocalFolder(
        name: String,
        rootPath: String,
    ): Either<Marker, Source.File.LocalFolder> =
        createSource(
            expectedType = SourceTypeEntity.LocalFolder,
            buildEntity = { id ->
                SourceInstanceEntity(id = id, type = SourceTypeEntity.LocalFolder, status = SourceStatusEntity.Active, name = name, rootPath = rootPath)
            },
        )

    override suspend fun createExternalHarddrive(
        name: String,
        rootPath: String,
    ): Either<Marker, Source.File.ExternalHarddrive> =
        createSource(
            expectedType = SourceTypeEntity.ExternalHarddrive,
            buildEntity = { id ->
                SourceInstanceEntity(id = id, type = SourceTypeEntity.ExternalHarddrive, status = SourceStatusEntity.Active, name = name, rootPath = rootPath)
            },
        )

    override suspend fun createUSB(
        name: String,
        rootPath: String,
    ): Either<Marker, Source.File.USB> =
        createSource(
            expectedType = SourceTypeEntity.USB,
            buildEntity = { id ->
                SourceInstanceEntity(id = id, type = SourceTypeEntity.USB, status = SourceStatusEntity.Active, name = name, rootPath = rootPath)
            },
        )

    override suspend fun createCD(
        name: String,
        rootPath: String,
    ): Either<Marker, Source.File.CD> =
        createSource(
            expectedType = SourceTypeEntity.CD,
            buildEntity = { id ->
                SourceInstanceEntity(id = id, type = SourceTypeEntity.CD, status = SourceStatusEntity.Active, name = name, rootPath = rootPath)
            },
        )

    override suspend fun createSpotifyCsv(
        name: String,
        rootPath: String?,
    ): Either<Marker, Source.SpotifyCsv> =
        createSource(
            expectedType = SourceTypeEntity.SpotifyCsv,
            buildEntity = { id ->
                SourceInstanceEntity(id = id, type = SourceTypeEntity.SpotifyCsv, status = SourceStatusEntity.Active, name = name, rootPath = rootPath)
            },
        )

    /**
     * Stores username in name and serverUrl in rootPath, the same layout that Source.toEntity uses
     * for OpenSubsonic.
     */
    override suspend fun createOpenSubsonic(
        username: String,
        serverUrl: String,
    ): Either<Marker, Source.OpenSubsonic> =
        createSource(
            expectedType = SourceTypeEntity.OpenSubsonic,
            buildEntity = {
                id ->
                SourceInstanceEntity(id = id, type = SourceTypeEntity.OpenSubsonic, status = SourceStatusEntity.Active, name = username, rootPath = serverUrl)
            },
        )

    /**
     * The host is trimmed and lowercased, so " Mixes.Example " is stored as "mixes.example".
     * Despite the method name, there is no lookup by host; an existing row is returned only
     * through a sync key match.
     */
    override suspend fun getOrCreateWeb(host: String): Either<Marker, Source.Web> =
        createSource(
            expectedType = SourceTypeEntity.Web,
            buildEntity = { id ->
                SourceInstanceEntity(id = id, type = SourceTypeEntity.Web, status = SourceStatusEntity.Active, name = host.trim().lowercase())
            },
        )

    /**
     * createSource requires a non-null name and rootPath for RekordboxFile. The fixed name and the
     * empty but non-null rootPath both satisfy that.
     */
    override suspend fun getOrCreateRekordboxFile(): Either<Marker, Source.File.RekordboxFile> =
        getOrCreateSource(
            expectedType = SourceType.RekordboxFile,
            expectedTypeEntity = SourceTypeEntity.RekordboxFile,
            buildEntity = { id ->
                SourceInstanceEntity(
                    id = id,
                    type = SourceTypeEntity.RekordboxFile,
                    status = SourceStatusEntity.Active,
                    name = "Rekordbox Files",
                    rootPath = "",
                )
            },
        )

    override suspend fun getOrCreateITunes(): Either<Marker, Source.ITunes> =
        getOrCreateSource(
            expectedType = SourceType.ITunes,
            expectedTypeEntity = SourceTypeEntity.ITunes,
            buildEntity = { id -> SourceInstanceEntity(id = id, type = SourceTypeEntity.ITunes, status = SourceStatusEntity.Active) },
        )

    /**
     * Returns a Marker left when the id has no row. Otherwise it persists the new root path
     * through one of the two writes below.
     */
    override suspend fun updateRootPath(
        id: Long,
        rootPath: String,
    ): Either<Marker, Unit> {
        return try {
            val entity = sourceInstanceDao.getById(id) ?: return Marker.instance.left()
            val updated = entity.copy(rootPath = rootPath)
            // If the derived key differs from the stored one, reconcileSyncKey writes the row
            // itself, with the new root path, and resyncs the collection. The branch below covers
            // the case where the key held.
            val reconciled = reconcileSyncKey(updated)
            // Writes only when the key is unchanged and the path really differs. For example, "/a"
            // to "/b" writes, while "/b" to "/b" writes nothing.
            if (reconciled.syncKey == entity.syncKey && entity.rootPath != rootPath) {
                sourceInstanceDao.update(updated.copy(syncKey = entity.syncKey))
            }
            Unit.right()
        } catch (e: Exception) {
            logger.log("SqlSourceInstanceRepository", e) { "Failed to updateRootPath for id=$id: ${e.message}" }
            Marker.instance.left()
        }
    }

    override suspend fun getOrCreateITunesFile(): Either<Marker, Source.File.ITunesFile> =
        getOrCreateSource(
            expectedType = SourceType.ITunesFile,
            expectedTypeEntity = SourceTypeEntity.ITunesFile,
            buildEntity = { id ->
                SourceInstanceEntity(id = id, type = SourceTypeEntity.ITunesFile, status = SourceStatusEntity.Active, name = "iTunes", rootPath = "")
            },
        )

    /**
     * Removes the row by id. No collection refresh is requested here, and default tags are not
     * touched by this method.
     */
    override suspend fun delete(id: Long): Either<Marker, Unit> =
        try {
            sourceInstanceDao.deleteById(id)
            Unit.right()
        } catch (e: Exception) {
            logger.log("SqlSourceInstanceRepository", e) { "Failed to delete source instance id=$id: ${e.message}" }
            Marker.instance.left()
        }

    /**
     * A non-zero id whose row exists is updated in place. Anything else goes through
     * insertOrReuseBySyncKey. Default tags are then replaced or cleared to match the source.
     */
    override suspend fun upsert(source: Source): Either<Marker, Source> {
        return try {
            // Id 0 never triggers a lookup, so it always counts as new.
            val existing = if (source.id != 0L) sourceInstanceDao.getById(source.id) else null
            val entity = ensureSyncKey(
                if (existing != null) {
                    // An existing row keeps its status, updatedAt, pendingChanges and current sync
                    // key. ensureSyncKey may still replace that key and write an alias.
                    source.toEntity(existing.status, existing.updatedAt, existing.pendingChanges).copy(syncKey = existing.syncKey)
                } else {
                    // New rows start Active, with no date and zero pending changes.
                    source.toEntity(SourceStatusEntity.Active, null, 0)
                },
            )
            // This needs both a non-zero id and a stored row. A non-zero id with no row is handed
            // to insertOrReuseBySyncKey carrying that id.
            val savedId = if (entity.id != 0L && existing != null) {
                // The stored type is passed along with the new row, so the DAO receives both the
                // old and the new type.
                sourceInstanceDao.updateSourceInstanceAndType(entity, existing.type)
                projectSourceGraphIfNeeded(entity.syncKey)
                entity.id
            } else {
                insertOrReuseBySyncKey(entity).id
            }

            // Only File sources carry default tags. Any other source has all tag links removed, so
            // changing a File row to another kind drops its tags.
            if (source is Source.File) {
                val defaultTagEntities = source.defaultTagIds.map { ref ->
                    SourceDefaultTagEntity(
                        sourceId = savedId,
                        tagSource = ref.sourceType.toEntity(),
                        tagSourceId = ref.sourceId,
                        tagIdAtSource = ref.tagIdAtSource,
                    )
                }
                defaultTagDao.replaceDefaultTags(savedId, defaultTagEntities)
            } else {
                defaultTagDao.deleteAllForSourceInstance(savedId)
            }

            // The new id is copied back only for newly stored sources of the listed subtypes. Any
            // other subtype, such as Spotify, comes back unchanged with id 0 even though a row was
            // saved.
            if (source.id == 0L && savedId != 0L) {
                when (source) {
                    is Source.File.LocalFolder -> source.copy(id = savedId)
                    is Source.File.ExternalHarddrive -> source.copy(id = savedId)
                    is Source.File.USB -> source.copy(id = savedId)
                    is Source.File.CD -> source.copy(id = savedId)
                    is Source.File.RekordboxFile -> source.copy(id = savedId)
                    is Source.SpotifyCsv -> source.copy(id = savedId)
                    is Source.OpenSubsonic -> source.copy(id = savedId)
                    is Source.File.ITunesFile -> source.copy(id = savedId)
                    is Source.ITunes -> source.copy(id = savedId)
                    else -> source
                }
            } else {
                source
            }.right()
        } catch (e: Exception) {
            logger.log("SqlSourceInstanceRepository", e) { "Failed to upsert source instance: ${e.message}" }
            Marker.instance.left()
        }
    }

    /**
     * Two status moves keep the stored updatedAt and ignore the argument: moving to Unauthorised,
     * and moving from Unauthorised back to Active. Every other move writes the given updatedAt,
     * including null. For example, an Unauthorised row dated T1 set to Active with T2 stays dated
     * T1.
     */
    override suspend fun updateStatusAndDate(
        id: Long,
        status: SourceStatus,
        updatedAt: Instant?,
    ): Either<Marker, Unit> {
        return try {
            val newStatus = status.toEntity()
            val currentEntity = sourceInstanceDao.getById(id)
            // Despite its name, this is true when the requested status is Unauthorised. The next
            // flag is true for the move from Unauthorised to Active.
            val wasUnauthorised = newStatus == SourceStatusEntity.Unauthorised
            val isUnauthorising =
                currentEntity?.status == SourceStatusEntity.Unauthorised && newStatus == SourceStatusEntity.Active
            // A disabled row is never downgraded to Unauthorised. The call reports success without
            // writing anything.
            if (wasUnauthorised && currentEntity?.status == SourceStatusEntity.Disabled) {
                return Unit.right()
            }
            if (currentEntity != null && (wasUnauthorised || isUnauthorising)) {
                sourceInstanceDao.updateStatusAndDate(id, newStatus, currentEntity.updatedAt)
            } else {
                // This branch also runs when no row exists, passing the given values straight to
                // the DAO.
                sourceInstanceDao.updateStatusAndDate(id, newStatus, updatedAt)
            }
            Unit.right()
        } catch (e: Exception) {
            logger.log("SqlSourceInstanceRepository", e) { "Failed to updateStatusAndDate for id=$id: ${e.message}" }
            Marker.instance.left()
        }
    }

    override suspend fun markLastSuccessfulSync(
        id: Long,
        completedAt: Instant,
    ): Either<Marker, Unit> {
        return try {
            sourceInstanceDao.markLastSuccessfulSync(id, completedAt)
            Unit.right()
        } catch (e: Exception) {
            logger.log("SqlSourceInstanceRepository", e) { "Failed to markLastSuccessfulSync for id=$id: ${e.message}" }
            Marker.instance.left()
        }
    }

    /**
     * Returns null both for a missing row and for a row that never synced. A DAO failure here is
     * thrown, not turned into a Marker.
     */
    override suspend fun lastSuccessfulSyncAt(id: Long): Instant? = sourceInstanceDao.getById(id)?.lastSuccessfulSyncAt

    override suspend fun setPendingChanges(
        id: Long,
        pendingChanges: Int,
    ): Either<Marker, Unit> {
        return try {
            sourceInstanceDao.setPendingChanges(id, pendingChanges)
            Unit.right()
        } catch (e: Exception) {
            logger.log("SqlSourceInstanceRepository", e) { "Failed to setPendingChanges for id=$id: ${e.message}" }
            Marker.instance.left()
        }
    }

    /**
     * The sync key is read before the status change, and the collection is refreshed even when the
     * update returned a left. Disabling passes a null date, so it clears updatedAt.
     */
    override suspend fun disable(id: Long): Either<Marker, Unit> {
        val syncKey = sourceInstanceDao.getById(id)?.syncKey
        val result = updateStatusAndDate(id, SourceStatus.Disabled, null)
        syncKey?.let { projectSourceGraphIfNeeded(it) }
        return result
    }

    /**
     * Enabling from Disabled clears updatedAt through the null argument. Enabling from
     * Unauthorised keeps the stored date, as updateStatusAndDate specifies.
     */
    suspend fun enable(id: Long): Either<Marker, Unit> {
        val syncKey = sourceInstanceDao.getById(id)?.syncKey
        val result = updateStatusAndDate(id, SourceStatus.Active, null)
        syncKey?.let { projectSourceGraphIfNeeded(it) }
        return result
    }

    // Parameter forms of the conversions below, for the flow collectors beside this class.
    internal fun filterNotDisabled(entities: List<SourceInstanceEntity>): List<SourceInstanceEntity> = entities.filterNotDisabled()
    internal suspend fun toDomainAndSort(entities: List<SourceInstanceEntity>): List<SourceInfo> = entities.toDomainAndSort()
    internal suspend fun toDomainWithDefaultTagIds(entity: SourceInstanceEntity): SourceInfo? = entity.toDomainWithDefaultTagIds()

    /** Drops rows the user disabled. */
    private fun List<SourceInstanceEntity>.filterNotDisabled(): List<SourceInstanceEntity> = filter { it.status != SourceStatusEntity.Disabled }

    /**
     * Rows that cannot be mapped are dropped. Any other failure, such as a tag-query error, makes
     * the whole result empty instead of partial.
     */
    private suspend fun List<SourceInstanceEntity>.toDomainAndSort(): List<SourceInfo> {
        return try {
            mapNotNull { entity -> entity.toDomainWithDefaultTagIds() }
                .sortedWith(
                    compareBy(
                        { it.source.type.ordinal },
                        { it.source.instanceSortName() },
                    ),
                )
        } catch (e: Throwable) {
            // On the JVM, coroutine cancellation uses this same exception type, so it is rethrown
            // rather than swallowed with the other errors.
            if (e is CancellationException) throw e
            logger.log("SqlSourceInstanceRepository", e) { "Failed to map source instances to domain: ${e.message}" }
            emptyList()
        }
    }

    /**
     * A new instance is built on each call: Active, with no dates and no pending changes.
     */
    internal fun syntheticTangleSourceInfo(): SourceInfo =
        SourceInfo(
            source = Source.Tangle(id = 0L),
            status = SourceStatus.Active,
            updatedAt = null,
            pendingChanges = 0,
        )

    /** Predicate accepting instances whose type is not in the excluded set below. */
    internal fun syncableSources(): (SourceInstanceEntity) -> Boolean {
        // Tangle and the file, CSV, Rekordbox-import and iTunes-file types are excluded, so a
        // Spotify, ITunes or OpenSubsonic row counts as syncable. The set is rebuilt on every
        // call.
        val excludedTypes = setOf(
            SourceTypeEntity.Tangle,
            SourceTypeEntity.SpotifyCsv,
            SourceTypeEntity.LocalFolder,
            SourceTypeEntity.ExternalHarddrive,
            SourceTypeEntity.USB,
            SourceTypeEntity.CD,
            SourceTypeEntity.RekordboxFile,
            SourceTypeEntity.RekordboxSoundcloud,
            SourceTypeEntity.RekordboxTidal,
            SourceTypeEntity.RekordboxBeatport,
            SourceTypeEntity.RekordboxBeatsource,
            SourceTypeEntity.ITunesFile,
        )
        return { entity -> entity.type !in excludedTypes }
    }

    /** File-backed types pull their default-tag manifest from the separate table. */
    private suspend fun SourceInstanceEntity.toDomainWithDefaultTagIds(): SourceInfo? {
        val sourceEntityType = type
        // A row type with no same-named SourceType yields null, and the read paths then drop that
        // row.
        val domainType = runCatching { SourceType.valueOf(sourceEntityType.name) }.getOrNull() ?: return null
        val domainStatus = status.toDomain()
        // Only these six types trigger a tag query, one per row. Every other type gets an empty
        // list without a DAO call.
        val needsDefaultTags = domainType in
            setOf(
                SourceType.LocalFolder,
                SourceType.ExternalHarddrive,
                SourceType.USB,
                SourceType.CD,
                SourceType.RekordboxFile,
                SourceType.ITunesFile,
            )

        val defaultTagIds = if (needsDefaultTags) {
            defaultTagDao.getDefaultTagIdsForSourceInstance(id)
                .map { ref ->
                    DefaultTagId(
                        sourceType = ref.tagSource.toDomain(),
                        sourceId = ref.tagSourceId,
                        tagIdAtSource = ref.tagIdAtSource,
                    )
                }
        } else {
            emptyList()
        }

        // A null from the mapper drops the row from reads and makes getOrCreateSource return a
        // Marker left.
        val domainSource = sourceInstanceMapper.toDomain(this, defaultTagIds) ?: return null

        return SourceInfo(
            source = domainSource,
            status = domainStatus,
            updatedAt = updatedAt,
            pendingChanges = pendingChanges,
            lastSuccessfulSyncAt = lastSuccessfulSyncAt,
        )
    }

    /**
     * Returns the single stored instance of [expectedTypeEntity], re-enabling it when
     * disabled, or creates one from [buildEntity].
     */
    private suspend fun <T : Source> getOrCreateSource(
        expectedType: SourceType,
        expectedTypeEntity: SourceTypeEntity,
        buildEntity: (Long) -> SourceInstanceEntity,
    ): Either<Marker, T> {
        // Only the first row of the type is consulted, and it may be disabled. When none exists,
        // createSource both builds and stores the instance.
        val existing = sourceInstanceDao.getByType(expectedTypeEntity).firstOrNull()
            ?: return createSource<T>(
                expectedType = expectedTypeEntity,
                buildEntity = buildEntity,
            )
        // The key is reconciled first. If the derived key differs, the row is rewritten and the
        // collection is resynced from the old key to the new one.
        val row = reconcileSyncKey(existing)

        // The status check uses the row as it was loaded, because reconcileSyncKey never changes
        // status. Re-enabling stamps the current time and refreshes the collection.
        if (existing.status == SourceStatusEntity.Disabled) {
            // Re-enable a previously disabled source instead of creating a new one.
            sourceInstanceDao.updateStatusAndDate(row.id, SourceStatusEntity.Active, Instant.fromEpochMilliseconds(nowMs()))
            projectSourceGraphIfNeeded(row.syncKey)
        }

        // The in-memory row still reads Disabled here, but only its source is returned, so its
        // status has no effect on the result.
        val info = row.toDomainWithDefaultTagIds() ?: return Marker.instance.left()

        @Suppress("UNCHECKED_CAST")
        return (info.source as? T)?.right() ?: Marker.instance.left()
    }

    private suspend fun <T : Source> createSource(
        expectedType: SourceTypeEntity,
        buildEntity: (Long) -> SourceInstanceEntity,
    ): Either<Marker, T> =
        try {
            // buildEntity's id, type and date are overwritten, so every insert starts at id 0 with
            // the current time. The returned row may be an existing one found by sync key.
            val source = insertOrReuseBySyncKey(
                ensureSyncKey(
                    buildEntity(0L).copy(
                        id = 0L,
                        type = expectedType,
                        updatedAt = Instant.fromEpochMilliseconds(nowMs()),
                    ),
                ),
            )
            val sourceType = runCatching { SourceType.valueOf(expectedType.name) }.getOrNull()
                ?: return Marker.instance.left()
            // The domain object is built directly from the stored or reused row, with empty
            // default tags. This `when` has no else branch, so a new SourceType needs a case here.
            // For file types, a missing name or rootPath returns a Marker left from createSource.
            // SpotifyCsv falls back to the name "Spotify(csv)", and ITunesFile, OpenSubsonic and
            // Web fall back to blank strings.
            val domainSource = when (sourceType) {
                SourceType.Tangle -> Source.Tangle(id = source.id)
                SourceType.Rekordbox -> Source.Rekordbox(id = source.id)
                SourceType.Soundcloud -> Source.Soundcloud(id = source.id)
                SourceType.Spotify -> Source.Spotify(id = source.id)
                SourceType.Tidal -> Source.Tidal(id = source.id)
                SourceType.YouTube -> Source.YouTube(id = source.id)
                SourceType.Bandcamp -> Source.Bandcamp(id = source.id)
                SourceType.Discogs -> Source.Discogs(id = source.id)
                SourceType.AppleMusic -> Source.AppleMusic(id = source.id)
                SourceType.Vinyl -> Source.Vinyl(id = source.id)
                SourceType.RekordboxSoundcloud -> Source.RekordboxSoundcloud(id = source.id)
                SourceType.RekordboxTidal -> Source.RekordboxTidal(id = source.id)
                SourceType.RekordboxBeatport -> Source.RekordboxBeatport(id = source.id)
                SourceType.RekordboxBeatsource -> Source.RekordboxBeatsource(id = source.id)
                SourceType.SpotifyCsv -> Source.SpotifyCsv(
                    id = source.id,
                    name = source.name ?: "Spotify(csv)",
                    rootPath = source.rootPath,
                )
                SourceType.LocalFolder -> Source.File.LocalFolder(
                    id = source.id,
                    name = source.name ?: return Marker.instance.left(),
                    rootPath = source.rootPath ?: return Marker.instance.left(),
                    defaultTagIds = emptyList(),
                )
                SourceType.ExternalHarddrive -> Source.File.ExternalHarddrive(
                    id = source.id,
                    name = source.name ?: return Marker.instance.left(),
                    rootPath = source.rootPath ?: return Marker.instance.left(),
                    defaultTagIds = emptyList(),
                )
                SourceType.USB -> Source.File.USB(
                    id = source.id,
                    name = source.name ?: return Marker.instance.left(),
                    rootPath = source.rootPath ?: return Marker.instance.left(),
                    defaultTagIds = emptyList(),
                )
                SourceType.CD -> Source.File.CD(
                    id = source.id,
                    name = source.name ?: return Marker.instance.left(),
                    rootPath = source.rootPath ?: return Marker.instance.left(),
                    defaultTagIds = emptyList(),
                )
                SourceType.RekordboxFile -> Source.File.RekordboxFile(
                    id = source.id,
                    name = source.name ?: return Marker.instance.left(),
                    rootPath = source.rootPath ?: return Marker.instance.left(),
                    defaultTagIds = emptyList(),
                )
                SourceType.ITunes -> Source.ITunes(id = source.id)
                SourceType.ITunesFile -> Source.File.ITunesFile(
                    id = source.id,
                    name = source.name ?: return Marker.instance.left(),
                    rootPath = source.rootPath.orEmpty(),
                    defaultTagIds = emptyList(),
                )
                SourceType.OpenSubsonic -> Source.OpenSubsonic(
                    id = source.id,
                    username = source.name.orEmpty(),
                    serverUrl = source.rootPath.orEmpty(),
                )
                SourceType.Web -> Source.Web(
                    id = source.id,
                    host = source.name.orEmpty(),
                )
            } as? T
            if (domainSource != null) domainSource.right() else Marker.instance.left()
        } catch (e: Exception) {
            logger.log("SqlSourceInstanceRepository", e) { "Failed to create source instance: ${e.message}" }
            Marker.instance.left()
        }

    /** Derives the canonical sync key; a replaced stored key is recorded as an alias. */
    private suspend fun ensureSyncKey(entity: SourceInstanceEntity): SourceInstanceEntity {
        // Key precedence is as follows. First comes the deriver's non-blank result; a throwing
        // deriver, a missing deriver or a blank result falls through. Next is the stored non-blank
        // key. Last is a generated key: the fixed "Tangle", a shared "pending" key for types
        // SourceIdRanker supports, or a fresh ULID key for any other type.
        val canonicalSyncKey =
            syncKeyDeriver?.runCatching { buildSyncKey(entity) }?.getOrNull()?.takeIf { it.isNotBlank() }
                ?: entity.syncKey.takeIf { it.isNotBlank() }
                ?: when {
                    entity.type == SourceTypeEntity.Tangle -> "Tangle"
                    // Every row of such a type without a derived key gets the same placeholder.
                    // insertOrReuseBySyncKey therefore reuses the first one instead of inserting a
                    // second row.
                    SourceIdRanker.isSupportedEntity(entity.type) -> SyncKeys.buildSourceInstanceKey(entity.type.name, "pending")
                    else -> SyncKeys.buildSourceInstanceKey(entity.type.name, UlidGenerator.newUlid())
                }
        // Replacing a stored key needs the new one to rank at least as high. With a stored key
        // ranked 2 and a derived key ranked 1, the row is returned untouched. With ranks 1 and 2,
        // or equal ranks, an alias from the old key to the new one is written and the new key is
        // adopted.
        if (entity.syncKey.isNotBlank() && entity.syncKey != canonicalSyncKey) {
            if (SourceIdRanker.rankId(canonicalSyncKey) < SourceIdRanker.rankId(entity.syncKey)) {
                return entity
            }
            entityAliasDao?.upsert(
                EntityAliasEntity(
                    oldSyncId = entity.syncKey,
                    newSyncId = canonicalSyncKey,
                    updatedAtMs = nowMs(),
                ),
            )
        }
        return entity.copy(syncKey = canonicalSyncKey)
    }

    /** Re-derives placeholder sync keys of account-backed source instances. */
    override suspend fun upgradePendingAccountSyncKeys() {
        // Only supported types whose key ranks 0 are reconciled. Each row is written and resynced
        // only if a different key can now be derived.
        sourceInstanceDao
            .getAll()
            .filter { SourceIdRanker.isSupportedEntity(it.type) && SourceIdRanker.rankId(it.syncKey) == 0 }
            .forEach { reconcileSyncKey(it) }
    }

    /** Removes an unused placeholder row only after it has no synced library state. */
    override suspend fun deleteIfUnusedPending(id: Long): Boolean {
        // A missing row counts as not deleted.
        val entity = sourceInstanceDao.getById(id) ?: return false
        return deleteIfUnusedPending(entity)
    }

    override suspend fun removeUnusedAccountlessInstances(): Int {
        // Rows not updated within the last hour are candidates for removal.
        val cutoff = nowMs() - 3_600_000L
        // A row is skipped when the deriver reports it as configured. With no deriver, every
        // accountless row is checked. A null updatedAt counts as epoch 0, so disabled rows always
        // pass the age test. A row touched 30 minutes ago is kept. The age check runs before
        // deletion, and the count is the number of rows actually deleted.
        return sourceInstanceDao.getAll()
            .filter { it.type in ACCOUNTLESS_SEARCH_SOURCE_TYPES }
            .filter { syncKeyDeriver?.isConfigured(it.type) != true }
            .count { entity ->
                ((entity.updatedAt?.toEpochMilliseconds() ?: 0L) < cutoff) &&
                    deleteIfUnusedPending(entity)
            }
    }

    private suspend fun deleteIfUnusedPending(entity: SourceInstanceEntity): Boolean {
        // Only a rank-0 key on a row that has never synced qualifies. Anything else is kept
        // without querying library rows.
        if (SourceIdRanker.rankId(entity.syncKey) != 0 || entity.lastSuccessfulSyncAt != null) {
            return false
        }
        if (sourceInstanceDao.hasLibraryRows(entity.id)) return false

        sourceInstanceDao.deleteById(entity.id)
        logger.log("SqlSourceInstanceRepository") { "Removed unused ${entity.type} source instance id=${entity.id} (key ${entity.syncKey})" }
        return true
    }

    /**
     * Writes and notifies only when the key changes. The collection syncer receives the old and
     * new keys, and a blank new key is not forwarded.
     */
    private suspend fun reconcileSyncKey(entity: SourceInstanceEntity): SourceInstanceEntity {
        val reconciled = ensureSyncKey(entity)
        if (reconciled.syncKey == entity.syncKey) return reconciled
        sourceInstanceDao.update(reconciled)
        if (reconciled.syncKey.isNotBlank()) {
            collectionSyncProjector?.syncIfDifferent(entity.syncKey, reconciled.syncKey)
        }
        return reconciled
    }

    /**
     * A row that already holds the key is reused, not duplicated. If the insert throws, for
     * example because a row with the key appeared in the meantime, the key is looked up again and
     * that row is reused. Otherwise the original error is rethrown.
     */
    private suspend fun insertOrReuseBySyncKey(entity: SourceInstanceEntity): SourceInstanceEntity {
        sourceInstanceDao.getBySyncKey(entity.syncKey)?.let { existing ->
            val reused = reuseExistingSourceInstance(existing, entity)
            projectSourceGraphIfNeeded(reused.syncKey)
            return reused
        }
        return try {
            val id = sourceInstanceDao.insert(entity)
            // The row is read back so the caller gets the stored state under its generated id. If
            // it is missing, the error thrown here is caught below and falls back to the key
            // lookup.
            val inserted = sourceInstanceDao.getById(id) ?: error("Inserted source instance $id was not found")
            projectSourceGraphIfNeeded(inserted.syncKey)
            inserted
        } catch (t: Exception) {
            val existing = sourceInstanceDao.getBySyncKey(entity.syncKey) ?: throw t
            val reused = reuseExistingSourceInstance(existing, entity)
            projectSourceGraphIfNeeded(reused.syncKey)
            reused
        }
    }

    /**
     * With no projector, or with a blank key, nothing is refreshed.
     */
    private suspend fun projectSourceGraphIfNeeded(sourceInstanceSyncKey: String) {
        val projector = collectionSyncProjector ?: return
        if (sourceInstanceSyncKey.isBlank()) return
        projector.refreshCollection(sourceInstanceSyncKey)
    }

    /**
     * Type and status always come from the desired row. Name, rootPath and updatedAt come from it
     * only when non-null. Id, sync key and the remaining columns stay as stored, so a disabled row
     * reused by a create call becomes Active again.
     */
    private suspend fun reuseExistingSourceInstance(
        existing: SourceInstanceEntity,
        desired: SourceInstanceEntity,
    ): SourceInstanceEntity {
        val reused = existing.copy(
            type = desired.type,
            status = desired.status,
            name = desired.name ?: existing.name,
            rootPath = desired.rootPath ?: existing.rootPath,
            updatedAt = desired.updatedAt ?: existing.updatedAt,
        )
        // The DAO is called only when the merge actually changed something.
        if (reused != existing) {
            sourceInstanceDao.updateSourceInstanceAndType(reused, existing.type)
        }
        return reused
    }

    /**
     * Wall-clock time, used for creation and re-enable timestamps, alias records and the one-hour
     * prune cutoff.
     */
    private fun nowMs(): Long = Clock.System.now().toEpochMilliseconds()
}
