package com.velnoro.djlibrary.domain.core

import com.velnoro.p3.data.room.entities.SourceTypeEntity

object SourceTypeRules {
    /**
     * Types outside both families return null and so never have companions.
     */
    fun companionFamilyOf(type: SourceType): CompanionFamily? = when (type) {
        SourceType.Rekordbox,
        SourceType.RekordboxFile,
        SourceType.RekordboxSoundcloud,
        SourceType.RekordboxTidal,
        SourceType.RekordboxBeatport,
        SourceType.RekordboxBeatsource,
        -> CompanionFamily.Rekordbox
        SourceType.ITunes, SourceType.ITunesFile -> CompanionFamily.ITunes
        else -> null
    }

    /**
     * Plain Rekordbox and ITunes are not file-backed, so only their file variants count as companions.
     */
    fun isFileBacked(type: SourceType): Boolean = when (type) {
        SourceType.RekordboxFile,
        SourceType.RekordboxSoundcloud,
        SourceType.RekordboxTidal,
        SourceType.RekordboxBeatport,
        SourceType.RekordboxBeatsource,
        SourceType.ITunesFile,
        -> true
        else -> false
    }

    /** Same source, or a file-backed source of the same companion family as [deletedRoot]. */
    fun isSameOrCompanion(file: Source, deletedRoot: Source): Boolean {
        // For a Rekordbox root, RekordboxTidal files match, but another plain Rekordbox source with a
        // different id does not.
        if (file.id == deletedRoot.id && file.type == deletedRoot.type) return true
        val family = companionFamilyOf(deletedRoot.type) ?: return false
        return isFileBacked(file.type) && companionFamilyOf(file.type) == family
    }

    /** Filesystem and media root source types. */
    fun isLocalMedia(type: SourceType): Boolean = when (type) {
        SourceType.LocalFolder, SourceType.ExternalHarddrive, SourceType.USB, SourceType.CD -> true
        else -> false
    }

    /**
     * A whitespace-only root path counts as absent.
     */
    fun hasRootPath(file: Source.File): Boolean = file.rootPath.isNotBlank()

    /**
     * Only the listed source types count as local; any other type, including ones added later to
     * the enum, returns false.
     */
    fun isLocalSource(sourceType: SourceTypeEntity): Boolean = sourceType in setOf(
        SourceTypeEntity.LocalFolder,
        SourceTypeEntity.ExternalHarddrive,
        SourceTypeEntity.USB,
        SourceTypeEntity.CD,
        SourceTypeEntity.Vinyl,
        SourceTypeEntity.Rekordbox,
        SourceTypeEntity.RekordboxFile,
        SourceTypeEntity.RekordboxSoundcloud,
        SourceTypeEntity.RekordboxTidal,
        SourceTypeEntity.Tangle,
    )

    /** Local tracks have no id shared between devices, so a synced one is matched by its metadata. */
    fun supportsFuzzyMatch(sourceType: SourceTypeEntity): Boolean = isLocalSource(sourceType)
}

/** [SourceTypeRules.hasRootPath] in the form that callers import by name. */
val Source.File.hasRootPath: Boolean get() = SourceTypeRules.hasRootPath(this)

/** A live watch needs the folder the source is rooted at. */
fun hasWatchPath(source: Source.File): Boolean = SourceTypeRules.hasRootPath(source)
