package com.velnoro.p3.data.room

import arrow.core.Either
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.djlibrary.domain.core.ListCreationTarget
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sync.collection.DuplicateMerger
import com.velnoro.p3.data.room.operations.CollectionSyncCaptureOperations
import com.velnoro.p3.data.room.operations.TagOperations

// Tag operations that create, save, update and replace tags, and record each change
// for collection synchronisation.
class TangleRepositoryFacade(
    private val collectionMutationRecorder: CollectionMutationRecorder,
) : TrackRepository, DuplicateMerger {

    /**
     * tap runs only on Right, so a failed create records nothing; it records the returned tag
     * rather than the argument.
     */
    override suspend fun createTag(tag: Tag): Either<Marker, Tag> =
        getTagOps().createTag(tag).tap { t -> getCollectionSyncCaptureOps().recordTag(t) }

    /**
     * Every tag in the returned list is recorded, and an empty list records none.
     */
    override suspend fun createNewTag(
        name: String,
        sources: List<Source>,
        type: TagType,
        creationTargets: List<ListCreationTarget>,
    ): Either<Marker, List<Tag>> =
        getTagOps().createNewTag(name, sources, type, creationTargets).tap { tags ->
            tags.forEach { getCollectionSyncCaptureOps().recordTag(it) }
        }

    /**
     * The call yields Unit, so the argument is recorded instead.
     */
    override suspend fun saveTag(tag: Tag): Either<Marker, Unit> =
        getTagOps().saveTag(tag).tap { getCollectionSyncCaptureOps().recordTag(tag) }

    override suspend fun updateTag(tag: Tag): Either<Marker, Unit> =
        getTagOps().updateTag(tag).tap { getCollectionSyncCaptureOps().recordTag(tag) }

    // A replacement that changes the tag's database key runs inside the mutation recorder.
    override suspend fun replaceTag(old: Tag, tag: Tag): Either<Marker, Unit> =
        if (old.toDbKey() != tag.toDbKey()) {
            // Only a replacement that changes the database key is wrapped in runAtDepth; a
            // same-key replacement skips the recorder entirely.
            collectionMutationRecorder.runAtDepth { replaceTagCapturingIfOn(old, tag) }
        } else {
            replaceTagCapturingIfOn(old, tag)
        }

}
