package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

/**
 * ManageInstructionDto — where a member goes to manage their tier: the kind of
 * management and an optional URL.
 */
@Serializable
data class ManageInstructionDto(
    val kind: ManageKind,
    val url: String? = null,
)
