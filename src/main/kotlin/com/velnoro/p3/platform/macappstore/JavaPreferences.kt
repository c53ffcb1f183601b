/*
 * Implements PreferenceStore on the java.util.prefs user root, resolving each node path afresh
 * through nodeFor on every call. Every write flushes before returning, so each put, remove or
 * replace reaches the backing store at once.
 */
package com.velnoro.p3.platform.macappstore

import java.nio.file.Files
import java.nio.file.Path
import java.util.prefs.BackingStoreException
import java.util.prefs.Preferences

/** [PreferenceStore] backed by the user root of `java.util.prefs`. */
object JavaPreferences : PreferenceStore {
    private fun nodeFor(node: String): Preferences = Preferences.userRoot().node(node)

    override fun getValue(node: String, key: String): String? = nodeFor(node).get(key, null)

    @Throws(BackingStoreException::class)
    override fun putValue(node: String, key: String, value: String) {
        nodeFor(node).put(key, value)
        nodeFor(node).flush()
    }

    override fun removeValue(node: String, key: String) {
        nodeFor(node).remove(key)
        nodeFor(node).flush()
    }

    @Throws(BackingStoreException::class)
    override fun replaceAll(node: String, values: Map<String, String>) {
        val prefs = nodeFor(node)
        // Clearing first drops keys missing from values, so an empty map leaves the node empty.
        prefs.clear()
        values.forEach { (key, value) -> prefs.put(key, value) }
        prefs.flush()
    }

    override fun exportNodes(nodes: List<String>, path: Path) {
        // All listed nodes are written into one stream, overwriting any file already at path.
        Files.newOutputStream(path).use { output ->
            nodes.forEach { nodeFor(it).exportNode(output) }
        }
    }
}
