/*
 * Declares string reads, writes and removals addressed by node path and key, a replacement of a
 * node's whole contents, and the export of nodes to a file.
 */
package com.velnoro.p3.platform.macappstore

import java.nio.file.Path
import java.util.prefs.BackingStoreException

/** A store of string values grouped by preference node. */
interface PreferenceStore {
    fun getValue(node: String, key: String): String?

    @Throws(BackingStoreException::class)
    fun putValue(node: String, key: String, value: String)

    fun removeValue(node: String, key: String)

    @Throws(BackingStoreException::class)
    fun replaceAll(node: String, values: Map<String, String>)

    fun exportNodes(nodes: List<String>, path: Path)
}
