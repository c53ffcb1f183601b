package com.velnoro.app.data.preferences

import com.russhwolf.settings.Settings
import com.velnoro.p3.domain.PreferencesRepository
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows part of the class SettingsPreferencesRepository. It holds the getters and setters
// for the collection sync preferences (pull cursor, owner email, account switch, rebaseline and
// visibility backfill state, sweep and repair epochs, restore flags and example filter seeding).
// Used here, declared elsewhere:
//   private fun publishChange(s: String)
class SettingsPreferencesRepository(
    private val settings: Settings,
    private val ready: Boolean,
) : PreferencesRepository {

    @Volatile private var initialized = false

    private val changeCounter = MutableStateFlow(0L)

    override fun getPullCursor(): Long =
        settings.getLongOrNull(KEY_PULL_CURSOR) ?: 0L

    override fun setPullCursor(value: Long) {
        // Negative input is stored as 0, e.g. -5 becomes 0, matching the 0 read when the key is
        // absent.
        settings.putLong(KEY_PULL_CURSOR, value.coerceAtLeast(0L))
    }

    override fun getPullCursorOwner(): String? =
        settings.getStringOrNull(KEY_PULL_CURSOR_OWNER)

    override fun setPullCursorOwner(value: String) {
        settings.putString(KEY_PULL_CURSOR_OWNER, value)
    }

    override fun getOwnerEmail(): String? =
        settings.getStringOrNull(KEY_OWNER_EMAIL)

    override fun setOwnerEmail(value: String?) {
        // Null, empty and blank strings all remove the key, so getOwnerEmail never returns a blank
        // value.
        if (value.isNullOrBlank()) settings.remove(KEY_OWNER_EMAIL) else settings.putString(KEY_OWNER_EMAIL, value)
    }

    override fun getAccountSwitchPendingUser(): String? =
        settings.getStringOrNull(KEY_ACCOUNT_SWITCH_PENDING_USER)

    override fun setAccountSwitchPendingUser(value: String?) {
        // Only null removes the key; an empty or blank string is stored as given.
        if (value == null) settings.remove(KEY_ACCOUNT_SWITCH_PENDING_USER)
        else settings.putString(KEY_ACCOUNT_SWITCH_PENDING_USER, value)
    }

    /**
     * Runs block with initialized forced to true, then puts back the value it had before, not
     * false, so a nested call leaves the outer call's value intact.
     */
    override fun runWithoutNotifying(block: () -> Unit) {
        val previous = initialized
        initialized = true
        try {
            block()
        } finally {
            // Restored in finally so the flag returns to its earlier value even when block throws.
            initialized = previous
        }
    }

    override fun isRebaselineSweepPending(): Boolean =
        settings.getBooleanOrNull(KEY_REBASELINE_SWEEP_PENDING) ?: false

    override fun setRebaselineSweepPending(value: Boolean) {
        settings.putBoolean(KEY_REBASELINE_SWEEP_PENDING, value)
    }

    override fun getVisibilityBackfillVersion(): Int =
        settings.getIntOrNull(KEY_VISIBILITY_BACKFILL_VERSION) ?: 0

    override fun setVisibilityBackfillVersion(value: Int) {
        // Clamped like the epochs below: a negative value is stored as 0.
        settings.putInt(KEY_VISIBILITY_BACKFILL_VERSION, value.coerceAtLeast(0))
    }

    /**
     * An absent key reads as an empty string, not null.
     */
    override fun getVisibilityBackfillCursor(): String =
        settings.getStringOrNull(KEY_VISIBILITY_BACKFILL_CURSOR).orEmpty()

    override fun setVisibilityBackfillCursor(value: String) {
        settings.putString(KEY_VISIBILITY_BACKFILL_CURSOR, value)
    }

    override fun getSweepEpoch(): Int =
        settings.getIntOrNull(KEY_SWEEP_EPOCH) ?: 0

    override fun setSweepEpoch(value: Int) {
        settings.putInt(KEY_SWEEP_EPOCH, value.coerceAtLeast(0))
    }

    override fun getClassificationRepairEpoch(): Int =
        settings.getIntOrNull(KEY_CLASSIFICATION_REPAIR_EPOCH) ?: 0

    override fun setClassificationRepairEpoch(value: Int) {
        settings.putInt(KEY_CLASSIFICATION_REPAIR_EPOCH, value.coerceAtLeast(0))
    }

    override fun isRestoreSessionActive(): Boolean =
        settings.getBooleanOrNull(KEY_RESTORE_SESSION_ACTIVE) ?: false

    override fun setRestoreSessionActive(value: Boolean) {
        settings.putBoolean(KEY_RESTORE_SESSION_ACTIVE, value)
    }

    override fun isRestoreStartedAgainstEmpty(): Boolean =
        settings.getBooleanOrNull(KEY_RESTORE_STARTED_AGAINST_EMPTY) ?: false

    override fun setRestoreStartedAgainstEmpty(value: Boolean) {
        settings.putBoolean(KEY_RESTORE_STARTED_AGAINST_EMPTY, value)
    }

    override fun isExampleFiltersSeeded(): Boolean =
        settings.getBooleanOrNull(KEY_EXAMPLE_FILTERS_SEEDED) ?: false

    override fun setExampleFiltersSeeded(value: Boolean) {
        settings.putBoolean(KEY_EXAMPLE_FILTERS_SEEDED, value)
        // The only setter here that calls publishChange, and it does so after the write.
        publishChange("hasSeededExampleSavedFilters")
    }

    companion object {
        /**
         * Values persist under these keys, so renaming one makes earlier stored values read back
         * as the getter defaults.
         */
        private const val KEY_PULL_CURSOR = "collection_sync.pull_cursor"
        private const val KEY_PULL_CURSOR_OWNER = "collection_sync.pull_cursor_owner"
        private const val KEY_OWNER_EMAIL = "collection_sync.owner_email"
        private const val KEY_ACCOUNT_SWITCH_PENDING_USER = "collection_sync.account_switch_pending_user"
        private const val KEY_REBASELINE_SWEEP_PENDING = "collection_sync.rebaseline_sweep_pending"
        private const val KEY_VISIBILITY_BACKFILL_VERSION = "collection_sync.visibility_backfill.version"
        private const val KEY_VISIBILITY_BACKFILL_CURSOR = "collection_sync.visibility_backfill.cursor"
        private const val KEY_SWEEP_EPOCH = "collection_sync.sweep_epoch"
        private const val KEY_CLASSIFICATION_REPAIR_EPOCH = "collection_sync.classification_repair_epoch"
        private const val KEY_RESTORE_SESSION_ACTIVE = "collection_sync.restore_session_active"
        private const val KEY_RESTORE_STARTED_AGAINST_EMPTY =
            "collection_sync.restore_started_against_empty"
        private const val KEY_EXAMPLE_FILTERS_SEEDED = "filters.seeded_example_saved_filters"
    }
}
