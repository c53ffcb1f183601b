/*
 * Converts browser session cookies to and from their roamed DTO form, copying each field one to
 * one except SameSite, which travels as the enum constant's name.
 */
package com.velnoro.app.platform.keychain

import com.velnoro.p3.api.keychain.DomainAllowList
import com.velnoro.p3.api.keychain.RoamedSessionCookieDto
import com.velnoro.domain.playback.browsersession.SessionCookie
import com.velnoro.domain.playback.browsersession.SessionCookieSameSite

object RoamedCookieMapper {
    fun toDtos(cookies: List<SessionCookie>): List<RoamedSessionCookieDto> =
        cookies
            .filter { DomainAllowList.isAllowedDomain(it.domain) && DomainAllowList.isAllowedDomain(it.host) }
            .take(200)
            .map { cookie ->
                RoamedSessionCookieDto(
                    host = cookie.host,
                    name = cookie.name,
                    value = cookie.value,
                    domain = cookie.domain,
                    path = cookie.path,
                    secure = cookie.secure,
                    httpOnly = cookie.httpOnly,
                    expiresEpochSeconds = cookie.expiresEpochSeconds,
                    sameSite = cookie.sameSite?.name,
                )
            }

    /**
     * SameSite names match case-insensitively, and an unknown name becomes null instead of
     * failing.
     */
    fun toDomain(dto: RoamedSessionCookieDto): SessionCookie =
        SessionCookie(
            host = dto.host,
            name = dto.name,
            value = dto.value,
            domain = dto.domain,
            path = dto.path,
            secure = dto.secure,
            httpOnly = dto.httpOnly,
            expiresEpochSeconds = dto.expiresEpochSeconds,
            sameSite = dto.sameSite?.let { name -> SessionCookieSameSite.entries.firstOrNull { it.name.equals(name, ignoreCase = true) } },
        )
}
