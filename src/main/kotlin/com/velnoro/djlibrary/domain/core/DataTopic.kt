package com.velnoro.djlibrary.domain.core

/** A kind of library data whose changes can be observed. */
enum class DataTopic {
    Tracks,
    ListMembership,
    ListOrder,
    Lists,
    Folders,
    Sources,
    Annotations,
    MergeSuggestions,
    ;

    companion object {
        fun all(): List<DataTopic> = entries
    }
}
