/*
 * Turns loosely typed decoded values (maps, lists, strings, numbers) that describe where a game
 * keeps its saves into GameSaveMetadata, which holds a list of GameSaveRule entries. parse is the
 * entry point. It reads the top-level fields and maps each entry of "rules" through parseRule,
 * which hands each field to a small parser. No parser throws. Each one adds problems to a mutable
 * issue set passed down to it and returns a fallback such as UNKNOWN, an empty collection, null or
 * 0. Each rule keeps its own issue set, apart from the top-level one, and every parsed map is kept
 * as rawFields.
 */
package dev.obnofen.data.catalog

import dev.obnofen.core.domain.catalog.CatalogGameIdentity
import dev.obnofen.core.domain.catalog.GameSaveMetadata
import dev.obnofen.core.domain.catalog.GameSaveRule
import dev.obnofen.core.domain.catalog.SaveGuestArchitecture
import dev.obnofen.core.domain.catalog.SaveGuestOs
import dev.obnofen.core.domain.catalog.SaveMetadataIssue
import dev.obnofen.core.domain.catalog.SaveMetadataStatus
import dev.obnofen.core.domain.catalog.SavePathKind
import dev.obnofen.core.domain.catalog.SavePathRoot
import dev.obnofen.core.domain.catalog.SaveRuleCondition
import dev.obnofen.core.domain.catalog.SaveRuleConfidence
import dev.obnofen.core.domain.catalog.SaveRuleSource
import dev.obnofen.core.domain.catalog.SaveStore

internal object GameSaveMetadataParser {
    /**
     * Matches a brace-enclosed name that starts with a letter and continues with letters or
     * digits. Group 1 is the name, which safeRelativeTemplate checks against
     * supportedPlaceholders.
     */
    private val placeholder = Regex("""\{([A-Za-z][A-Za-z0-9]*)\}""")
    private val supportedPlaceholders = setOf(
        "storeUserId",
        "storeGameId",
        "osUserName",
        "steamId64",
        "steamAccountId"
    )
    /**
     * Keys accepted in a condition map, in both plural and singular spellings; any other key adds
     * UNSUPPORTED_CONDITION.
     */
    private val conditionFields = setOf(
        "guestOs",
        "os",
        "stores",
        "store",
        "editions",
        "edition",
        "architectures",
        "architecture"
    )

    /**
     * A non-list value gives an empty list. Entries that are not string-keyed maps, or that lack a
     * provider or external id, are dropped without recording any issue. Aliases are tried in
     * order, so {"store":"s","id":"7"} yields provider "s" and externalId "7".
     */
    fun identities(value: Any?): List<CatalogGameIdentity> = (value as? List<*>).orEmpty().mapNotNull { entry ->
        val map = entry.stringMap() ?: return@mapNotNull null
        val provider = map.string("provider", "store", "source") ?: return@mapNotNull null
        val externalId = map.string("externalId", "external_id", "id") ?: return@mapNotNull null
        CatalogGameIdentity(
            provider = provider,
            externalId = externalId,
            edition = map.string("edition"),
            rawFields = map
        )
    }

    fun parse(value: Any?): GameSaveMetadata? {
        // A null input means no metadata and returns null. A non-null value that is not a
        // string-keyed map still yields an UNKNOWN result with MALFORMED_FIELD, keeping the input
        // under "value".
        if (value == null) return null
        val root = value.stringMap() ?: return GameSaveMetadata(
            schemaVersion = 0,
            revision = 0L,
            status = SaveMetadataStatus.UNKNOWN,
            rules = emptyList(),
            issues = setOf(SaveMetadataIssue.MALFORMED_FIELD),
            rawFields = mapOf("value" to value)
        )
        val issues = linkedSetOf<SaveMetadataIssue>()
        // A missing, zero, negative or fractional value adds MALFORMED_FIELD and becomes 0. A
        // value above Int.MAX_VALUE also becomes 0, but records no malformed issue. In both cases
        // the != 1 check then adds UNSUPPORTED_SCHEMA. For example, 2.5 gives toLong 2, and 2.0 !=
        // 2.5, so it is rejected.
        val schemaVersion = root.positiveLong("schemaVersion", issues)?.takeIf { it <= Int.MAX_VALUE }?.toInt() ?: 0
        if (schemaVersion != 1) issues += SaveMetadataIssue.UNSUPPORTED_SCHEMA
        val revision = root.positiveLong("revision", issues) ?: 0L
        val status = parseStatus(root["status"], issues)
        val rawRules = root["rules"] as? List<*>
        // A missing or non-list "rules" is flagged, but parsing goes on with no rules.
        if (rawRules == null) issues += SaveMetadataIssue.MALFORMED_FIELD
        val rules = rawRules.orEmpty().map(::parseRule)
        val ids = rules.map { it.ruleId }
        // Empty ids come from rules without a ruleId, which are already flagged inside those
        // rules, so they are left out of the duplicate check. For example, ids [a, "", a, ""]
        // filter to [a, a]; that is two ids against one distinct id, so MALFORMED_FIELD is added.
        if (ids.filter { it.isNotEmpty() }.let { it.size != it.toSet().size }) issues += SaveMetadataIssue.MALFORMED_FIELD
        return GameSaveMetadata(
            schemaVersion = schemaVersion,
            revision = revision,
            status = status,
            rules = rules,
            gameIdentities = identities(root["identities"]),
            compatibilityGroup = compatibilityGroup(root, issues),
            issues = issues,
            rawFields = root
        )
    }

    private fun compatibilityGroup(
        root: Map<String, Any?>,
        issues: MutableSet<SaveMetadataIssue>
    ): String? {
        val field = "compatibilityGroup"
        // An absent key is allowed and returns null with no issue. A key that is present but null,
        // non-string, blank, longer than 128 characters or holding control characters is flagged
        // and also gives null.
        if (!root.containsKey(field)) return null
        val raw = root[field]
        val value = (raw as? String)?.takeUnless { it.isBlank() || it.length > 128 || it.any { c -> c < ' ' || c == '\u007f' } }
        if (value == null) issues += SaveMetadataIssue.MALFORMED_FIELD
        return value
    }

    /**
     * A rule entry that is not a map still produces a rule, so the rule list keeps one rule per
     * input entry. Its placeholder key "value" is not in ruleFields, so such a rule carries
     * UNSUPPORTED_FIELD as well as MALFORMED_FIELD.
     */
    private fun parseRule(value: Any?): GameSaveRule {
        val issues = linkedSetOf<SaveMetadataIssue>()
        val map = value.stringMap() ?: run {
            issues += SaveMetadataIssue.MALFORMED_FIELD
            mapOf("value" to value)
        }
        if (map.keys.any { it !in ruleFields }) issues += SaveMetadataIssue.UNSUPPORTED_FIELD
        // A missing ruleId becomes "", which parse leaves out of its duplicate-id check.
        val ruleId = map.string("ruleId") ?: run {
            issues += SaveMetadataIssue.MALFORMED_FIELD
            ""
        }
        val revision = map.positiveLong("revision", issues) ?: 0L
        val status = parseStatus(map["status"], issues)
        val kind = parseKind(map["kind"], issues)
        val os = guestOs(map["guestOs"], issues)
        val stores = stores(map["stores"], issues)
        val editions = stringList(map["editions"], issues).toSet()
        val root = root(map["rootToken"], issues)
        val template = map.string("pathTemplate") ?: run {
            issues += SaveMetadataIssue.MALFORMED_FIELD
            ""
        }
        // The template must not contain glob characters. Before the checks, backslashes are read
        // as slashes, so "..\\x" counts as traversal. Only supported placeholder names may appear,
        // and no brace may be left over. For example, "{steamId64}/saves" passes, while
        // "{foo}/saves" fails. A missing template becomes "", which fails the blank check, so it
        // gets both MALFORMED_FIELD and UNSAFE_PATH.
        if (!safeRelativeTemplate(template, allowGlob = false)) issues += SaveMetadataIssue.UNSAFE_PATH
        // An absent glob stays null. A glob that is not a string, or that fails the safety check,
        // also becomes null, and the next line then flags it as UNSAFE_PATH rather than
        // MALFORMED_FIELD.
        val glob = map["glob"]?.let { (it as? String)?.takeIf { value -> safeRelativeTemplate(value, true) } }
        if (map["glob"] != null && glob == null) issues += SaveMetadataIssue.UNSAFE_PATH
        val excludes = stringList(map["excludes"], issues)
        // stringList already drops and flags entries that are not strings or are blank; each
        // excludes entry that remains must pass the glob-allowing safety check.
        if (excludes.any { !safeRelativeTemplate(it, allowGlob = true) }) issues += SaveMetadataIssue.UNSAFE_PATH
        val recursive = when (val raw = map["recursive"]) { null -> false; is Boolean -> raw; else -> { issues += SaveMetadataIssue.MALFORMED_FIELD; false } }
        val registryRoot = root == SavePathRoot.REGISTRY_CURRENT_USER || root == SavePathRoot.REGISTRY_LOCAL_MACHINE
        // Kind and root must agree: a REGISTRY kind needs a registry root, and any other kind,
        // UNKNOWN included, must not have one. An UNKNOWN root is skipped because root() has
        // already flagged it. For example, kind FILE with REGISTRY_CURRENT_USER adds
        // INVALID_ROOT_KIND.
        if ((kind == SavePathKind.REGISTRY) != registryRoot && root != SavePathRoot.UNKNOWN) issues += SaveMetadataIssue.INVALID_ROOT_KIND
        // Registry rules may not carry a glob or excludes.
        if (kind == SavePathKind.REGISTRY && (glob != null || excludes.isNotEmpty())) issues += SaveMetadataIssue.INVALID_ROOT_KIND
        val source = parseSource(map["source"], issues)
        // An absent or null confidence defaults to MATCHED. A non-string value, or a name that
        // matches no entry other than UNKNOWN (compared ignoring case), gives UNKNOWN and adds
        // UNKNOWN_ENUM.
        val confidence = map["confidence"]?.let { (it as? String)?.let { raw -> SaveRuleConfidence.entries.firstOrNull { entry -> entry.name.equals(raw, true) && entry != SaveRuleConfidence.UNKNOWN } } }
            ?: run { if (map["confidence"] == null) SaveRuleConfidence.MATCHED else { issues += SaveMetadataIssue.UNKNOWN_ENUM; SaveRuleConfidence.UNKNOWN } }
        return GameSaveRule(
            ruleId = ruleId,
            revision = revision,
            status = status,
            kind = kind,
            guestOs = os,
            stores = stores,
            editions = editions,
            rootToken = root,
            pathTemplate = template,
            glob = glob,
            recursive = recursive,
            excludes = excludes,
            tags = stringList(map["tags"], issues).toSet(),
            conditions = conditions(map["conditions"], issues),
            source = source,
            confidence = confidence,
            issues = issues.toSet(),
            rawFields = map
        )
    }

    private fun parseSource(value: Any?, issues: MutableSet<SaveMetadataIssue>): SaveRuleSource? {
        val map = value.stringMap()
        val provider = map?.string("provider")
        if (map == null || provider == null) {
            issues += SaveMetadataIssue.MALFORMED_FIELD
            return null
        }
        val url = map.string("url")
        if (map["url"] != null && (url == null || !url.startsWith("https://"))) {
            issues += SaveMetadataIssue.MALFORMED_FIELD
        }
        return SaveRuleSource(provider, url, map.string("revision", "sourceRevision"), map.string("license"), map)
    }

    private fun conditions(value: Any?, issues: MutableSet<SaveMetadataIssue>): List<SaveRuleCondition> {
        if (value == null) return emptyList()
        // A non-list value returns from conditions itself, not just from the run block, giving no
        // conditions.
        return (value as? List<*> ?: run {
            issues += SaveMetadataIssue.MALFORMED_FIELD
            return emptyList()
        }).map { entry ->
            val map = entry.stringMap() ?: run {
                issues += SaveMetadataIssue.MALFORMED_FIELD
                // A condition that is not a map becomes an empty condition that keeps the raw
                // value.
                return@map SaveRuleCondition(
                    rawFields = mapOf("value" to entry)
                )
            }
            if (map.keys.any { it !in conditionFields }) issues += SaveMetadataIssue.UNSUPPORTED_CONDITION
            // Singular spellings are read only when the plural key is absent or null, and a
            // singular value is wrapped in a one-element list. Unlike architectures, a conflict
            // between stores and store, or between editions and edition, is not checked.
            SaveRuleCondition(
                guestOs = (map["guestOs"] ?: map["os"])?.let { guestOs(it, issues) },
                stores = stores((map["stores"] ?: map["store"]?.let { listOf(it) }), issues),
                editions = stringList(map["editions"] ?: map["edition"]?.let { listOf(it) }, issues).toSet(),
                architectures = architectures(map, issues),
                rawFields = map
            )
        }
    }

    /**
     * Each string is matched to an enum name ignoring case. An unknown name becomes UNKNOWN and
     * adds UNKNOWN_ENUM. The result is a set, so repeated names collapse.
     */
    private fun parseArchitectures(
        issues: MutableSet<SaveMetadataIssue>,
        value: Any?
    ) = stringList(value, issues).map { raw ->
        SaveGuestArchitecture.entries.firstOrNull { it.name.equals(raw, true) && it != SaveGuestArchitecture.UNKNOWN }
            ?: run { issues += SaveMetadataIssue.UNKNOWN_ENUM; SaveGuestArchitecture.UNKNOWN }
    }.toSet()

    private fun architectures(
        map: Map<String, Any?>,
        issues: MutableSet<SaveMetadataIssue>
    ): Set<SaveGuestArchitecture> {
        // A key that is present with a null value is flagged. stringList treats a null plural
        // value as empty, while a null singular value becomes listOf(null), which is flagged
        // again; the set keeps the issue only once.
        if (("architectures" in map && map["architectures"] == null) ||
            ("architecture" in map && map["architecture"] == null)
        ) {
            issues += SaveMetadataIssue.MALFORMED_FIELD
        }
        val plural = if ("architectures" in map) {
            parseArchitectures(issues, map["architectures"])
        } else {
            null
        }
        val singular = if ("architecture" in map) {
            parseArchitectures(issues, listOf(map["architecture"]))
        } else {
            null
        }
        // When both spellings are given and their parsed sets differ, UNSUPPORTED_CONDITION is
        // added and the plural set is used.
        if (plural != null && singular != null && plural != singular) {
            issues += SaveMetadataIssue.UNSUPPORTED_CONDITION
        }
        return plural ?: singular ?: emptySet()
    }

    /**
     * Underscores are removed and case is ignored on both sides, so "registry_current_user" and
     * "RegistryCurrentUser" both match REGISTRY_CURRENT_USER. A missing or non-string token gives
     * UNKNOWN with UNKNOWN_ENUM, not MALFORMED_FIELD.
     */
    private fun root(value: Any?, issues: MutableSet<SaveMetadataIssue>): SavePathRoot {
        val token = (value as? String)?.replace("_", "")?.lowercase()
        return SavePathRoot.entries.firstOrNull { it.name.replace("_", "").lowercase() == token && it != SavePathRoot.UNKNOWN }
            ?: run { issues += SaveMetadataIssue.UNKNOWN_ENUM; SavePathRoot.UNKNOWN }
    }

    private fun guestOs(value: Any?, issues: MutableSet<SaveMetadataIssue>): SaveGuestOs {
        // Only the exact lowercase "mac" is mapped this way; other values are matched to enum
        // names ignoring case, and "Mac" matches only if an enum name equals it.
        if (value == "mac") return SaveGuestOs.MACOS
        return (value as? String)?.let { raw -> SaveGuestOs.entries.firstOrNull { it.name.equals(raw, true) && it != SaveGuestOs.UNKNOWN } }
            ?: run { issues += SaveMetadataIssue.UNKNOWN_ENUM; SaveGuestOs.UNKNOWN }
    }

    /**
     * Used at both the metadata level and the rule level. Three synonyms map to ACTIVE. A value
     * that is missing or not a string adds MALFORMED_FIELD, while an unrecognised string adds
     * UNKNOWN_ENUM.
     */
    private fun parseStatus(value: Any?, issues: MutableSet<SaveMetadataIssue>): SaveMetadataStatus {
        val raw = (value as? String)?.lowercase() ?: run {
            issues += SaveMetadataIssue.MALFORMED_FIELD
            return SaveMetadataStatus.UNKNOWN
        }
        return when (raw) {
            "verified", "enabled", "active" -> SaveMetadataStatus.ACTIVE
            "disabled" -> SaveMetadataStatus.DISABLED
            "candidate" -> SaveMetadataStatus.CANDIDATE
            "withdrawn" -> SaveMetadataStatus.WITHDRAWN
            else -> { issues += SaveMetadataIssue.UNKNOWN_ENUM; SaveMetadataStatus.UNKNOWN }
        }
    }

    /**
     * Kind synonyms are matched in lowercase. A missing or non-string kind adds MALFORMED_FIELD,
     * and an unrecognised word adds UNKNOWN_ENUM.
     */
    private fun parseKind(value: Any?, issues: MutableSet<SaveMetadataIssue>): SavePathKind {
        val raw = (value as? String)?.lowercase() ?: run {
            issues += SaveMetadataIssue.MALFORMED_FIELD
            return SavePathKind.UNKNOWN
        }
        return when (raw) {
            "directory", "folder", "dir" -> SavePathKind.DIRECTORY
            "file" -> SavePathKind.FILE
            "registry", "reg" -> SavePathKind.REGISTRY
            else -> { issues += SaveMetadataIssue.UNKNOWN_ENUM; SavePathKind.UNKNOWN }
        }
    }

    /**
     * The aliases are checked before the enum names and all map to STANDALONE. Everything else
     * must match an enum name ignoring case, or it becomes UNKNOWN with UNKNOWN_ENUM.
     */
    private fun stores(value: Any?, issues: MutableSet<SaveMetadataIssue>) =
        stringList(value, issues).map { raw ->
            when (raw.lowercase()) {
                "pc", "winns", "local" -> SaveStore.STANDALONE
                else -> SaveStore.entries.firstOrNull { it.name.equals(raw, true) && it != SaveStore.UNKNOWN }
                    ?: run { issues += SaveMetadataIssue.UNKNOWN_ENUM; SaveStore.UNKNOWN }
            }
        }.toSet()

    /**
     * A null value gives an empty list with no issue, and a non-list value is flagged. Entries
     * that are not strings or are blank are dropped and flagged. The other entries keep their
     * order, duplicates included.
     */
    private fun stringList(value: Any?, issues: MutableSet<SaveMetadataIssue>): List<String> {
        if (value == null) return emptyList()
        val list = value as? List<*>
        if (list == null) {
            issues += SaveMetadataIssue.MALFORMED_FIELD
            return emptyList()
        }
        return list.mapNotNull { entry ->
            (entry as? String)?.takeIf { it.isNotBlank() }
                ?: run { issues += SaveMetadataIssue.MALFORMED_FIELD; null }
        }
    }

    /**
     * Returns the first alias whose value is a non-blank string, so a blank or non-string earlier
     * alias falls through to the next one.
     */
    private fun Map<String, Any?>.string(vararg names: String): String? = names.firstNotNullOfOrNull { (this[it] as? String)?.takeIf(String::isNotBlank) }
    /**
     * The value must be a Number greater than zero with no fractional part, which is checked by
     * comparing doubles. Absence or any other failure adds MALFORMED_FIELD. For example, 3.0 gives
     * 3, while 0 or 1.5 gives null.
     */
    private fun Map<String, Any?>.positiveLong(name: String, issues: MutableSet<SaveMetadataIssue>): Long? =
        (this[name] as? Number)?.let { number -> number.toLong().takeIf { it > 0L && number.toDouble() == it.toDouble() } }
            ?: run { issues += SaveMetadataIssue.MALFORMED_FIELD; null }

    /**
     * Returns null unless the value is a Map whose keys are all Strings; associate builds a new
     * map from the entries.
     */
    private fun Any?.stringMap(): Map<String, Any?>? = (this as? Map<*, *>)?.entries?.takeIf { it.all { entry -> entry.key is String } }
        ?.associate { it.key as String to it.value }
    /**
     * Any key outside this set adds UNSUPPORTED_FIELD to the rule, but the key's value is still
     * kept in rawFields.
     */
    private val ruleFields = setOf("ruleId", "revision", "status", "kind", "guestOs", "stores", "editions", "rootToken", "pathTemplate", "glob", "recursive", "excludes", "tags", "conditions", "source", "confidence")

    // Rejects absolute paths, drive letters, variables, traversal, stray glob characters and unknown placeholders.
    private fun safeRelativeTemplate(value: String, allowGlob: Boolean): Boolean =
        value.isNotBlank() &&
            value.none { it < ' ' } &&
            !value.replace('\\', '/').let { it.startsWith('/') || ':' in it || '%' in it || '$' in it || '\u0000' in it } &&
            value.replace('\\', '/').split('/').none { it == ".." } &&
            (allowGlob || value.none { it == '*' || it == '?' || it == '[' || it == ']' }) &&
            placeholder.findAll(value.replace('\\', '/')).all { it.groupValues[1] in supportedPlaceholders } &&
            !value.replace('\\', '/').replace(placeholder, "placeholder").let { '{' in it || '}' in it || '<' in it || '>' in it }
}
