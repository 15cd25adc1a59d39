/*
 * Fetches web search results as short text for the chat's context. The search address is the
 * config setting searchUrl; without it, or on any failure, the result is empty.
 */
package lab.elcross.sodiumpet

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object PetWebSearch {
    /** GETs `<searchUrl>/search?q=<query>` and returns its first 5 non-blank lines, at most 1500 chars. */
    fun search(query: String): String {
        val base = NativeGame.config.optString("searchUrl").trim().trimEnd('/')
        if (base.isEmpty() || query.isBlank()) return ""
        return runCatching {
            val http = URL("$base/search?q=" + URLEncoder.encode(query, "UTF-8")).openConnection() as HttpURLConnection
            try {
                http.connectTimeout = 8_000; http.readTimeout = 10_000
                if (http.responseCode !in 200..299) return ""
                http.inputStream.bufferedReader().use { it.readText() }
                    .lines().map(String::trim).filter(String::isNotEmpty).take(5).joinToString("\n").take(1500)
            } finally { http.disconnect() }
        }.getOrDefault("")
    }
}
