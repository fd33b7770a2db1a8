package iris.util

data class PairLink(val url: String, val token: String) {

    companion object {
        const val DEFAULT_PORT = 8791

        fun parse(raw: String): PairLink? {
            val q = raw.indexOf('?')
            val authority = if (q >= 0) raw.substring(0, q) else raw
            val query = if (q >= 0) raw.substring(q + 1) else ""
            val sep = authority.indexOf("://")
            // A separator at index 0 or none at all means there is no scheme.
            if (sep <= 0) return null
            if (authority.substring(0, sep).lowercase() != "iris") return null
            // Scheme and authority are compared case-insensitively, and any path after "pair" is
            // rejected.
            if (authority.substring(sep + 3).lowercase() != "pair") return null

            val params = parseQuery(query)
            val host = params["host"]?.percentDecode()?.trim().orEmpty()
            val token = params["token"]?.percentDecode()?.trim().orEmpty()
            if (host.isEmpty() || token.isEmpty()) return null
            val portRaw = params["port"]
            // An absent or empty port uses the default, and a non-numeric one rejects the whole
            // link.
            val port = if (portRaw.isNullOrEmpty()) DEFAULT_PORT else portRaw.toIntOrNull() ?: return null
            if (port !in 1..65535) return null
            // Only a value parsing to 1 gives https; a missing or other value gives http.
            val secure = (params["secure"]?.toIntOrNull() ?: 0) == 1
            val scheme = if (secure) "https" else "http"
            return PairLink("$scheme://$host:$port", token)
        }

        private fun parseQuery(query: String): Map<String, String> {
            if (query.isEmpty()) return emptyMap()
            val out = LinkedHashMap<String, String>()
            for (part in query.split('&')) {
                if (part.isEmpty()) continue
                val eq = part.indexOf('=')
                if (eq < 0) {
                    // A key without '=' maps to an empty string, and a repeated key keeps its last
                    // value.
                    out[part] = ""
                } else {
                    out[part.substring(0, eq)] = part.substring(eq + 1)
                }
            }
            return out
        }

        private fun String.percentDecode(): String = buildString(length) {
                var i = 0
                while (i < this@percentDecode.length) {
                    val c = this@percentDecode[i]
                    // An escape needs two following characters that parse as hex; otherwise the
                    // '%' is copied literally.
                    if (c == '%' && i + 2 < this@percentDecode.length) {
                        val value = this@percentDecode.substring(i + 1, i + 3).toIntOrNull(16)
                        if (value != null) {
                            // Each decoded value becomes a single char.
                            append(value.toChar())
                            i += 3
                            continue
                        }
                    }
                    append(c)
                    i++
                }
            }
    }
}
