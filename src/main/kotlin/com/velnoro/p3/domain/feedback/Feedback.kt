/*
 * Describes one feedback entry as an immutable value: its title and text, progress, action and
 * stop callbacks, auto-dismiss setting, intent, icon, destination and error identifiers.
 */
package com.velnoro.p3.domain.feedback

/**
 * FeedbackStore matches entries by id, so a second entry with the same id replaces the first;
 * every field but id and title has a default.
 */
data class Feedback(
    val id: String,
    val title: String,
    val titleBadge: String? = null,
    val titleAccessibleName: String? = null,
    val isProcessing: Boolean = false,
    val progress: Float? = null,
    val contentText: String? = null,
    val progressText: String? = null,
    val message: String? = null,
    val showDismissButton: Boolean = false,
    val onStop: (() -> Unit)? = null,
    val primaryActionText: String? = null,
    val onPrimaryAction: (() -> Unit)? = null,
    val secondaryActionText: String? = null,
    val onSecondaryAction: (() -> Unit)? = null,
    val autoDismiss: Boolean = false,
    val autoDismissDurationMillis: Long? = null,
    val intent: FeedbackIntent = FeedbackIntent.Neutral,
    val icon: FeedbackIcon? = null,
    val showInShell: Boolean = true,
    val errorDomain: String? = null,
    val errorCode: String? = null,
    val destination: FeedbackDestination? = null,
)
