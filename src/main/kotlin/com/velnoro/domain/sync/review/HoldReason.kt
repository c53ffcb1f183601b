package com.velnoro.domain.sync.review

/** Why a change is held for review instead of being applied. */
enum class HoldReason {
    NotOnPlatform,
    LookingForMatch,
    MatchNeedsCheck,
    NotImportedYet,
    CannotAdd,
    CannotRemove,
    CannotReorder,
    Ignored,
    UndoNotPossible,
}
