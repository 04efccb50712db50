/*
 * Masks credentials, URLs, e-mail addresses and file paths in support draft text, and checks a
 * draft against length, category and attachment limits. reviewed trims the two text fields and
 * redacts them and every diagnostics and runtimeContext value, while valid is a separate check on
 * whatever draft it is given.
 */
package dev.obnofen.core.domain

object SupportReportPrivacy {
    /**
     * Matches from the keyword to the end of its line, so the whole value after a colon, equals
     * sign or space becomes [REDACTED].
     */
    private val credentials = Regex("(?im)(authorization|bearer|cookie|(?:access|refresh)[_-]?token|password|secret(?:key)?|api[_-]?key)\\s*[:= ]\\s*[^\\r\\n]+")
    private val urls = Regex("(?i)https?://[^\\s]+")
    private val email = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    private val paths = Regex("(?i)(?:[A-Z]:[\\\\/]|/(?:storage|sdcard|data|home|Users)/)[^\\r\\n]*")

    // Credential lines are masked first, then URLs, e-mail addresses and file paths.
    fun redact(value: String): String = value
        .replace(credentials, "[REDACTED]")
        .replace(urls, "[URL]")
        .replace(email, "[EMAIL]")
        .replace(paths, "[PATH]")

    /**
     * Map keys are kept as they are; only the map values are redacted, and those values are not
     * trimmed.
     */
    fun reviewed(draft: SupportDraft): SupportDraft = draft.copy(
        description = redact(draft.description.trim()),
        reproduction = redact(draft.reproduction.trim()),
        diagnostics = draft.diagnostics.mapValues { redact(it.value) },
        runtimeContext = draft.runtimeContext.mapValues { redact(it.value) },
    )

    /**
     * Two SCREENSHOT and one DIAGNOSTIC attachment pass, but three screenshots fail the per-kind
     * cap even though the total of three is allowed.
     */
    fun valid(draft: SupportDraft): Boolean = draft.description.isNotBlank() &&
        draft.description.length <= 2000 &&
        draft.reproduction.length <= 2000 &&
        draft.category in setOf("LAUNCH", "GRAPHICS", "AUDIO", "INPUT", "CLOUD", "UI", "OTHER") &&
        draft.attachments.size <= 3 &&
        draft.attachments.count { it.kind == "SCREENSHOT" } <= 2 &&
        draft.attachments.count { it.kind == "DIAGNOSTIC" } <= 1 &&
        draft.attachments.map(SupportAttachment::id).distinct().size == draft.attachments.size &&
        draft.attachments.all(SupportAttachment::valid)
}
