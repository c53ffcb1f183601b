/*
 * Builds the fixed incognito tag marking locally saved tracks and recognizes it from stored source
 * type, source id and tag id.
 */
package com.velnoro.djlibrary.domain.core

object LocalTagFactory {
    /** The one instance, for callers that reach it as `LocalTagFactory.instance`. */
    val instance: LocalTagFactory get() = this

    fun createLocalSource(): Source.Tangle = Source.Tangle(id = 0)

    fun createLocalTag(): Tag = Tag(
        source = TagSource.Active(
            source = createLocalSource(),
            id = "saved-locally-at",
        ),
        name = "Saved Locally",
        type = TagType.Incognito,
        comments = null,
        platformListKind = PlatformListKinds.localSaveMarker,
    )

    /**
     * Matches only Tangle type, source id 0 and the same id string that createLocalTag assigns.
     */
    fun isLocalTag(sourceType: SourceType, sourceId: Long, tagIdAtSource: String): Boolean {
        return sourceType == SourceType.Tangle &&
            sourceId == 0L &&
            tagIdAtSource == "saved-locally-at"
    }
}
