/*
 * Turns a loosely typed map, such as a decoded catalog record, into a CatalogRunProfile, accepting
 * camelCase and snake_case aliases and configuration nested directly or inside a raw payload that
 * may itself be a JSON string. parse searches four maps in a fixed priority order for every
 * scalar, fills gaps with defaults, and infers missing runtime fields from the emulator, container
 * variant and wine version. Map-valued settings such as DLL overrides and environment variables
 * are merged in the reverse order, so the top-level map still wins.
 * firstProtectedEnvironmentVariable walks the same nesting strictly, throwing on malformed JSON,
 * and reports the first environment variable name that RunProfileEnvironmentPolicy protects.
 */
package dev.obnofen.data.catalog

import dev.obnofen.core.domain.catalog.CatalogRunProfile
import dev.obnofen.core.domain.catalog.GuestMachine
import dev.obnofen.core.domain.catalog.HostAbi
import dev.obnofen.core.domain.catalog.RunProfileConfiguration
import dev.obnofen.core.domain.catalog.RunProfileEnvironmentPolicy
import dev.obnofen.core.domain.catalog.RunProfileMatch
import dev.obnofen.core.domain.catalog.RunProfileMatchMethod
import dev.obnofen.core.domain.catalog.RunProfileResolution
import dev.obnofen.core.domain.catalog.RunProfileTarget
import dev.obnofen.core.domain.catalog.RunProfileTier
import dev.obnofen.core.domain.catalog.RunProfileVulkanVersion
import dev.obnofen.core.domain.catalog.RuntimeFamily
import dev.obnofen.core.domain.catalog.WineAbi

import java.util.Locale

/**
 * The cast is unchecked, so key types are not verified here; every lookup below queries String
 * keys.
 */
@Suppress("UNCHECKED_CAST")
fun Map<*, *>.toCatalogRunProfileOrNull(): CatalogRunProfile? = CatalogRunProfileParser.parse(this as Map<String, Any?>)

/**
 * Stateless apart from the alias lists at the bottom, so it can be called from any thread.
 */
object CatalogRunProfileParser {

    // Anything thrown inside becomes null through runCatching, and because runCatching is inline,
    // the early `return null` statements leave parse itself rather than just the lambda.
    fun parse(profile: Map<String, Any?>): CatalogRunProfile? = runCatching {
        // Non-strict, so a malformed JSON string or a non-object value yields an empty map and
        // parsing continues.
        val rawPayload = objectValue(
            profile.firstValue("rawPayloadJson", "raw_payload_json", "rawPayload", "raw_payload"),
            strict = false,
            fieldName = "raw_payload_json",
        )
        val directConfig = objectValue(
            profile.firstValue("configuration", "config"),
            strict = false,
            fieldName = "config",
        )
        // Reads configuration nested inside the raw payload; if rawPayload came back empty, this
        // is empty too.
        val rawConfig = objectValue(
            rawPayload.firstValue("configuration", "config"),
            strict = false,
            fieldName = "raw_payload_json.config",
        )
        // This order is the priority for every scalar lookup: top level, then direct config, then
        // payload config, then the payload itself. For example, revision 3 at the top level and 5
        // in the payload gives 3.
        val sources = listOf(profile, directConfig, rawConfig, rawPayload)
        // The sourceId aliases double as the profile id, and sourceExternalId reads them too, so a
        // record with only source_id uses it for both.
        val profileId = sources.string("profileId", "profile_id", "sourceId", "source_id") ?: return null
        val canonicalGameId = sources.string("canonicalGameId", "canonical_game_id", "gameId", "game_id") ?: return null
        // Zero, negative, non-numeric or out-of-Int-range revisions all fall back to 1; for
        // example "0" gives 1, and 3000000000 fails toIntExact and gives 1.
        val revision = sources.long("revision")?.toIntExact()?.takeIf { it > 0 } ?: 1
        val dxvkVersionForInference = sources.string("dxvkVersion", "dxvk_version")
        val containerVariantForInference = sources.string("containerVariant", "container_variant")
        val emulatorForInference = sources.string("emulator")
        // The default contains no "arm64ec", so on its own it never steers inference towards
        // FEX_ARM64EC.
        val wineVersionForInference = sources.string("wineVersion", "wine_version") ?: "wine-9.0"
        // The runtime family is resolved first because the host ABI, wine ABI, guest machine and
        // box64 preset inferences below all depend on it.
        val runtimeFamily = sources.string("runtimeFamily", "runtime_family").toRuntimeFamily(
            emulator = emulatorForInference,
            containerVariant = containerVariantForInference,
            wineVersion = wineVersionForInference,
        )
        val hostAbi = sources.string("hostAbi", "host_abi").toHostAbi(
            runtimeFamily = runtimeFamily,
            containerVariant = containerVariantForInference,
        )
        val wineAbi = sources.string("wineAbi", "wine_abi").toWineAbi(
            runtimeFamily = runtimeFamily,
            wineVersion = wineVersionForInference,
        )
        val guestMachine = sources.string("guestMachine", "guest_machine").toGuestMachine(
            runtimeFamily = runtimeFamily,
        )
        // Only BOX64_WINE profiles get the "intermediate" default; FEX_ARM64EC profiles get null
        // unless a preset is given.
        val box64Preset = sources.string("box64Preset", "box64_preset")
            ?: if (runtimeFamily == RuntimeFamily.FEX_ARM64EC) null else "intermediate"
        // When dxWrapper is absent, it is derived from the DXVK version, so "dxvk-1.0" yields
        // "dxvk". Negative affinity masks become 0, and non-positive resolution sizes fall back to
        // 1280x720. The override and environment maps list their sources lowest priority first,
        // the reverse of `sources`, so top-level entries overwrite payload entries.
        val configuration = RunProfileConfiguration(
            runtimeFamily = runtimeFamily,
            hostAbi = hostAbi,
            wineAbi = wineAbi,
            guestMachine = guestMachine,
            containerVariant = containerVariantForInference,
            emulator = emulatorForInference,
            box64Version = sources.string("box64Version", "box64_version"),
            box64Preset = box64Preset,
            fexVersion = sources.string("fexVersion", "fex_version"),
            fexPreset = sources.string("fexPreset", "fex_preset"),
            tsoEnabled = sources.boolean("tsoEnabled", "tso_enabled"),
            x87ReducedPrecision = sources.boolean("x87ReducedPrecision", "x87_reduced_precision"),
            wineVersion = wineVersionForInference,
            graphicsDriver = sources.string("graphicsDriver", "graphics_driver"),
            graphicsDriverVersion = sources.string("graphicsDriverVersion", "graphics_driver_version"),
            dxWrapper = sources.string("dxWrapper", "dx_wrapper", "dxwrapper")
                ?: dxvkVersionForInference?.toWrapperName(),
            dxvkVersion = dxvkVersionForInference,
            vkd3dVersion = sources.string("vkd3dVersion", "vkd3d_version"),
            audioDriver = sources.string("audioDriver", "audio_driver"),
            syncMode = sources.string("syncMode", "sync_mode") ?: "esync",
            cpuAffinityMask = sources.long("cpuAffinityMask", "cpu_affinity_mask")?.coerceAtLeast(0L) ?: 0L,
            resolution = RunProfileResolution(
                width = sources.int("resolutionWidth", "resolution_width")?.takeIf { it > 0 } ?: 1280,
                height = sources.int("resolutionHeight", "resolution_height")?.takeIf { it > 0 } ?: 720,
            ),
            videoMemoryMb = sources.int("videoMemoryMb", "video_memory_mb")?.takeIf { it > 0 },
            dllOverrides = collectStringMap(listOf(rawPayload, rawConfig, directConfig, profile), DLL_OVERRIDE_KEYS),
            environmentVariables = RunProfileEnvironmentPolicy.sanitize(collectStringMap(listOf(rawPayload, rawConfig, directConfig, profile), ENVIRONMENT_KEYS)),
        )
        // The match score is clamped to 0..10000 basis points, so 12000 becomes 10000, while a
        // value outside Int range becomes 0. GPU family and SoC fall back to a nested "device"
        // object searched only in the top level and raw payload. The Vulkan version defaults to
        // 1.1 and rankScore to 100.
        CatalogRunProfile(
            profileId = profileId,
            canonicalGameId = canonicalGameId,
            revision = revision,
            profileName = sources.string("profileName", "profile_name", "name") ?: profileId,
            sourceType = sources.string("sourceType", "source_type", "source") ?: "UNKNOWN",
            sourceExternalId = sources.string("sourceExternalId", "source_external_id", "sourceId", "source_id"),
            tier = sources.string("profileTier", "profile_tier", "tier").toRunProfileTier(),
            match = RunProfileMatch(
                method = sources.string(
                    "sourceMatchMethod", "source_match_method",
                    "catalogMatchMethod", "catalog_match_method",
                    "matchMethod", "match_method",
                ).toRunProfileMatchMethod(),
                scoreBasisPoints = sources.int(
                    "sourceMatchScoreBp", "source_match_score_bp",
                    "catalogMatchScoreBp", "catalog_match_score_bp",
                    "matchScoreBp", "match_score_bp",
                )?.coerceIn(0, 10_000) ?: 0,
                sourceTitle = sources.string(
                    "sourceTitle", "source_title",
                    "sourceMatchQuery", "source_match_query",
                    "matchQuery", "match_query",
                ),
            ),
            target = RunProfileTarget(
                gpuFamily = sources.string("targetGpuFamily", "target_gpu_family")
                    ?: listOf(profile, rawPayload).nestedString("device", "gpu"),
                soc = sources.string("deviceTargetSoc", "device_target_soc", "targetSoc", "target_soc")
                    ?: listOf(profile, rawPayload).nestedString("device", "soc"),
                minimumVulkanVersion = RunProfileVulkanVersion(
                    major = sources.int("minVulkanMajor", "min_vulkan_major")?.coerceAtLeast(0) ?: 1,
                    minor = sources.int("minVulkanMinor", "min_vulkan_minor")?.coerceAtLeast(0) ?: 1,
                ),
                minimumRamBytes = sources.long("minRamBytes", "min_ram_bytes")?.coerceAtLeast(0L) ?: 0L,
            ),
            configuration = configuration,
            isVerified = sources.boolean("isVerified", "is_verified", "verified") ?: false,
            isWithdrawn = sources.boolean("isWithdrawn", "is_withdrawn", "withdrawn") ?: false,
            rankScore = sources.int("rankScore", "rank_score") ?: 100,
        )
    }.getOrNull()

    // Unlike parse, every nested object is read strictly, so a malformed or non-object config or
    // payload throws IllegalArgumentException instead of being skipped. A key holding null still
    // yields an empty map.
    fun firstProtectedEnvironmentVariable(profile: Map<String, Any?>): String? {
        // The scan order is the top level, its configs, then each payload followed by that
        // payload's configs. This differs from parse's priority but only decides which protected
        // name is reported first.
        val sources = mutableListOf<Map<String, Any?>>(profile)
        CONFIG_KEYS.forEach { key ->
            if (profile.containsKey(key)) {
                sources += objectValue(profile[key], strict = true, fieldName = key)
            }
        }
        RAW_PAYLOAD_KEYS.forEach { payloadKey ->
            if (profile.containsKey(payloadKey)) {
                val payload = objectValue(profile[payloadKey], strict = true, fieldName = payloadKey)
                sources += payload
                CONFIG_KEYS.forEach { configKey ->
                    if (payload.containsKey(configKey)) {
                        sources += objectValue(
                            payload[configKey],
                            strict = true,
                            fieldName = "$payloadKey.$configKey",
                        )
                    }
                }
            }
        }
        // The return inside these inline forEach lambdas leaves the whole function at the first
        // hit, scanning sources, then alias keys, then map keys in insertion order.
        sources.forEach { source ->
            ENVIRONMENT_KEYS.forEach { key ->
                if (source.containsKey(key)) {
                    // Only keys are checked, so a protected name is reported even when its value
                    // is null.
                    objectValue(source[key], strict = true, fieldName = key).keys.firstOrNull {
                        RunProfileEnvironmentPolicy.isProtected(it)
                    }?.let { return it }
                }
            }
        }
        return null
    }

    // Input is trimmed and uppercased with Locale.ROOT, so " verified " maps to DEVICE_VERIFIED,
    // while null or unknown text maps to UNKNOWN.
    private fun String?.toRunProfileTier(): RunProfileTier =
        when (this?.trim()?.uppercase(Locale.ROOT)) {
            "DEVICE_VERIFIED", "VERIFIED" -> RunProfileTier.DEVICE_VERIFIED
            "BASELINE", "SYSTEM_BASELINE", "WINNS_BASELINE" -> RunProfileTier.BASELINE
            "COMMUNITY_REPORTED", "COMMUNITY_CANDIDATE", "COMMUNITY" -> RunProfileTier.COMMUNITY_REPORTED
            "USER_TUNED", "USER", "CUSTOM" -> RunProfileTier.USER_TUNED
            else -> RunProfileTier.UNKNOWN
        }

    // Several spellings collapse to one method; for example "primary_fuzzy" and "TITLE_FUZZY" both
    // give TITLE_FUZZY, and unrecognised or null text gives UNKNOWN.
    private fun String?.toRunProfileMatchMethod(): RunProfileMatchMethod =
        when (this?.trim()?.uppercase(Locale.ROOT)) {
            "STEAM_APP_ID_EXACT", "SOURCE_STEAM_APP_ID" -> RunProfileMatchMethod.STEAM_APP_ID_EXACT
            "ALIAS_EXACT", "ALIAS", "NORMALIZED_ALIAS_EXACT" -> RunProfileMatchMethod.ALIAS
            "TITLE_EXACT" -> RunProfileMatchMethod.TITLE_EXACT
            "TITLE_NORMALIZED", "NORMALIZED_TITLE", "NORMALIZED_PRIMARY_EXACT", "NORMALIZED_ENGLISH_EXACT" -> RunProfileMatchMethod.TITLE_NORMALIZED
            "ALIAS_FUZZY", "PRIMARY_FUZZY", "ENGLISH_FUZZY", "FUZZY_TITLE", "TITLE_FUZZY" -> RunProfileMatchMethod.TITLE_FUZZY
            "CATALOG_BASELINE", "WINNS_BASELINE" -> RunProfileMatchMethod.CATALOG_BASELINE
            else -> RunProfileMatchMethod.UNKNOWN
        }

    // An explicit family wins; otherwise inference applies. For example, with no family given,
    // emulator "box64" and wine version "wine-9.0-arm64ec" give FEX_ARM64EC because the version
    // contains "arm64ec".
    private fun String?.toRuntimeFamily(
        emulator: String?,
        containerVariant: String?,
        wineVersion: String,
    ): RuntimeFamily =
        when (this?.trim()?.uppercase(Locale.ROOT)) {
            "BOX64", "WINE", "BOX64_WINE", "BOX86_64" -> RuntimeFamily.BOX64_WINE
            "FEX", "FEX_ARM64EC", "FEX_EMU", "FEXCORE" -> RuntimeFamily.FEX_ARM64EC
            else -> when {
                // Emulator matching is whole-string and case-insensitive after trimming, so "fex"
                // matches but "fex-emu" does not.
                emulator?.trim()?.equals("FEXCore", ignoreCase = true) == true -> RuntimeFamily.FEX_ARM64EC
                emulator?.trim()?.equals("FEX", ignoreCase = true) == true -> RuntimeFamily.FEX_ARM64EC
                containerVariant?.trim()?.equals("CALTANIA_BIONIC", ignoreCase = true) == true ||
                    containerVariant?.trim()?.equals("BIONIC", ignoreCase = true) == true ||
                    wineVersion.contains("arm64ec", ignoreCase = true) -> RuntimeFamily.FEX_ARM64EC
                else -> RuntimeFamily.BOX64_WINE
            }
        }

    // With no explicit ABI, FEX profiles and either bionic container variant name give
    // AARCH64_BIONIC, and everything else gives AARCH64_GLIBC.
    private fun String?.toHostAbi(
        runtimeFamily: RuntimeFamily,
        containerVariant: String?,
    ): HostAbi = when (this?.trim()?.uppercase(Locale.ROOT)) {
        "AARCH64_BIONIC", "ANDROID_BIONIC", "BIONIC" -> HostAbi.AARCH64_BIONIC
        "AARCH64_GLIBC", "LINUX_GLIBC", "GLIBC" -> HostAbi.AARCH64_GLIBC
        else -> if (runtimeFamily == RuntimeFamily.FEX_ARM64EC ||
            containerVariant?.trim()?.equals("CALTANIA_BIONIC", ignoreCase = true) == true ||
            containerVariant?.trim()?.equals("BIONIC", ignoreCase = true) == true
        ) HostAbi.AARCH64_BIONIC else HostAbi.AARCH64_GLIBC
    }

    // The arm64ec check repeats the one in toRuntimeFamily, so an explicit BOX64 family with an
    // arm64ec wine version still gets the ARM64EC wine ABI.
    private fun String?.toWineAbi(
        runtimeFamily: RuntimeFamily,
        wineVersion: String,
    ): WineAbi = when (this?.trim()?.uppercase(Locale.ROOT)) {
        "X86_64_WOW64", "X86_64", "WOW64" -> WineAbi.X86_64_WOW64
        "ARM64EC_AARCH64_WOW64", "ARM64EC", "ARM64EC_WOW64" -> WineAbi.ARM64EC_AARCH64_WOW64
        else -> if (runtimeFamily == RuntimeFamily.FEX_ARM64EC || wineVersion.contains("arm64ec", ignoreCase = true)) {
            WineAbi.ARM64EC_AARCH64_WOW64
        } else {
            WineAbi.X86_64_WOW64
        }
    }

    // With no explicit value, the guest machine follows the runtime family: ARM64EC for FEX and
    // AMD64 otherwise.
    private fun String?.toGuestMachine(
        runtimeFamily: RuntimeFamily,
    ): GuestMachine = when (this?.trim()?.uppercase(Locale.ROOT)) {
        "AMD64", "X86_64", "X64" -> GuestMachine.AMD64
        "I386", "X86", "I686" -> GuestMachine.I386
        "ARM64EC" -> GuestMachine.ARM64EC
        else -> if (runtimeFamily == RuntimeFamily.FEX_ARM64EC) GuestMachine.ARM64EC else GuestMachine.AMD64
    }

    // Later sources and aliases override entries from earlier ones.
    private fun collectStringMap(
        sourcesLowToHigh: List<Map<String, Any?>>,
        aliasesLowToHigh: List<String>,
    ): Map<String, String> =
        buildMap {
            // Null values are skipped, so a higher-priority source cannot remove an entry, and
            // other values are stored via toString(). For example, payload {"A":"1"} and top-level
            // {"A":"2"} give A=2.
            sourcesLowToHigh.forEach { source ->
                aliasesLowToHigh.forEach { key ->
                    if (source.containsKey(key)) objectValue(source[key], strict = false, fieldName = key)
                        .forEach { (name, value) -> if (value != null) put(name, value.toString()) }
                }
            }
        }

    // Accepts either an already decoded map or a JSON object string. Null and blank input give an
    // empty map in both modes, and other failures throw only when strict is true.
    private fun objectValue(value: Any?, strict: Boolean, fieldName: String): Map<String, Any?> {
        if (value == null) return emptyMap()
        val parsed = when (value) {
            is Map<*, *> -> value
            is String -> {
                if (value.isBlank()) return emptyMap()
                try {
                    // Any exception from the parser is caught, so in non-strict mode a bad string
                    // behaves like an absent field.
                    CanonicalJson.parse(value)
                } catch (error: Exception) {
                    if (strict) throw IllegalArgumentException("$fieldName is not valid JSON", error) else return emptyMap()
                }
            }

            else -> {
                if (strict) throw IllegalArgumentException("$fieldName must be a JSON object") else return emptyMap()
            }
        }
        // A string that parses to something other than a map is rejected here, with the same
        // strict or lenient handling as a wrong input type.
        if (parsed !is Map<*, *>) {
            if (strict) throw IllegalArgumentException("$fieldName must be a JSON object")
            return emptyMap()
        }
        // Keys are stringified into a LinkedHashMap, so insertion order is preserved for the
        // first-match scan in firstProtectedEnvironmentVariable.
        val result = LinkedHashMap<String, Any?>()
        parsed.forEach { (key, item) -> result[key?.toString().orEmpty()] = item }
        return result
    }

    // A key mapped to null is treated as absent, and the first alias with a non-null value wins.
    private fun Map<String, Any?>.firstValue(vararg keys: String): Any? =
        keys.firstNotNullOfOrNull { key -> this[key] }

    // The first map with a non-null value under any alias is taken, even if later conversion
    // rejects that value.
    private fun List<Map<String, Any?>>.value(vararg keys: String): Any? =
        firstNotNullOfOrNull { map -> map.firstValue(*keys) }

    // A blank value found in a higher-priority map yields null instead of falling through, so a
    // blank top-level name hides a payload name.
    private fun List<Map<String, Any?>>.string(vararg keys: String): String? =
        value(*keys)?.toString()?.trim()?.takeIf { it.isNotEmpty() }

    // Numbers are truncated, so 2.9 gives 2, but strings must be integer text, so "2.9" gives
    // null. Other types such as booleans give null.
    private fun List<Map<String, Any?>>.long(vararg keys: String): Long? =
        when (val source = value(*keys)) {
            null -> null
            is Number -> source.toLong()
            is String -> source.trim().toLongOrNull()
            else -> null
        }

    // Values outside Int range give null instead of wrapping.
    private fun List<Map<String, Any?>>.int(vararg keys: String): Int? = long(*keys)?.toIntExact()

    // Numbers are truncated before the zero test, so 0.5 is false. Strings other than the six
    // listed words give null.
    private fun List<Map<String, Any?>>.boolean(vararg keys: String): Boolean? =
        when (val source = value(*keys)) {
            is Boolean -> source
            is Number -> source.toInt() != 0
            is String -> when (source.trim().lowercase(Locale.ROOT)) {
                "1", "true", "yes" -> true
                "0", "false", "no" -> false
                else -> null
            }

            else -> null
        }

    // The parent may be a map or a JSON string; malformed parents are skipped, and the first map
    // with a non-blank child value wins.
    private fun List<Map<String, Any?>>.nestedString(parent: String, child: String): String? =
        firstNotNullOfOrNull { source ->
            objectValue(source[parent], strict = false, fieldName = parent)[child]
                ?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        }

    // Returns null for out-of-range values; callers then apply their defaults.
    private fun Long.toIntExact(): Int? =
        takeIf { it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() }?.toInt()

    // Only the prefix is checked, so "DXVK-1.0" gives "dxvk" and any other text passes through
    // unchanged.
    private fun String.toWrapperName(): String = when {
        startsWith("dxvk-", ignoreCase = true) -> "dxvk"
        startsWith("vkd3d-", ignoreCase = true) -> "vkd3d"
        else -> this
    }

    // Order matters: in collectStringMap later aliases override earlier ones within a source, and
    // firstProtectedEnvironmentVariable scans them in this order.
    private val ENVIRONMENT_KEYS = listOf(
        "environmentVariables", "environment_variables",
        "envVars", "env_vars",
        "environmentVariablesJson", "environment_variables_json",
        "envVarsJson", "env_vars_json",
    )
    // DLL override aliases, merged by collectStringMap with later aliases taking precedence.
    private val DLL_OVERRIDE_KEYS = listOf(
        "dllOverrides", "dll_overrides",
        "dllOverridesJson", "dll_overrides_json",
    )
    // Configuration aliases that firstProtectedEnvironmentVariable checks at the top level and
    // inside each payload.
    private val CONFIG_KEYS = listOf("configuration", "config")
    // Payload aliases checked by firstProtectedEnvironmentVariable; parse lists the same names
    // inline in the same order.
    private val RAW_PAYLOAD_KEYS = listOf("rawPayloadJson", "raw_payload_json", "rawPayload", "raw_payload")
}
