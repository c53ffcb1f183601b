package com.velnoro.djlibrary.domain.core

object CapturedTagFactory {
    fun createCaptureSource(): Source.Tangle = Source.Tangle(id = 0)

    fun createCapturedTag(): Tag = Tag(
        id = TagSource.Active(
            source = createCaptureSource(),
            idAtSource = "saved-from-capture",
        ),
        title = "Captured",
        tagType = TagType.Tag,
        colour = null,
        list = CanonicalTrackLists.TANGLE_TAG,
    )

    /**
     * Must match createCapturedTag's Tangle source, id 0 and idAtSource, or captured tags go
     * unrecognised.
     */
    fun isCapturedTag(sourceType: SourceType, sourceId: Long, tagIdAtSource: String): Boolean {
        return sourceType == SourceType.Tangle &&
            sourceId == 0L &&
            tagIdAtSource == "saved-from-capture"
    }
}
