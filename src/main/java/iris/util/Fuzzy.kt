/*
 * Scores a query against a target, ignoring case. An empty query scores 0 and a prefix scores 1. A
 * target without the query as a subsequence scores -1, and lower scores mean closer matches.
 */
package iris.util

fun fuzzyScore(query: String, target: String): Int {
    val q = query.lowercase()
    if (q.isEmpty()) return 0
    val t = target.lowercase()
    if (t.startsWith(q)) return 1
    var qi = 0
    var score = 0
    var prevMatch = -2
    for (i in t.indices) {
        if (t[i] == q[qi]) {
            // Each adjacent match costs 1 and each gapped match costs 4, so "ab" scores 5 in "xab"
            // and 8 in "xaxb".
            score += if (prevMatch == i - 1) 1 else 4
            prevMatch = i
            qi++
            if (qi == q.length) return score
        }
    }
    return -1
}
