/*
 * Holds one immutable snapshot of the live-write screen, covering visibility, enablement, check
 * results, write-test progress and stop reason; all defaults together give a hidden, disabled,
 * idle state with no checks.
 */
package com.velnoro.platform.rekordbox

data class RekordboxLiveWriteUiState(
    val visible: Boolean = false,
    val enabled: Boolean = false,
    val canEnable: Boolean = false,
    val checks: List<RekordboxLiveWriteCheck> = emptyList(),
    val isChecking: Boolean = false,
    val needsWriteTest: Boolean = false,
    val writeTest: RekordboxLiveWriteTestState = RekordboxLiveWriteTestState.Idle,
    val stoppedReason: String? = null,
    val versionLabel: String? = null,
    val suggestRestart: Boolean = false,
)
