/*
 * Converts column values Room cannot store directly: dates become ISO strings, instants become
 * epoch milliseconds, and enums become their id or name strings, with a reverse converter for
 * each.
 */
package com.velnoro.p3.data.room

import androidx.room3.ColumnTypeConverter

import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.entities.MergeSuggestionStatus
import com.velnoro.p3.data.room.entities.SourceStatusEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagStatus
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntityKind

import kotlin.time.Instant

import kotlinx.datetime.LocalDate

class Converters {
    /**
     * Parses the same text that localDateToString writes; any other text makes parse throw.
     */
    @ColumnTypeConverter
    fun fromStringToLocalDate(value: String?): LocalDate? = value?.let { LocalDate.parse(it) }

    @ColumnTypeConverter
    fun localDateToString(date: LocalDate?): String? = date?.toString()

    /**
     * Stored as epoch-millis (`INTEGER`), matching [instantToLong].
     */
    @ColumnTypeConverter
    fun fromLongToInstant(value: Long?): Instant? = value?.let { Instant.fromEpochMilliseconds(it) }

    /**
     * Anything finer than a millisecond is dropped, so an Instant read back may differ slightly
     * from the one written.
     */
    @ColumnTypeConverter
    fun instantToLong(instant: Instant?): Long? = instant?.toEpochMilliseconds()

    @ColumnTypeConverter
    fun fromSourceEnumToString(value: SourceTypeEntity): String = value.id

    /**
     * Matches on id rather than name; a stored id that no enum entry has makes the !! throw
     * NullPointerException.
     */
    @ColumnTypeConverter
    fun fromStringToSourceEnum(value: String): SourceTypeEntity = SourceTypeEntity.entries.firstOrNull { it.id == value }!!

    /**
     * The parameter is nullable, but null or an unknown id finds no type, and the !! then throws.
     */
    @ColumnTypeConverter
    fun fromStringToMetadataEntityType(value: String?): MetadataEntityType = MetadataEntityType.all().firstOrNull { it.id == value }!!

    @ColumnTypeConverter
    fun fromMetadataEntityTypeToString(value: MetadataEntityType): String = value.id

    /**
     * These name-based pairs tie stored text to enum constant names, so renaming a constant leaves
     * old rows that valueOf rejects with IllegalArgumentException.
     */
    @ColumnTypeConverter
    fun fromTagStatusToString(status: TagStatus): String = status.name
    @ColumnTypeConverter
    fun fromStringToTagStatus(value: String): TagStatus = TagStatus.valueOf(value)

    @ColumnTypeConverter
    fun fromSourceStatusEntityToString(status: SourceStatusEntity): String = status.name
    @ColumnTypeConverter
    fun fromStringToSourceStatusEntity(value: String): SourceStatusEntity = SourceStatusEntity.valueOf(value)

    @ColumnTypeConverter
    fun fromMergeSuggestionStatusToString(status: MergeSuggestionStatus): String = status.name
    @ColumnTypeConverter
    fun fromStringToMergeSuggestionStatus(value: String): MergeSuggestionStatus = MergeSuggestionStatus.valueOf(value)

    @ColumnTypeConverter
    fun fromVisibilityOverrideEntityKindToString(kind: VisibilityOverrideEntityKind): String = kind.name
    @ColumnTypeConverter
    fun fromStringToVisibilityOverrideEntityKind(value: String): VisibilityOverrideEntityKind =
        VisibilityOverrideEntityKind.valueOf(value)
}
