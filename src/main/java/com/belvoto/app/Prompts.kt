/*
 * Pulls structured parts out of free text. parseJson takes the span from the first '{' to the last
 * '}', and splitFollowups removes a <followups> block and reads it as a JSON array of strings.
 */
package com.belvoto.app

import org.json.JSONArray
import org.json.JSONObject

/** 文本解析：从文本里抠 JSON、抠追问（<followups>）。 */
object Prompts {
    fun parseJson(text: String): JSONObject? {
        val i = text.indexOf('{') ; val j = text.lastIndexOf('}')
        if (i < 0 || j <= i) return null
        // For example, "ok {"a":1} end" yields {"a":1}. Two separate objects make the span
        // invalid, giving null.
        return runCatching { JSONObject(text.substring(i, j + 1)) }.getOrNull()
    }

    fun splitFollowups(text: String): Pair<String, List<String>> {
        val m = Regex("<followups>(.*?)</followups>", RegexOption.DOT_MATCHES_ALL).find(text)
            ?: return text.trim() to emptyList()
        // Only the first block is read. Bad JSON gives an empty list, but the block is still
        // removed from the text.
        val qs = runCatching { JSONArray(m.groupValues[1].trim()).let { a -> (0 until a.length()).map { a.getString(it) } } }
            .getOrDefault(emptyList())
        return text.removeRange(m.range).trim() to qs
    }
}
