/*
 * Builds the HTML page shown after a login attempt succeeds or fails. Each render method fills
 * placeholders in a bundled template with icon fragments from PlatformIcons and the platform's
 * display name; the template is read once, on first use. When a template resource is missing, the
 * method returns a plain inline page built here instead. Both paths escape the error message
 * before inserting it.
 */
package com.velnoro.platform.auth

object AuthPages {
    /**
     * Returns null if the resource is absent; otherwise reads all bytes, decodes them as UTF-8 and
     * closes the stream.
     */
    private fun readResource(path: String): String? =
        AuthPages::class.java.getResourceAsStream(path)?.use { it.readBytes().decodeToString() }

    /**
     * Lazy caches a null result too, so a missing template is looked up once and every later
     * render uses the inline fallback.
     */
    private val successTemplate: String? by lazy { loadSuccessTemplate() }
    private val errorTemplate: String? by lazy { loadErrorTemplate() }

    private fun loadSuccessTemplate(): String? = readResource("/files/oauth-callback-success.html")
    private fun loadErrorTemplate(): String? = readResource("/files/oauth-callback-error.html")

    /**
     * Its script requests /open without waiting for or reading the reply.
     */
    private fun buildSuccessPage(platform: OAuthPlatform): String = """
        <!DOCTYPE html>
        <html><head><title>Login Successful</title>
        <style>body{font-family:sans-serif;display:flex;align-items:center;justify-content:center;height:100vh;margin:0;background:#161F30;color:#F8FAFC;}
        .c{text-align:center;}</style></head>
        <body><div class="c"><h1>✓ Login Successful</h1>
        <p>You are now connected to ${displayName(platform)}.</p>
        <p>You can close this window and return to Tangle.</p></div>
        <script>try{fetch("/open",{method:"GET",cache:"no-store",keepalive:true});}catch(e){}</script>
        </body></html>
    """.trimIndent()

    private fun buildErrorPage(platform: OAuthPlatform, message: String): String = """
        <!DOCTYPE html>
        <html><head><title>Login Failed</title>
        <style>body{font-family:sans-serif;display:flex;align-items:center;justify-content:center;height:100vh;margin:0;background:#161F30;color:#F8FAFC;}
        .c{text-align:center;}.e{background:#1F2838;border:1px solid #364152;padding:12px;margin-top:16px;font-family:monospace;color:#F8FAFC;}</style></head>
        <body><div class="c"><h1>✗ Login Failed</h1>
        <p>Could not connect to ${displayName(platform)}.</p>
        <div class="e">${message.replace("<", "&lt;").replace(">", "&gt;")}</div>
        <p>You can close this window and try again in Tangle.</p></div></body></html>
    """.trimIndent()

    fun renderSuccessPage(platform: OAuthPlatform): String {
        // Each replace swaps every occurrence, and a placeholder missing from the template is a
        // no-op. The header uses iconFor(Tangle), which is an img tag, not the inline mark.
        val template = successTemplate ?: return buildSuccessPage(platform)
        return template
            .replace("{{TANGLE_ICON}}", PlatformIcons.iconFor(OAuthPlatform.Tangle))
            .replace("{{STATUS_ICON}}", PlatformIcons.successIcon)
            .replace("{{PLATFORM_ICON}}", PlatformIcons.platformIcon(platform))
            .replace("{{PLATFORM_NAME}}", displayName(platform))
    }

    /**
     * The message is inserted last, so placeholder-like text inside it, such as {{PLATFORM_NAME}},
     * stays as typed and is not substituted.
     */
    fun renderErrorPage(platform: OAuthPlatform, message: String): String {
        val template = errorTemplate ?: return buildErrorPage(platform, message)
        // `&` must be replaced first. Otherwise "<" would become "&lt;" and then "&amp;lt;".
        val escaped = message
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
        return template
            .replace("{{TANGLE_ICON}}", PlatformIcons.iconFor(OAuthPlatform.Tangle))
            .replace("{{STATUS_ICON}}", PlatformIcons.errorIcon)
            .replace("{{PLATFORM_ICON}}", PlatformIcons.platformIcon(platform))
            .replace("{{PLATFORM_NAME}}", displayName(platform))
            .replace("{{ERROR_MESSAGE}}", escaped)
    }

}
