package com.velnoro.app.domain.sync

/** Thrown when a list changed during this sync; it will sync next time. */
class ListChangedException(listName: String) :
    Exception("“$listName” changed during this sync and will sync next time.") {
    companion object {
        /** Summarizes formatted error messages into one line counting each kind. */
        fun summarize(errors: List<String>): String {
            // Counts rely on matching phrases in the message text, so they must stay identical to
            // the exception's message and the "held for review" wording.
            val changed = errors.count { it.contains("changed during this sync and will sync next time.") }
            // Lists held for review are counted apart from genuine failures.
            val rejected = errors.count { it.contains("was held for review") }
            // Whatever matches neither phrase counts as a failure; e.g. 5 errors with 2 changed
            // and 1 held gives "Completed with 2 error(s)."
            val failed = errors.size - changed - rejected
            val issues = buildString {
                append(if (failed > 0) "Completed with $failed error(s)." else "Sync complete.")
                if (changed > 0) {
                    append(if (changed == 1) " 1 list " else " $changed lists ")
                    append("changed during this sync and will sync next time.")
                }
                if (rejected > 0) {
                    append(if (rejected == 1) " 1 list " else " $rejected lists ")
                    append("was held for review")
                    append('.')
                }
            }
            return issues
        }
    }
}
