package com.velnoro.domain.sync.live

import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.SyncChange
import com.velnoro.app.domain.sync.TagSnapshot

/**
 * Journals each tag change together with the current run kind before applying it, then, when a
 * journal entry was created, reports the applied result against it. Everything else is delegated.
 */
internal class KindAwareSync(
    private val delegate: SyncBackend,
    private val policy: LiveSyncJournal,
    private val kindProvider: () -> SyncRunKind,
) : SyncBackend by delegate {

    override suspend fun applyOpsForTag(
        tag: Tag,
        chg: SyncChange,
        preFetched: TagSnapshot?,
    ): String? {
        // The journal entry is written before the delegate applies the ops. The run kind is read
        // once per change, at that point.
        val historyId = policy.journalChange(tag, chg, preFetched, kindProvider())
        val update = delegate.applyOpsForTag(tag, chg, preFetched)
        // The result is reported only when an entry was created. The delegate's result, even null,
        // is passed on and returned unchanged.
        if (historyId != null) policy.applyTagUpdate(historyId, tag, chg, update)
        return update
    }
}
