/*
 * Builds a standalone HTML page that signs a user in to Apple Music through MusicKit JS and hands
 * the outcome back by browser redirect. The inline script starts when the page loads. If MusicKit
 * is already present it configures MusicKit with the developer token at once; otherwise it waits
 * for the `musickitloaded` event and, after 8 seconds, shows a hint if MusicKit is still missing.
 * Once configured, a button runs `authorize()` and sends the browser to the callback with
 * `?code=<user token>`, or with `?error=subscription_required` or `?error=authorization_failed`.
 */
package com.velnoro.p3.platform.applemusic.auth

// Values are embedded in single-quoted JavaScript strings, so quotes and backslashes are escaped.
fun buildHtml(developerToken: String, callbackUrl: String): String {
    // The token also loses CR and LF, because a raw line break would end the single-quoted
    // JavaScript literal. For example, `ab'c` followed by a newline becomes `ab\'c`.
    val escapedToken = developerToken
        .replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\n", "")
        .replace("\r", "")

    // The callback gets only backslash and quote escaping. The script appends `?code=` or
    // `?error=` directly to it, so it is expected to carry no query string of its own.
    val escapedCallback = callbackUrl
        .replace("\\", "\\\\")
        .replace("'", "\\'")

    // `$escapedToken` and `$escapedCallback` are Kotlin templates, filled in before the page is
    // sent. `trimIndent` strips the shared leading whitespace. The MusicKit script tag comes after
    // the inline script and loads async, so `boot()` normally registers its listener before the
    // library fires `musickitloaded`. Error text that matches 403, "forbidden" or "subscription",
    // case-insensitively, maps to `subscription_required`.
    return """
        <!DOCTYPE html>
        <html lang="en">
        <head>
          <meta charset="utf-8">
          <title>Connect Apple Music</title>
          <style>
            body { font-family: system-ui, sans-serif; display: flex; align-items: center; justify-content: center;
                   min-height: 100vh; margin: 0; background: #111; color: #fff; }
            main { text-align: center; max-width: 28rem; padding: 2rem; }
            button { background: #fc3c44; color: #fff; border: 0; padding: 0.8rem 1.4rem; border-radius: 8px;
                     font-size: 1rem; cursor: pointer; }
            p { line-height: 1.4; color: #ddd; }
          </style>
        </head>
        <body>
          <main>
            <h1>Connect Apple Music</h1>
            <p id="status">Preparing MusicKit…</p>
            <button id="connect" hidden>Authorize Apple Music</button>
          </main>
          <script>
            function setStatus(text) {
              document.getElementById('status').textContent = text;
            }
            // MusicKit rejects Apple IDs without an Apple Music subscription with a raw 403.
            // Hand Tangle a stable error code so it can explain the problem instead.
            function authorizationErrorCode(error) {
              var text = String((error && (error.errorCode || error.message)) || error || '');
              if (/\b403\b|forbidden|subscription/i.test(text)) {
                return 'subscription_required';
              }
              return 'authorization_failed';
            }
            async function startMusicKit() {
              try {
                if (!window.MusicKit || !MusicKit.configure) {
                  throw new Error('MusicKit JS did not load.');
                }
                await MusicKit.configure({
                  developerToken: '$escapedToken',
                  app: { name: 'Tangle', build: '1.0.0' }
                });
                setStatus('Click to authorize Tangle to read and update your Apple Music library.');
                var button = document.getElementById('connect');
                button.hidden = false;
                button.onclick = async function () {
                  try {
                    var music = MusicKit.getInstance();
                    var userToken = await music.authorize();
                    window.location = '$escapedCallback' + '?code=' + encodeURIComponent(userToken);
                  } catch (error) {
                    console.error('MusicKit authorization failed', error);
                    window.location = '$escapedCallback' + '?error=' +
                      encodeURIComponent(authorizationErrorCode(error));
                  }
                };
              } catch (error) {
                console.error('MusicKit failed to start', error);
                setStatus('Couldn’t start Apple Music sign-in. Reload this page to try again.');
              }
            }
            function boot() {
              if (window.MusicKit && MusicKit.configure) {
                startMusicKit();
                return;
              }
              document.addEventListener('musickitloaded', startMusicKit);
              window.setTimeout(function () {
                if (!window.MusicKit) {
                  setStatus(
                    'MusicKit JS never loaded. Check that js-cdn.music.apple.com is reachable, then try Connect again.'
                  );
                }
              }, 8000);
            }
            boot();
          </script>
          <script
            src="https://js-cdn.music.apple.com/musickit/v3/musickit.js"
            data-web-components
            async
            onerror="document.getElementById('status').textContent='Failed to load MusicKit JS from Apple.';"
          ></script>
        </body>
        </html>
    """.trimIndent()
}
