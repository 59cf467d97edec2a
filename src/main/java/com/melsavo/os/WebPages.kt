package com.melsavo.os

// The packaged phone page: its routes, content types and response headers.
object WebPages {
    // Largest asset size, 512 KiB.
    const val MAX_ASSET = 512 * 1024

    // Strict CSP: everything is same-origin and there is no inline script.
    const val CSP =
        "default-src 'none'; script-src 'self'; style-src 'self'; connect-src 'self'; " +
            "img-src 'self' data:; font-src 'self'; manifest-src 'self'; base-uri 'none'; " +
            "form-action 'none'; frame-ancestors 'none'"

    /**
     * An asset file name and the Content-Type it is served with.
     */
    class Page(val asset: String, val type: String)

    // The only servable routes. "/" is the page; the rest are its own files.
    val ROUTES: Map<String, Page> = mapOf(
        "/" to Page("index.html", "text/html; charset=utf-8"),
        "/app.js" to Page("app.js", "text/javascript; charset=utf-8"),
        "/app.css" to Page("app.css", "text/css; charset=utf-8"),
        "/cairo.woff2" to Page("cairo.woff2", "font/woff2"),
        "/icon-180.png" to Page("icon-180.png", "image/png"),
        "/icon-512.png" to Page("icon-512.png", "image/png"),
        "/manifest.webmanifest" to Page("manifest.webmanifest", "application/manifest+json"),
    )

    /**
     * nosniff makes browsers keep the route's declared type. no-store keeps responses out of
     * caches.
     */
    val HEADERS: Map<String, String> = mapOf(
        "Content-Security-Policy" to CSP,
        "X-Content-Type-Options" to "nosniff",
        "Referrer-Policy" to "no-referrer",
        "Cache-Control" to "no-store",
        "Cross-Origin-Resource-Policy" to "same-origin",
    )
}
