package com.velnoro.djlibrary.domain.core

object LocalTagFactory {
    fun createLocalSource(): Source.Tangle = Source.Tangle(id = 0)

    /**
     * Incognito type, unlike the captured tag, which uses the Tag type.
     */
    fun createLocalTag(): Tag = Tag(
        id = TagSource.Active(
            source = createLocalSource(),
            idAtSource = "saved-locally-at",
        ),
        title = "Saved Locally",
        tagType = TagType.Incognito,
        colour = null,
        list = CanonicalTrackLists.LOCAL_SAVE_MARKER,
    )

    /**
     * Must stay in step with createLocalTag's source and idAtSource, or local tags go
     * unrecognised.
     */
    fun isLocalTag(sourceType: SourceType, sourceId: Long, tagIdAtSource: String): Boolean {
        return sourceType == SourceType.Tangle &&
            sourceId == 0L &&
            tagIdAtSource == "saved-locally-at"
    }
}
