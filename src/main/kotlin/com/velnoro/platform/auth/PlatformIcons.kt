/*
 * Supplies the HTML icon fragments that AuthPages puts into its login result pages. The success
 * and error icons are constant SVG strings. Platform icons are read from bundled SVG resources on
 * each call and wrapped in a div with class svg, except for Tangle and Funkwhale, which share an
 * inline SVG mark. iconFor differs only for Tangle, where it returns an img tag for a PNG instead.
 */
package com.velnoro.platform.auth

object PlatformIcons {
    /**
     * Nothing is cached, so each call reopens the resource; the result is null when the resource
     * is not on the classpath.
     */
    private fun readResource(path: String): String? =
        PlatformIcons::class.java.getResourceAsStream(path)?.use { it.readBytes().decodeToString() }

    /**
     * A missing resource yields an empty string, so the page renders without that icon rather than
     * failing.
     */
    private fun wrapInDiv(svg: String?): String {
        if (svg == null) return ""
        return """<div class="svg">$svg</div>"""
    }

    /**
     * Fill uses currentColor, so the icon takes the text color of its surrounding element.
     */
    val successIcon: String = """<!-- Phosphor: check-circle (fill) -->
<svg xmlns="http://www.w3.org/2000/svg" fill="currentColor" viewBox="0 0 256 256"><path d="M128,24A104,104,0,1,0,232,128,104.11,104.11,0,0,0,128,24Zm45.66,85.66-56,56a8,8,0,0,1-11.32,0l-24-24a8,8,0,0,1,11.32-11.32L112,148.69l50.34-50.35a8,8,0,0,1,11.32,11.32Z"></path></svg>"""

    /**
     * Same circle as successIcon, with a cross in place of the check.
     */
    val errorIcon: String = """<!-- Phosphor: x-circle (fill) -->
<svg xmlns="http://www.w3.org/2000/svg" fill="currentColor" viewBox="0 0 256 256"><path d="M128,24A104,104,0,1,0,232,128,104.11,104.11,0,0,0,128,24Zm37.66,130.34a8,8,0,0,1-11.32,11.32L128,139.31l-26.34,26.35a8,8,0,0,1-11.32-11.32L116.69,128,90.34,101.66a8,8,0,0,1,11.32-11.32L128,116.69l26.34-26.35a8,8,0,0,1,11.32,11.32L139.31,128Z"></path></svg>"""

    fun platformIcon(platform: OAuthPlatform): String {
        // Tangle and Funkwhale use the inline Tangle mark instead of a bundled resource.
        if (platform == OAuthPlatform.Tangle || platform == OAuthPlatform.Funkwhale) {
            // Returned before the when, so these two platforms never reach its branches.
            return wrapInDiv(
                """<svg overflow="visible" style="display: block;" width="22" height="20" viewBox="0 0 22 20" fill="none" xmlns="http://www.w3.org/2000/svg"><path id="Vector" d="M5.40293 19.9993C2.22905 20.0659 1.01779 15.5854 3.63328 13.8572C4.17263 13.4923 4.87932 13.368 5.50326 13.211C7.56254 12.6663 9.29741 11.1109 10.0436 9.08511C10.2736 8.52815 10.0872 7.89533 9.52773 7.63776C8.12716 6.94573 6.41097 6.9831 5.00162 7.6385C3.90423 8.27724 2.92146 8.8923 1.62708 8.27687C-0.754057 7.31802 -0.436597 3.79234 2.02364 3.1721C3.78047 2.75244 5.06496 4.37521 6.70646 4.48068C8.75952 4.72678 10.3113 3.74053 11.6097 2.32501C17.3943 -4.52613 26.5725 5.44472 19.3364 10.6087C18.1794 11.4343 16.8271 12.5234 17.3991 14.0444C17.5844 14.5899 18.0926 15.0895 18.343 15.5888C18.8839 16.6679 18.45 18.0701 17.4621 18.7162C15.3211 20.0748 12.8741 17.5028 14.164 15.3771C14.4226 14.9633 14.6851 14.567 14.8517 14.0937C15.9 11.525 13.8334 11.3462 12.0216 12.4801C10.6599 13.2784 9.26446 14.8135 8.86717 16.5469C8.64162 18.4257 7.43732 19.9782 5.46518 19.9996H5.40366L5.40293 19.9993Z" fill="#8D5CFF"/></svg>"""
            )
        }
        return when (platform) {
            OAuthPlatform.YouTube -> wrapInDiv(readResource("/drawable/source_icon_oauth_youtube.svg"))
            OAuthPlatform.Spotify -> wrapInDiv(readResource("/drawable/source_icon_oauth_spotify.svg"))
            OAuthPlatform.Bandcamp -> wrapInDiv(readResource("/drawable/source_icon_oauth_bandcamp.svg"))
            OAuthPlatform.SoundCloud -> wrapInDiv(readResource("/drawable/source_icon_oauth_soundcloud.svg"))
            OAuthPlatform.Rekordbox -> wrapInDiv(readResource("/drawable/source_icon_oauth_rekordbox.svg"))
            // Never reached because of the early return above. It lets the when cover every
            // platform without an else, and error() would throw IllegalStateException if it ever
            // ran.
            OAuthPlatform.Tangle, OAuthPlatform.Funkwhale -> error("Tangle mark is inlined")
            OAuthPlatform.Discogs -> wrapInDiv(readResource("/drawable/source_icon_oauth_discogs.svg"))
            OAuthPlatform.Tidal -> wrapInDiv(readResource("/drawable/source_icon_oauth_tidal.svg"))
            OAuthPlatform.AppleMusic -> wrapInDiv(readResource("/drawable/source_icon_oauth_applemusic.svg"))
        }
    }

    /**
     * Only Tangle gets the PNG image; Funkwhale falls through to platformIcon and receives the
     * inline mark.
     */
    fun iconFor(platform: OAuthPlatform): String = when (platform) {
        OAuthPlatform.Tangle -> "<img src=\"/drawable/tangle_logo_symbol.png\" alt=\"\" />"
        else -> platformIcon(platform)
    }
}
