/*
 * Creates the incognito Estimated Added On tag, held by a Tangle source with id 0 under KEY, and
 * recognises that identity again from separate source type, id and key values.
 */
package com.velnoro.djlibrary.domain.core

object EstimatedAddedFactory {
    const val KEY = "estimated-added-at"

    fun createTangleSource(): Source.Tangle = Source.Tangle(id = 0)

    /**
     * Each call builds a new Tag whose source, id and fields match every other result.
     */
    fun createEstimatedAddedTag(): Tag = Tag(
        source = TagSource.Active(
            source = createTangleSource(),
            id = KEY
        ),
        name = "Estimated Added On",
        TagType.Incognito,
        null,
        platformListKind = PlatformListKinds.localSaveMarker
    )

    /**
     * Must stay in step with createEstimatedAddedTag: Tangle source id 0 and KEY.
     */
    fun isEstimatedAddedAt(sourceType: SourceType, id: Long, key: String): Boolean =
        sourceType == SourceType.Tangle && id == 0L && key == KEY
}
