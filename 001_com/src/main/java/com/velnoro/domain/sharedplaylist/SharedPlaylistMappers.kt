package com.velnoro.domain.sharedplaylist

import com.velnoro.p3.api.sharedplaylist.SharedPlaylistState
import com.velnoro.app.domain.sync.SnapshotItem

/** Build a [SharedPlaylistLocalState] from a freshly-fetched
 * [SharedPlaylistState] + an already-resolved ordered list. */
fun SharedPlaylistState.toLocalState(
    playlistId: String,
    orderedLocalItemIds: List<String>,
): SharedPlaylistLocalState = SharedPlaylistLocalState(
    serverId = id,
    playlistId = playlistId,
    name = name,
    role = role,
    version = version,
    inviteUrl = inviteUrl,
    members = members,
    orderedLocalItemIds = orderedLocalItemIds,
    kind = kind,
    ownerListRef = ownerListRef,
    collaborative = collaborative,
    canEdit = canEdit,
    collaborationUrl = collaborationUrl,
)

/** Refresh the remote-authoritative fields on a [SharedPlaylistLocalState]
 * from a [SharedPlaylistState]:
 *
 * - [inviteUrl]
 * - [collaborative] flag
 * - [canEdit]
 * - [collaborationUrl]
 */
fun SharedPlaylistLocalState.withRemoteFields(remote: SharedPlaylistState): SharedPlaylistLocalState = copy(
    inviteUrl = remote.inviteUrl,
    collaborative = remote.collaborative,
    canEdit = remote.canEdit,
    collaborationUrl = remote.collaborationUrl,
)

/** Identity of a snapshot item: source track id, track id and item id at the source. */
private fun snapshotIdentity(item: SnapshotItem) =
    Triple(item.sourceTrackId, item.trackId, item.playlistItemIdAtSource)
