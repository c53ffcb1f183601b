package com.velnoro.domain.sync.live

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.music.platform.BandcampPrivateItems
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Works out which named lists of a source changed between a stored and a live state fingerprint.
 *
 * Contract per [SourceType]. [changedItems] returns:
 * - a set: the names of the lists that changed (it may be empty),
 * - `null`: the change is undiagnosable - a fingerprint couldn't be parsed, or the source type has
 *   no change-detection contract at all.
 */
object LiveChangeDetector {

    private val json = Json { ignoreUnknownKeys = true }

    /** Bandcamp list keys mapped to the names reported for them. */
    private val bandcampListNames = mapOf(
        "collection" to "Collection",
        "wishlist" to "Wishlist",
    )

    /** Discogs list keys mapped to the names reported for them. */
    private val discogsListNames = mapOf(
        "collection" to "discogs-collection",
        "wantlist" to "discogs-wantlist",
    )

    /**
     * Changes between [stored] and [live] for a source of [type], or `null` when undiagnosable.
     * Only Bandcamp and Discogs are diagnosed; every other type returns null.
     */
    fun changedItems(
        type: SourceType,
        stored: String,
        live: String,
    ): Set<String>? = when (type) {
        SourceType.Bandcamp -> diffBandcamp(stored, live)
        SourceType.Discogs -> diffDiscogs(live)
        else -> null
    }

    /**
     * Bandcamp fingerprint is two parts separated by `\u0000`: the private-items payload and a
     * `{"lists":[...]}` body. Each part is diffed on its own and both can name changes.
     */
    private fun diffBandcamp(stored: String, live: String): Set<String>? {
        // Splits on NUL; a fingerprint without a NUL gives only a token part, e.g. "abc" gives
        // token "abc" and ids "".
        val storedParts = stored.split('\u0000')
        val liveParts = live.split('\u0000')
        val storedToken = storedParts[0]
        val liveToken = liveParts[0]
        val storedIds = if (storedParts.size > 1) storedParts[1] else ""
        val liveIds = if (liveParts.size > 1) liveParts[1] else ""
        // Insertion-ordered: token changes come before list names, and a name reported by both
        // parts appears once.
        val changed = linkedSetOf<String>()
        // A null diff means the change can't be certified, so the whole result is null.
        if (storedToken != liveToken) changed += (bandcampChanges(storedToken, liveToken) ?: return null)
        // Only the live body is read here. A live fingerprint with no NUL part gives an empty
        // body, which can't be parsed, so the result is null.
        if (storedIds != liveIds) changed += (parseListNames(liveIds, bandcampListNames) ?: return null)
        return changed
    }

    private fun bandcampChanges(stored: String, live: String): Set<String>? {
        // An unparseable live payload is always undiagnosable, whatever the stored one holds.
        val liveData = BandcampPrivateItems.parseOrNull(live) ?: return null
        // A blank stored payload reports both lists as changed. Any other unparseable stored
        // payload is undiagnosable.
        val storedData = BandcampPrivateItems.parseOrNull(stored) ?: return if (stored.isBlank()) setOf("Collection", "Wishlist") else null
        // Payloads of different fan ids are not compared; the result is null.
        if (storedData.fanId != liveData.fanId) return null
        return buildSet {
            // Compared as sets of item ids, so order doesn't matter.
            val storedCollection = storedData.items.map { it.itemId }.toHashSet()
            val liveCollection = liveData.items.map { it.itemId }.toHashSet()
            if (storedCollection != liveCollection) add("Collection")
            val storedWishlist = storedData.wishlist.map { it.itemId }.toHashSet()
            val liveWishlist = liveData.wishlist.map { it.itemId }.toHashSet()
            if (storedWishlist != liveWishlist) add("Wishlist")
        }
    }

    /** Discogs fingerprint is the raw `{"lists":[...]}` body. */
    private fun diffDiscogs(live: String): Set<String>? =
        parseListNames(live, discogsListNames)

    /**
     * Maps the names in a `{"lists":[...]}` body through [names], dropping unknown ones; null when
     * the body can't be parsed.
     */
    private fun parseListNames(json: String, names: Map<String, String>): Set<String>? {
        // Null when the text isn't JSON, the root isn't an object, or "lists" is missing or isn't
        // an array.
        val listsArray = runCatching {
            this.json.parseToJsonElement(json).jsonObject["lists"] as? JsonArray
        }.getOrNull() ?: return null
        val lists = listsArray.mapNotNull {
            // Non-primitive entries and JSON nulls are dropped, not treated as errors.
            runCatching { it.jsonPrimitive.contentOrNull }.getOrNull()
        }
        // Unknown keys are dropped, so a changed body can still yield an empty set. For example,
        // with Bandcamp names, ["wishlist","other"] gives {"Wishlist"}.
        return lists.mapNotNullTo(LinkedHashSet()) { names[it] }
    }
}
