/*
 * Picks one remote track from a pool and asserts that every local track in the same pool matches
 * it. The remote candidate is chosen by the smallest source type name, then idAtSource, then
 * entity id, so any ordering of the same pool yields the same global key. Local tracks are
 * deduplicated by id and each becomes one assertion under the given origin.
 */
package com.velnoro.p3.platform.matchcache

import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.djlibrary.domain.core.SourceType

object SourceTrackMatcher {

    /**
     * Links every local track in the pool to one global key taken from a remote source; returns
     * empty when no remote candidate exists, even if local tracks are present.
     */
    @JvmStatic
    fun buildAssertions(
        trackPool: List<SourceTrackEntity>,
        origin: MatchAssertionOrigin
    ): List<MatchEvidence.MatchAssertion> {
        // SourceType.valueOf throws if an entity's source type name has no domain counterpart. For
        // two candidates of the same type with ids "b" and "a", "a" wins.
        val directSource: SourceTrackEntity = trackPool
            .asSequence()
            .mapNotNull { entity: SourceTrackEntity ->
                val domainSourceType: SourceType = SourceType.valueOf(entity.sourceType.name)
                // Local and Tangle sources never qualify, nor do blank ids.
                if (!domainSourceType.isLocal() && domainSourceType != SourceType.Tangle && entity.idAtSource.isNotBlank()) {
                    entity to domainSourceType
                } else null
            }
            .minWithOrNull(
                compareBy(
                    { (_, sourceType) ->
                        sourceType.name
                    },
                    { (entity, _) ->
                        entity.idAtSource
                    },
                    { (entity, _) ->
                        entity.id
                    },
                )
            )
            ?.first
                ?: return emptyList()

        val globalKey: TrackKey.Global = TrackKey.Global(
            sourceType = SourceType.valueOf(directSource.sourceType.name),
            sourceTrackId = directSource.idAtSource
        )
        // Duplicate local ids keep their first occurrence, and output follows pool order.
        return trackPool
            .asSequence()
            .filter { entity: SourceTrackEntity ->
                SourceType.valueOf(entity.sourceType.name).isLocal()
            }
            .distinctBy { entity: SourceTrackEntity ->
                entity.id
            }
            .map { entity: SourceTrackEntity ->
                MatchEvidence.MatchAssertion(
                    left = TrackKey.Local(
                        sourceTrackId = entity.id,
                        sourceType = SourceType.valueOf(entity.sourceType.name)
                    ),
                    right = globalKey,
                    origin = origin
                )
            }
            .toList()
    }
}
