/*
 * Passes each batch of items to the writer for one fixed target.
 */
package com.velnoro.platform.rekordbox.live

class RekordboxLiveUploader(
    private val client: RekordboxLiveWriter,
    val uploadTarget: RekordboxAgentInfo,
) {
    suspend fun submitItems(items: List<RekordboxLiveItem>) {
        // Items are forwarded unchanged, without chunking.
        client.write(target = uploadTarget, items = items)
    }
}
