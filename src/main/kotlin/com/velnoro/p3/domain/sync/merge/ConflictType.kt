package com.velnoro.p3.domain.sync.merge

/** What both sides did to a playlist that cannot be merged without a choice. */
enum class ConflictType {
    RenamedBothSides,
    RemovedOneSideModifiedOther,
}
