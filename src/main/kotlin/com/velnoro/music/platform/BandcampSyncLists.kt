package com.velnoro.music.platform

/**
 * Which Bandcamp lists a sync reads: the fan's "Collection", the "Wishlist", or both. Stored by
 * name in the settings.
 */
enum class BandcampSyncLists(
    private val kinds: Set<String>,
    private val hidesOwned: Boolean,
) {
    CollectionAndWishlist(setOf(COLLECTION, WISHLIST), hidesOwned = true),
    CollectionOnly(setOf(COLLECTION), hidesOwned = false),
    WishlistOnly(setOf(WISHLIST), hidesOwned = false),
    UnownedWishlistOnly(setOf(WISHLIST), hidesOwned = true),
    ;

    /** The list kinds that can be read: the wishlist needs a public fan id. */
    fun available(hasFanId: Boolean): Set<String> = if (hasFanId) kinds else kinds - WISHLIST

    /** The list kinds a sync reads; [filterTagIds] (when given) narrows them to those ids. */
    fun select(filterTagIds: Set<String>?): Set<String> =
        if (filterTagIds == null) kinds else kinds.filterTo(LinkedHashSet()) { it in filterTagIds }

    /** True when releases the fan owns are left out of the wishlist. */
    fun hideOwnedInWishlist(): Boolean = hidesOwned

    companion object {
        fun default(): BandcampSyncLists = CollectionAndWishlist
    }
}

private const val COLLECTION = "Collection"
private const val WISHLIST = "Wishlist"
