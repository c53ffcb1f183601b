package com.velnoro.domain.sharedplaylist

import com.velnoro.p3.api.sharedplaylist.SharedPlaylistState
import com.velnoro.app.domain.sync.SnapshotItem

/** Build a [SharedPlaylistLocalState] of [accountUserId] from a freshly-fetched
 * [SharedPlaylistState] + the item ids of the merge base. */
fun SharedPlaylistState.toLocalState(
    accountUserId: String,
    baseItemIds: List<String>,
): SharedPlaylistLocalState = SharedPlaylistLocalState(
    playlistId = id,
    accountUserId = accountUserId,
    name = name,
    role = role,
    version = version,
    inviteUrl = inviteUrl,
    members = members,
    baseItemIds = baseItemIds,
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
internal fun snapshotIdentity(item: SnapshotItem) =
    Triple(item.sourceTrackId, item.trackId, item.playlistItemIdAtSource)
