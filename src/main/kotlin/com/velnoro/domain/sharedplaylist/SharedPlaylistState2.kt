/*
 * Keeps the latest accepted invite code as observable state and records, per code, the environment
 * parsed from the same input so it can be looked up later.
 */
package com.velnoro.domain.sharedplaylist

import com.velnoro.p3.api.sharedplaylist.InviteEnvironment
import com.velnoro.p3.api.sharedplaylist.InviteLinkParser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SharedPlaylistState2(
) {
    private val inviteCode = MutableStateFlow<String?>(null)
    val pendingInviteCode: StateFlow<String?> = inviteCode.asStateFlow()

    private val environments = mutableMapOf<String, InviteEnvironment>()
    fun acceptInvite(input: String): Boolean {
        // Input with no extractable code changes nothing and returns false.
        val code = InviteLinkParser.extractInviteCode(input) ?: return false
        // If no environment is parsed, any environment already stored for this code is kept.
        InviteLinkParser.environmentOf(input)?.let { environments[code] = it }
        inviteCode.value = code
        return true
    }
    fun findEnvironment(token: String): InviteEnvironment? = environments[token]

    // Clears the pending invite only if it is still the given code.
    fun clearInvite(code: String) {
        inviteCode.compareAndSet(code, null)
    }
}
