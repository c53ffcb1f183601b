/*
 * Builds the fixed tag marking tracks saved from capture and recognizes it from stored source
 * type, source id and tag id.
 */
package com.velnoro.djlibrary.domain.core

object CapturedTagFactory {
    /** The one instance, for callers that reach it as `CapturedTagFactory.instance`. */
    val instance: CapturedTagFactory get() = this

    fun createCaptureSource(): Source.Tangle = Source.Tangle(id = 0)

    fun createCapturedTag(): Tag = Tag(
        source = TagSource.Active(
            source = createCaptureSource(),
            id = "saved-from-capture",
        ),
        name = "Captured",
        type = TagType.Tag,
        comments = null,
        platformListKind = PlatformListKinds.tangleTag,
    )

    /**
     * Matches only Tangle type, source id 0 and the same id string that createCapturedTag assigns.
     */
    fun isCapturedTag(sourceType: SourceType, sourceId: Long, tagIdAtSource: String): Boolean {
        return sourceType == SourceType.Tangle &&
            sourceId == 0L &&
            tagIdAtSource == "saved-from-capture"
    }
}
