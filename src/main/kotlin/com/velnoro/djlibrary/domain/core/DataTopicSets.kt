/*
 * Fixed sets of data topics shared by callers; each derived set adds one topic to another set
 * here, so a change to a base set carries into it.
 */
package com.velnoro.djlibrary.domain.core

/** Shared sets of data topics. */
object DataTopicSets {
    val baseTopics = setOf(
        DataTopic.Tracks,
        DataTopic.ListMembership,
        DataTopic.Lists,
        DataTopic.Annotations,
    )

    /**
     * The base topics plus ListOrder, five topics in all.
     */
    val orderedTopics = baseTopics + DataTopic.ListOrder

    val folderTopics = setOf(
        DataTopic.Lists,
        DataTopic.ListMembership,
        DataTopic.Annotations,
        DataTopic.Folders,
        DataTopic.Sources,
    )

    val folderTopicsWithTracks = folderTopics + DataTopic.Tracks

    val sourceTopics = setOf(
        DataTopic.Sources,
        DataTopic.Tracks,
        DataTopic.ListMembership,
        DataTopic.Lists,
        DataTopic.Annotations,
    )
}
