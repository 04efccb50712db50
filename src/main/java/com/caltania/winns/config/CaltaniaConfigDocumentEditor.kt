/*
 * Edits container configuration text and returns the result as a new string. It handles four
 * formats: a JSON document, an INI-style desktop file, comma-separated key=value lists, and
 * pipe-separated groups of such lists. The desktop functions share one helper that normalizes line
 * endings and one that locates the "[Extra Data]" section by line index.
 */
package com.caltania.winns.config

import org.json.JSONException
import org.json.JSONObject

object CaltaniaConfigDocumentEditor {
    @Throws(JSONException::class)
    fun updateContainerJson(
        original: String,
        updates: Map<String, String?>,
    ): String {
        // A malformed original makes the JSONObject constructor throw JSONException, which the
        // function passes to the caller.
        val document = JSONObject(original)
        updates.forEach { (path, value) ->
            if (path.startsWith("extraData.")) {
                val key = path.removePrefix("extraData.")
                val extraData = document.optJSONObject("extraData") ?: JSONObject().also {
                    document.put("extraData", it)
                }
                if (value == null) extraData.remove(key) else extraData.put(key, value)
            } else {
                // Other paths name top-level keys as written, and any dots in them are not split
                // into nested keys.
                if (value == null) document.remove(path) else document.put(path, value)
            }
        }
        return document.toString()
    }

    /**
     * Reads key=value lines between the section header and the next header. Lines with no '=', or
     * with '=' as the first character, are skipped. Keys and values are not trimmed, and a later
     * duplicate key overwrites an earlier one.
     */
    fun readDesktopExtraData(content: String): Map<String, String> {
        val lines = normalizedLines(content)
        val section = extraDataSection(lines) ?: return emptyMap()
        return buildMap {
            for (index in section.first + 1 until section.second) {
                val line = lines[index]
                val separator = line.indexOf('=')
                if (separator > 0) put(line.substring(0, separator), line.substring(separator + 1))
            }
        }
    }

    fun updateDesktopExtraData(
        content: String,
        updates: Map<String, String?>,
    ): String {
        // The output uses CRLF if the input contains any CRLF, and LF otherwise.
        val lineEnd = if (content.contains("\r\n")) "\r\n" else "\n"
        val hadTrailingLineEnd = content.endsWith('\n')
        val lines = normalizedLines(content).toMutableList()
        // When the content ends with a line break, splitting leaves an empty last element, which
        // is dropped here so it is not treated as a line.
        if (lines.lastOrNull()?.isEmpty() == true) lines.removeAt(lines.lastIndex)
        // The section is appended only when some update sets a value, and it is separated from
        // earlier text by one blank line.
        if (extraDataSection(lines) == null && updates.values.any { it != null }) {
            if (lines.lastOrNull()?.isNotEmpty() == true) lines += ""
            lines += "[Extra Data]"
        }
        // The "extraData." prefix is optional, so the keys "extraData.x" and "x" edit the same
        // line.
        updates.forEach { (path, value) -> updateExtraDataKey(lines, path.removePrefix("extraData."), value) }
        // A final line break is added when the input had one or when any update was given.
        return lines.joinToString(lineEnd).let { if (hadTrailingLineEnd || updates.isNotEmpty()) it + lineEnd else it }
    }

    /**
     * Blank entries are dropped, and every entry whose trimmed key matches is rewritten, with the
     * key appended if none matches. For example, "a=0,,b=1" with key b disabled gives "a=0,b=0".
     */
    fun updateCommaSeparatedFlag(
        original: String,
        key: String,
        enabled: Boolean,
    ): String {
        var found = false
        val values = original.split(',').filter(String::isNotBlank).map { entry ->
            if (entry.substringBefore('=').trim() == key) {
                found = true
                "$key=${if (enabled) 1 else 0}"
            } else entry
        }.toMutableList()
        if (!found) values += "$key=${if (enabled) 1 else 0}"
        return values.joinToString(",")
    }

    /**
     * Missing groups are padded as empty strings, so group must be non-negative. For example,
     * "x=1" with group 2, key k and value v gives "x=1||k=v".
     */
    fun updateGroupedValue(
        original: String,
        group: Int,
        key: String,
        value: String,
    ): String {
        val groups = original.split('|').toMutableList()
        while (groups.size <= group) groups += ""
        var found = false
        val values = groups[group].split(',').filter(String::isNotBlank).map { entry ->
            if (entry.substringBefore('=').trim() == key) {
                found = true
                "$key=$value"
            } else entry
        }.toMutableList()
        if (!found) values += "$key=$value"
        groups[group] = values.joinToString(",")
        return groups.joinToString("|")
    }

    // Keeps the first matching entry (or none when value is null) and drops later duplicates.
    private fun updateExtraDataKey(
        lines: MutableList<String>,
        key: String,
        value: String?,
    ) {
        // With no section this does nothing. updateDesktopExtraData creates the section beforehand
        // whenever any value is non-null.
        val section = extraDataSection(lines) ?: return
        // Matching compares the untrimmed text before the first '='. Lines without '=' yield ""
        // and so never match a non-empty key.
        val matchingIndices = (section.first + 1 until section.second).filter { index ->
            lines[index].substringBefore('=', "") == key
        }
        for ((offset, index) in matchingIndices.asReversed().withIndex()) {
            if (value == null || offset != matchingIndices.lastIndex) {
                lines.removeAt(index)
            } else {
                lines[index] = "$key=$value"
            }
        }
        if (value != null && matchingIndices.isEmpty()) {
            val currentSection = extraDataSection(lines)
            // The new line goes at the section's end, which is before the next header or at the
            // end of the file.
            lines.add(checkNotNull(currentSection).second, "$key=$value")
        }
    }

    /**
     * Returns the index of the first "[Extra Data]" header and the exclusive end of its section:
     * the next bracketed line, or the line count.
     */
    private fun extraDataSection(lines: List<String>): Pair<Int, Int>? {
        val start = lines.indexOfFirst { it.trim() == "[Extra Data]" }
        if (start == -1) return null
        val end = (start + 1 until lines.size).firstOrNull { index ->
            val trimmed = lines[index].trim()
            trimmed.startsWith('[') && trimmed.endsWith(']')
        } ?: lines.size
        return start to end
    }

    /**
     * Both CRLF and a lone CR become LF before splitting.
     */
    private fun normalizedLines(content: String): List<String> =
        content.replace("\r\n", "\n").replace('\r', '\n').split('\n')
}
