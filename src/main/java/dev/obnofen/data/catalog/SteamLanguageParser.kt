/*
 * Turns a Steam storefront supported-languages string into one capability record per language.
 * parse cuts the footnote that follows a <br>, splits the rest into tokens on list separators, and
 * checks each token for audio markers. It then strips each token down to a bare name and resolves
 * that name through LANGUAGE_MAP to a BCP47 tag and a Chinese display name. Results keep the input
 * order, with one record per tag. The object holds only immutable regexes and the map, so parse
 * keeps no state between calls.
 */
package dev.obnofen.data.catalog

import dev.obnofen.core.domain.catalog.EvidenceState
import dev.obnofen.core.domain.catalog.GameLanguageCapability

object SteamLanguageParser {

    /**
     * Removes any angle-bracket tag, so "<strong>*</strong>" becomes "*". It runs only after the
     * audio markers have been checked, so markers wrapped in tags still count.
     */
    private val HTML_TAG_REGEX = Regex("<[^>]*>")
    /**
     * Case-insensitively matches from a <br>, <br/> or <br /> to the end of that line. Since "."
     * does not match line terminators, text on later lines is kept and still tokenized.
     */
    private val FOOTNOTE_REGEX = Regex("(?i)<br\\s*/?>.*")

    /**
     * Mapping table for human-readable Steam language names and internal tags.
     * Transforms them directly to standardized BCP47 tags.
     */
    private val LANGUAGE_MAP = mapOf(
        "简体中文" to ("zh-Hans" to "简体中文"),
        "simplified chinese" to ("zh-Hans" to "简体中文"),
        "schinese" to ("zh-Hans" to "简体中文"),
        "zh-hans" to ("zh-Hans" to "简体中文"),

        "繁体中文" to ("zh-Hant" to "繁体中文"),
        "traditional chinese" to ("zh-Hant" to "繁体中文"),
        "tchinese" to ("zh-Hant" to "繁体中文"),
        "zh-hant" to ("zh-Hant" to "繁体中文"),

        "日语" to ("ja" to "日语"),
        "japanese" to ("ja" to "日语"),
        "ja" to ("ja" to "日语"),

        "韩语" to ("ko" to "韩语"),
        "korean" to ("ko" to "韩语"),
        "koreana" to ("ko" to "韩语"),
        "ko" to ("ko" to "韩语"),

        "英语" to ("en" to "英语"),
        "english" to ("en" to "英语"),
        "en" to ("en" to "英语"),

        "法语" to ("fr" to "法语"),
        "french" to ("fr" to "法语"),
        "fr" to ("fr" to "法语"),

        "德语" to ("de" to "德语"),
        "german" to ("de" to "德语"),
        "de" to ("de" to "德语"),

        "意大利语" to ("it" to "意大利语"),
        "italian" to ("it" to "意大利语"),
        "it" to ("it" to "意大利语"),

        "西班牙语 - 西班牙" to ("es-ES" to "西班牙语(西班牙)"),
        "spanish - spain" to ("es-ES" to "西班牙语(西班牙)"),
        "西班牙语" to ("es-ES" to "西班牙语"),
        "spanish" to ("es-ES" to "西班牙语"),

        "西班牙语 - 拉丁美洲" to ("es-419" to "西班牙语(拉美)"),
        "spanish - latin america" to ("es-419" to "西班牙语(拉美)"),
        "latam" to ("es-419" to "西班牙语(拉美)"),

        "俄语" to ("ru" to "俄语"),
        "russian" to ("ru" to "俄语"),
        "ru" to ("ru" to "俄语"),

        "波兰语" to ("pl" to "波兰语"),
        "polish" to ("pl" to "波兰语"),
        "pl" to ("pl" to "波兰语"),

        "葡萄牙语 - 巴西" to ("pt-BR" to "葡萄牙语(巴西)"),
        "portuguese - brazil" to ("pt-BR" to "葡萄牙语(巴西)"),
        "brazilian" to ("pt-BR" to "葡萄牙语(巴西)"),

        "葡萄牙语 - 葡萄牙" to ("pt-PT" to "葡萄牙语(葡萄牙)"),
        "portuguese - portugal" to ("pt-PT" to "葡萄牙语(葡萄牙)"),
        "葡萄牙语" to ("pt-PT" to "葡萄牙语"),
        "portuguese" to ("pt-PT" to "葡萄牙语"),

        "土耳其语" to ("tr" to "土耳其语"),
        "turkish" to ("tr" to "土耳其语"),
        "tr" to ("tr" to "土耳其语"),

        "乌克兰语" to ("uk" to "乌克兰语"),
        "ukrainian" to ("uk" to "乌克兰语"),
        "uk" to ("uk" to "乌克兰语"),

        "荷兰语" to ("nl" to "荷兰语"),
        "dutch" to ("nl" to "荷兰语"),
        "nl" to ("nl" to "荷兰语"),

        "捷克语" to ("cs" to "捷克语"),
        "czech" to ("cs" to "捷克语"),
        "cs" to ("cs" to "捷克语"),

        "瑞典语" to ("sv" to "瑞典语"),
        "swedish" to ("sv" to "瑞典语"),
        "sv" to ("sv" to "瑞典语"),

        "丹麦语" to ("da" to "丹麦语"),
        "danish" to ("da" to "丹麦语"),

        "挪威语" to ("no" to "挪威语"),
        "norwegian" to ("no" to "挪威语"),

        "芬兰语" to ("fi" to "芬兰语"),
        "finnish" to ("fi" to "芬兰语"),

        "匈牙利语" to ("hu" to "匈牙利语"),
        "hungarian" to ("hu" to "匈牙利语"),

        "阿拉伯语" to ("ar" to "阿拉伯语"),
        "arabic" to ("ar" to "阿拉伯语"),

        "泰语" to ("th" to "泰语"),
        "thai" to ("th" to "泰语"),

        "越南语" to ("vi" to "越南语"),
        "vietnamese" to ("vi" to "越南语"),

        "印尼语" to ("id" to "印尼语"),
        "indonesian" to ("id" to "印尼语"),

        "希腊语" to ("el" to "希腊语"),
        "greek" to ("el" to "希腊语"),

        "罗马尼亚语" to ("ro" to "罗马尼亚语"),
        "romanian" to ("ro" to "罗马尼亚语")
    )

    /**
     * Parses a raw Steam supported-languages string into a list of GameLanguageCapability.
     */
    fun parse(raw: String?, sourceSnapshotId: String = ""): List<GameLanguageCapability> {
        // Null, empty or whitespace-only input yields an empty list before any regex runs.
        if (raw.isNullOrBlank()) return emptyList()

        // 1. Extract clean base tokens, stripping the trailing description (everything after <br>)
        val cleanContent = raw.replace(FOOTNOTE_REGEX, "").trim()

        // 2. Split by commas, ideographic commas, semi-colons, or line breaks
        val tokens = cleanContent.split(',', '、', ';', '\n')

        val results = mutableListOf<GameLanguageCapability>()
        // Holds the tags already emitted, so the first token that resolves to a given tag wins.
        val parsedBcp47 = mutableSetOf<String>()

        for (t in tokens) {
            val token = t.trim()
            // Doubled or trailing separators produce blank tokens, as in "English,,French", and
            // those are skipped.
            if (token.isBlank()) continue

            // Check if token indicates full audio support (e.g., asterisk, "(音频)", "(audio)")
            val isAudioSupported = token.contains("*") ||
                    token.contains("(音频)", ignoreCase = true) ||
                    token.contains("(audio)", ignoreCase = true) ||
                    token.contains("(full audio)", ignoreCase = true)

            // Strip descriptors, asterisks, and HTML tags to extract only the language name
            val nameClean = token.replace(HTML_TAG_REGEX, "")
                .replace("*", "")
                .replace("(音频)", "")
                .replace("(audio)", "", ignoreCase = true)
                .replace("(full audio)", "", ignoreCase = true)
                .trim()

            // A token made only of markers, such as "*" or "<b>*</b>", is blank after stripping
            // and is skipped.
            if (nameClean.isBlank()) continue

            // Resolve to BCP47 tag and canonical display name
            val lowerName = nameClean.lowercase()
            // Map keys are lowercase, so "ENGLISH" resolves like "english". An unknown name falls
            // back to its lowercased form as the tag and its cleaned text as the display name, so
            // "Klingon" gives ("klingon", "Klingon"). "Spanish" and "Spanish - Spain" share es-ES
            // but have different display names.
            val (bcp47Tag, displayName) = LANGUAGE_MAP[lowerName] ?: (lowerName to nameClean)

            // Prevent duplication of capabilities for the same language tag
            if (parsedBcp47.contains(bcp47Tag)) continue
            // A later duplicate is dropped even if it carries an audio marker, so "English,
            // English*" yields one en entry whose audio state is UNKNOWN.
            parsedBcp47.add(bcp47Tag)

            // Subtitle and UI evidence stay UNKNOWN; only audio is derived from the token markers.
            results.add(
                GameLanguageCapability(
                    languageCode = bcp47Tag,
                    languageName = displayName,
                    supportListed = true,
                    subtitleSupport = EvidenceState.UNKNOWN,
                    interfaceSupport = EvidenceState.UNKNOWN,
                    fullAudioSupport = if (isAudioSupported) EvidenceState.SUPPORTED else EvidenceState.UNKNOWN,
                    sourceType = "STEAM_STOREFRONT",
                    sourceSnapshotId = sourceSnapshotId,
                    parserVersion = 1
                )
            )
        }

        // For example, "English<strong>*</strong>, French<br>notes" yields en/英语 with audio
        // SUPPORTED, then fr/法语 with audio UNKNOWN.
        return results
    }
}
