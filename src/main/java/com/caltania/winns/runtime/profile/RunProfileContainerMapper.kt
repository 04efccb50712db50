/*
 * Turns a catalog run profile into provisioning data for a Wine container, resolving each setting
 * from the profile, then the supplied defaults, then fixed fallbacks. map drives the flow: it
 * checks the container and emulator against the runtime family, resolves versions through
 * normalizeVersion, builds the graphics and DirectX config strings, and sanitizes environment
 * variables and DLL overrides before merging them into one environment. The resolved values are
 * gathered in UnsignedProvisioningData, hashed by bindingSignature, and copied into the returned
 * record with the fields left out of the hash. An unsupported container variant, emulator, Wine
 * version or fixed graphics version throws IllegalArgumentException; other bad values are replaced
 * by fallbacks or dropped.
 */
package com.caltania.winns.runtime.profile

import com.caltania.container.GraphicsDrivers
import com.caltania.core.DefaultVersion
import com.caltania.core.WineInfo
import dev.obnofen.core.domain.catalog.CatalogRunProfile
import dev.obnofen.core.domain.catalog.RunProfileEnvironmentPolicy
import dev.obnofen.core.domain.catalog.RuntimeFamily
import java.security.MessageDigest

/**
 * Holds no mutable state of its own; every result is built from the arguments, the collaborators
 * it calls and the constants at the bottom.
 */
internal object RunProfileContainerMapper {
    /**
     * Throws IllegalArgumentException from normalizeExecutionSemantics, normalizeWineVersion or
     * validateFixedGraphicsVersion; no partial result is returned in that case.
     */
    fun map(profile: CatalogRunProfile, defaults: CaltaniaRunProfileDefaults): CaltaniaContainerProvisioningData {
        val catalogConfiguration = profile.configuration
        val executionSemantics = normalizeExecutionSemantics(
            catalogConfiguration.containerVariant,
            catalogConfiguration.emulator,
            catalogConfiguration.runtimeFamily,
        )
        val screenSize = normalizeScreenSize(catalogConfiguration.resolution.width, catalogConfiguration.resolution.height)
        val wineVersion = normalizeWineVersion(catalogConfiguration.wineVersion)
        // FEX_ARM64EC is the only family that switches the FEX branches here and in
        // effectiveEnvironment.
        val isFex = catalogConfiguration.runtimeFamily == RuntimeFamily.FEX_ARM64EC
        // Under FEX the box64 version is pinned and the profile value is ignored; otherwise each
        // candidate passes through normalizeVersion, so "box64-v0.3.6" becomes "0.3.6" and "fex-1"
        // becomes null and falls through.
        val box64Version = if (isFex) {
            "0.4.0"
        } else {
            normalizeVersion(catalogConfiguration.box64Version, "box64")
                ?: normalizeVersion(defaults.box64Version, "box64")
                ?: "0.4.0"
        }
        // Both branches end in one of the four names accepted by normalizeBox64Preset; a missing
        // preset gives INTERMEDIATE either way.
        val box64Preset = if (isFex) {
            catalogConfiguration.box64Preset?.let(::normalizeBox64Preset) ?: "INTERMEDIATE"
        } else {
            normalizeBox64Preset(catalogConfiguration.box64Preset ?: "intermediate")
        }
        // Non-FEX families get null here, which bindingSignature writes as an empty value.
        val fexVersion = if (isFex) {
            normalizeVersion(catalogConfiguration.fexVersion, "fex")
                ?: normalizeVersion(defaults.fexVersion, "fex")
                ?: "2602"
        } else null
        // A blank preset becomes null; any other text is kept exactly as given.
        val fexPreset = catalogConfiguration.fexPreset?.takeIf(String::isNotBlank)
        // The same list is used for cpuListWoW64 below.
        val cpuList = toCpuList(catalogConfiguration.cpuAffinityMask)
        val graphics = mapGraphics(
            catalogConfiguration.graphicsDriver,
            catalogConfiguration.graphicsDriverVersion,
            catalogConfiguration.videoMemoryMb,
            defaults,
        )
        val directX = mapDirectX(
            catalogConfiguration.dxWrapper,
            catalogConfiguration.dxvkVersion,
            catalogConfiguration.vkd3dVersion,
            catalogConfiguration.videoMemoryMb,
            defaults,
        )
        val audioDriver = normalizeAudioDriver(catalogConfiguration.audioDriver, defaults.audioDriver)
        // If converting the catalog map throws, the profile is treated as having no variables
        // instead of failing the whole mapping.
        val environment = sanitizeEnvironment(
            runCatching { catalogConfiguration.environmentVariables.toMap() }.getOrDefault(emptyMap()),
        )
        // Same fallback for DLL overrides, which are then filtered and put into canonical form.
        val dllOverrides = normalizeDllOverrides(
            runCatching { catalogConfiguration.dllOverrides.toMap() }.getOrDefault(emptyMap()),
        )
        // Only accepted variables reach the merge; protected and invalid names are reported on the
        // result instead.
        val effectiveEnvironment = effectiveEnvironment(
            profileEnvironment = environment.accepted,
            syncMode = catalogConfiguration.syncMode,
            dllOverrides = dllOverrides,
            runtimeFamily = catalogConfiguration.runtimeFamily,
            tsoEnabled = catalogConfiguration.tsoEnabled,
            x87ReducedPrecision = catalogConfiguration.x87ReducedPrecision,
        )
        // Has to follow the merge, because the latency is read from PULSE_LATENCY_MSEC in the
        // final environment.
        val audioDriverConfig = audioConfig(audioDriver, effectiveEnvironment)
        // The return below copies these normalized values instead of recomputing them, so the
        // record and its signature describe the same data.
        val unsigned = UnsignedProvisioningData(
            profileId = profile.profileId,
            canonicalGameId = profile.canonicalGameId,
            revision = profile.revision,
            runtimeFamily = catalogConfiguration.runtimeFamily.name,
            hostAbi = catalogConfiguration.hostAbi.name,
            wineAbi = catalogConfiguration.wineAbi.name,
            guestMachine = catalogConfiguration.guestMachine.name,
            containerVariant = executionSemantics.containerVariant,
            emulator = executionSemantics.emulator,
            screenSize = screenSize,
            wineVersion = wineVersion,
            box64Version = box64Version,
            box64Preset = box64Preset,
            fexVersion = fexVersion,
            fexPreset = fexPreset,
            tsoEnabled = catalogConfiguration.tsoEnabled,
            x87ReducedPrecision = catalogConfiguration.x87ReducedPrecision,
            cpuAffinityMask = catalogConfiguration.cpuAffinityMask,
            cpuList = cpuList,
            cpuListWoW64 = cpuList,
            graphicsDriver = graphics.driver,
            graphicsDriverConfig = graphics.config,
            dxWrapper = directX.wrapper,
            dxWrapperConfig = directX.config,
            audioDriver = audioDriver,
            audioDriverConfig = audioDriverConfig,
            dllOverrides = dllOverrides,
            environmentVariables = effectiveEnvironment,
        )
        // profileName, caltaniaEnvVars and the dropped or rejected names are outside
        // UnsignedProvisioningData, so they do not affect bindingSignature.
        return CaltaniaContainerProvisioningData(
            profileId = profile.profileId,
            canonicalGameId = profile.canonicalGameId,
            revision = profile.revision,
            profileName = profile.profileName,
            runtimeFamily = unsigned.runtimeFamily,
            hostAbi = unsigned.hostAbi,
            wineAbi = unsigned.wineAbi,
            guestMachine = unsigned.guestMachine,
            containerVariant = unsigned.containerVariant,
            emulator = unsigned.emulator,
            screenSize = unsigned.screenSize,
            wineVersion = unsigned.wineVersion,
            box64Version = unsigned.box64Version,
            box64Preset = unsigned.box64Preset,
            fexVersion = unsigned.fexVersion,
            fexPreset = unsigned.fexPreset,
            tsoEnabled = unsigned.tsoEnabled,
            x87ReducedPrecision = unsigned.x87ReducedPrecision,
            cpuAffinityMask = unsigned.cpuAffinityMask,
            cpuList = unsigned.cpuList,
            cpuListWoW64 = unsigned.cpuListWoW64,
            graphicsDriver = unsigned.graphicsDriver,
            graphicsDriverConfig = unsigned.graphicsDriverConfig,
            dxWrapper = unsigned.dxWrapper,
            dxWrapperConfig = unsigned.dxWrapperConfig,
            audioDriver = unsigned.audioDriver,
            audioDriverConfig = unsigned.audioDriverConfig,
            dllOverrides = unsigned.dllOverrides,
            environmentVariables = unsigned.environmentVariables,
            envVars = toCaltaniaEnvVars(unsigned.environmentVariables),
            droppedProtectedEnvironmentVariables = environment.droppedProtected,
            droppedInvalidEnvironmentVariables = environment.droppedInvalid,
            bindingSignature = bindingSignature(unsigned),
        )
    }

    /**
     * Returns driver as "vulkan,openGl" and config as "vulkanConfig|openGlConfig", whose OpenGL
     * half is always empty. When the version driver is "turnip", version "mesa-25.0" and 2048 MB
     * give config "version=25.0,maxDeviceMemory=2048|".
     */
    private fun mapGraphics(
        driverPreference: String?,
        versionPreference: String?,
        videoMemoryMb: Int?,
        defaults: CaltaniaRunProfileDefaults,
    ): GraphicsMapping {
        // A defaults string that names no known driver falls back to the vortek/gladio pair.
        val defaultDriver = normalizeGraphicsPair(defaults.graphicsDriver)
        val tokens = parseGraphicsIdentifiers(driverPreference)
        val effectiveDriver = graphicsPair(tokens, defaultDriver)
        // The version applies to the first Vulkan-class token named, or failing that the first
        // OpenGL-class one.
        val explicitVersionDriver = tokens.firstOrNull(GraphicsDrivers::isVulkanDriver)
            ?: tokens.firstOrNull(GraphicsDrivers::isOpenGLDriver)
        // Only a blank preference falls back to the default Vulkan driver; a non-blank one naming
        // no known driver leaves no version driver, so no version is written.
        val defaultVersionDriver = if (driverPreference.isNullOrBlank()) effectiveDriver.vulkan else null
        // Turnip versions accept either a "turnip-" or a "mesa-" prefix.
        val versionDriver = when (val versionDriverId = explicitVersionDriver ?: defaultVersionDriver) {
            "turnip" -> normalizeVersion(versionPreference, "turnip", "mesa")
                ?: normalizeVersion(defaults.turnipVersion, "turnip", "mesa")
                ?: "26.3.0"
            null -> null
            else -> {
                // Any other driver has a fixed version: a requested one is only checked, throwing
                // if it differs, and is never written to the config.
                versionPreference.validateFixedGraphicsVersion(versionDriverId)
                null
            }
        }
        // buildConfig skips null or blank entries, so with no version and no memory the whole
        // config is just "|".
        val vulkanConfig = buildConfig(
            "version" to versionDriver,
            "maxDeviceMemory" to videoMemoryMb?.toString(),
        )
        val openGlConfig = ""
        return GraphicsMapping(
            driver = "${effectiveDriver.vulkan},${effectiveDriver.openGl}",
            config = "$vulkanConfig|$openGlConfig",
        )
    }

    /**
     * Picks dxvk or wined3d from the wrapper text and builds "primary|vkd3d", whose vkd3d half
     * always carries a version. Example: wrapper "dxvk-2.3", no dxvk version and 1024 MB give
     * "version=2.3,maxDeviceMemory=1024|version=2.14.1" when defaults.vkd3dVersion does not
     * normalize.
     */
    private fun mapDirectX(
        dxWrapperPreference: String?,
        dxvkVersionPreference: String?,
        vkd3dVersionPreference: String?,
        videoMemoryMb: Int?,
        defaults: CaltaniaRunProfileDefaults,
    ): DirectXMapping {
        // The wrapper text falls back to the dxvk version text, then defaults.dxWrapper, so
        // "dxvk-2.3" alone still selects dxvk while a bare "2.3" selects wined3d.
        val rawPreference = dxWrapperPreference?.trim().orEmpty().ifBlank {
            dxvkVersionPreference?.trim().orEmpty().ifBlank { defaults.dxWrapper }
        }
        val preference = rawPreference.lowercase()
        // Substring matches, so cnc-ddraw can be combined with either wrapper; it is written as
        // ddrawWrapper only when present.
        val ddrawWrapper = if (preference.contains("cnc-ddraw")) "cnc-ddraw" else "wined3d"
        // Asking for vkd3d also makes dxvk the primary wrapper.
        val wrapper = if (preference.contains("dxvk") || preference.contains("vkd3d")) "dxvk" else "wined3d"
        // A bare "dxvk" is a known component name and normalizes to null, so the default is used.
        // The wined3d branch reads the dxvk version field only if it mentions wined3d:
        // "wined3d-9.0" gives "9.0".
        val renderingVersion = when (wrapper) {
            "dxvk" -> normalizeVersion(dxvkVersionPreference, "dxvk")
                ?: normalizeVersion(dxWrapperPreference, "dxvk")
                ?: normalizeVersion(defaults.dxvkVersion, "dxvk")
                ?: "2.4.1"
            else -> normalizeVersion(dxvkVersionPreference?.takeIf { it.contains("wined3d", ignoreCase = true) }, "wined3d")
                ?: normalizeVersion(defaults.wineD3dVersion, "wined3d")
                ?: "10.10"
        }
        // The memory key depends on the wrapper: maxDeviceMemory for dxvk, VideoMemorySize for
        // wined3d.
        val primary = buildConfig(
            "version" to renderingVersion,
            (if (wrapper == "dxvk") "maxDeviceMemory" else "VideoMemorySize") to videoMemoryMb?.toString(),
            "ddrawWrapper" to ddrawWrapper.takeUnless { it == "wined3d" },
        )
        val vkd3d = buildConfig("version" to (
            normalizeVersion(vkd3dVersionPreference, "vkd3d")
                ?: normalizeVersion(defaults.vkd3dVersion, "vkd3d")
                ?: "2.14.1"
        ))
        return DirectXMapping(wrapper = wrapper, config = "$primary|$vkd3d")
    }

    /**
     * Anything unrecognized, including null, follows the default, which yields alsa only when it
     * is "alsa" ignoring case and spaces.
     */
    private fun normalizeAudioDriver(provided: String?, defaultValue: String): String = when (provided?.trim()?.lowercase()) {
        "pulse", "pulseaudio", "pulse_audio", "pulse-audio" -> "pulseaudio"
        "alsa" -> "alsa"
        else -> if (defaultValue.trim().lowercase() == "alsa") "alsa" else "pulseaudio"
    }

    // SHA-256 over a canonical, length-prefixed listing of every provisioning field.
    private fun bindingSignature(value: UnsignedProvisioningData): String {
        val buffer = StringBuilder()
        // Each field is written as name length, colon, name, value length, colon, value, newline,
        // e.g. "6:schema1:3\n", so boundaries stay unambiguous even when values contain colons or
        // newlines.
        fun f(name: String, fieldValue: String) =
            buffer.append(name.length).append(':').append(name).append(fieldValue.length)
                .append(':').append(fieldValue).append('\n')
        // The schema marker is hashed too, so changing it changes every signature.
        f("schema", "3")
        f("profileId", value.profileId)
        f("canonicalGameId", value.canonicalGameId)
        f("revision", value.revision.toString())
        f("runtimeFamily", value.runtimeFamily)
        f("hostAbi", value.hostAbi)
        f("wineAbi", value.wineAbi)
        f("guestMachine", value.guestMachine)
        f("containerVariant", value.containerVariant)
        f("emulator", value.emulator)
        f("screenSize", value.screenSize)
        f("wineVersion", value.wineVersion)
        f("box64Version", value.box64Version)
        f("box64Preset", value.box64Preset)
        // Null is written as an empty value.
        f("fexVersion", value.fexVersion.orEmpty())
        f("fexPreset", value.fexPreset.orEmpty())
        f("tsoEnabled", value.tsoEnabled?.toString().orEmpty())
        f("x87ReducedPrecision", value.x87ReducedPrecision?.toString().orEmpty())
        f("cpuAffinityMask", value.cpuAffinityMask.toString())
        f("cpuList", value.cpuList.orEmpty())
        f("cpuListWoW64", value.cpuListWoW64.orEmpty())
        f("graphicsDriver", value.graphicsDriver)
        f("graphicsDriverConfig", value.graphicsDriverConfig)
        f("dxWrapper", value.dxWrapper)
        f("dxWrapperConfig", value.dxWrapperConfig)
        f("audioDriver", value.audioDriver)
        f("audioDriverConfig", value.audioDriverConfig)
        // Sorting the maps makes the hash independent of insertion order; the dll: and env:
        // prefixes keep the two maps apart.
        value.dllOverrides.toSortedMap().forEach { (k, v) -> f("dll:$k", v) }
        value.environmentVariables.toSortedMap().forEach { (k, v) -> f("env:$k", v) }
        // Hashes the UTF-8 bytes; masking with 0xff turns signed bytes into 0 to 255, so -1 prints
        // as "ff" and the result is 64 lowercase hex characters.
        return MessageDigest.getInstance("SHA-256").digest(buffer.toString().toByteArray())
            .joinToString(separator = "") { "%02x".format(it.toInt().and(0xff)) }
    }

    /**
     * Builds the environment in layers, each overriding the one before: built-in defaults,
     * accepted profile variables, sync flags, FEX flags, then WINEDLLOVERRIDES. Returns the map
     * sorted by name.
     */
    private fun effectiveEnvironment(
        profileEnvironment: Map<String, String>,
        syncMode: String,
        dllOverrides: Map<String, String>,
        runtimeFamily: RuntimeFamily,
        tsoEnabled: Boolean?,
        x87ReducedPrecision: Boolean?,
    ): Map<String, String> {
        val values = parseDefaultEnvironment(DEFAULT_CALTANIA_ENV_VARS).toMutableMap()
        // The profile cannot set WINEESYNC or WINEFSYNC in any letter case; those come only from
        // syncMode.
        profileEnvironment.forEach { (name, value) ->
            if (!name.equals("WINEESYNC", ignoreCase = true) && !name.equals("WINEFSYNC", ignoreCase = true)) {
                values[name] = value
            }
        }
        // "fsync" enables only fsync; "off", "none" and "disabled" turn both off; anything else,
        // including blank or "esync", enables esync.
        when (syncMode.trim().lowercase()) {
            "off", "none", "disabled" -> {
                values["WINEESYNC"] = "0"
                values["WINEFSYNC"] = "0"
            }
            "fsync" -> {
                values["WINEESYNC"] = "0"
                values["WINEFSYNC"] = "1"
            }
            else -> {
                values["WINEESYNC"] = "1"
                values["WINEFSYNC"] = "0"
            }
        }
        // A null flag leaves any default or profile value in place.
        if (runtimeFamily == RuntimeFamily.FEX_ARM64EC) {
            tsoEnabled?.let { values["FEX_TSO_ENABLED"] = if (it) "1" else "0" }
            x87ReducedPrecision?.let { values["FEX_X87REDUCEDPRECISION"] = if (it) "1" else "0" }
        }
        // Replaces any accepted profile value only when overrides exist. {d3d9: "native,builtin",
        // dinput8: "disabled"} becomes "d3d9=n,b;dinput8=d".
        if (dllOverrides.isNotEmpty()) {
            values["WINEDLLOVERRIDES"] = dllOverrides.entries.joinToString(";") { (name, modes) ->
                "$name=${modes.split(',').joinToString(",") { mode ->
                    when (mode) {
                        "native" -> "n"
                        "builtin" -> "b"
                        else -> "d"
                    }
                }}"
            }
        }
        return values.toSortedMap()
    }

    /**
     * Splits on single spaces; tokens without '=' or starting with '=' are skipped, values may be
     * empty, and a repeated name keeps its last value.
     */
    private fun parseDefaultEnvironment(value: String): Map<String, String> = value.split(' ')
        .mapNotNull { token ->
            val separator = token.indexOf('=')
            if (separator <= 0) null else token.substring(0, separator) to token.substring(separator + 1)
        }
        .toMap(linkedMapOf())

    /**
     * "50" gives "latencyMillis=50"; a missing, non-integer or out-of-range value such as "0"
     * gives an empty config.
     */
    private fun audioConfig(audioDriver: String, environment: Map<String, String>): String {
        val latencyMs = environment["PULSE_LATENCY_MSEC"]?.toIntOrNull()?.takeIf { it in 1..1000 }
            ?: return ""
        return buildConfig("latencyMillis" to latencyMs.toString())
    }

    private data class ExecutionSemantics(
        val containerVariant: String,
        val emulator: String,
    )

    /**
     * Holds what bindingSignature hashes; a field added here is covered by the signature only if
     * bindingSignature also writes it.
     */
    private data class UnsignedProvisioningData(
        val profileId: String,
        val canonicalGameId: String,
        val revision: Int,
        val runtimeFamily: String,
        val hostAbi: String,
        val wineAbi: String,
        val guestMachine: String,
        val containerVariant: String,
        val emulator: String,
        val screenSize: String,
        val wineVersion: String,
        val box64Version: String,
        val box64Preset: String,
        val fexVersion: String?,
        val fexPreset: String?,
        val tsoEnabled: Boolean?,
        val x87ReducedPrecision: Boolean?,
        val cpuAffinityMask: Long,
        val cpuList: String?,
        val cpuListWoW64: String?,
        val graphicsDriver: String,
        val graphicsDriverConfig: String,
        val dxWrapper: String,
        val dxWrapperConfig: String,
        val audioDriver: String,
        val audioDriverConfig: String,
        val dllOverrides: Map<String, String>,
        val environmentVariables: Map<String, String>,
    )

    /**
     * Used for the defaults string, whose gaps fall back to the vortek/gladio pair.
     */
    private fun normalizeGraphicsPair(value: String?, default: GraphicsPair = GraphicsPair("vortek", "gladio")): GraphicsPair =
        graphicsPair(parseGraphicsIdentifiers(value), default)

    /**
     * Splits on commas, pipes, plus signs, slashes and whitespace, keeping known driver families
     * without suffixes: "Turnip-25 + zink" gives [turnip, zink]; null or unknown text gives an
     * empty list.
     */
    private fun parseGraphicsIdentifiers(value: String?): List<String> = (value.orEmpty())
        .lowercase()
        .split(Regex("[,|+/\\s]+"))
        .mapNotNull { token ->
            when {
                token == "turnip" || token.startsWith("turnip-") -> "turnip"
                token == "vortek" || token.startsWith("vortek-") -> "vortek"
                token == "zink" || token.startsWith("zink-") -> "zink"
                token == "virgl" || token.startsWith("virgl-") -> "virgl"
                token == "gladio" || token.startsWith("gladio-") -> "gladio"
                else -> null
            }
        }

    /**
     * Each slot takes the first token GraphicsDrivers classifies for it, else the default's slot.
     */
    private fun graphicsPair(
        tokens: List<String>,
        default: GraphicsPair,
    ): GraphicsPair = GraphicsPair(
        vulkan = tokens.firstOrNull(GraphicsDrivers::isVulkanDriver) ?: default.vulkan,
        openGl = tokens.firstOrNull(GraphicsDrivers::isOpenGLDriver) ?: default.openGl,
    )

    /**
     * Null or blank requests pass. Otherwise normalized forms are compared with the version
     * DefaultVersion reports, so a driver prefix or a leading 'v' does not matter, and a mismatch
     * throws IllegalArgumentException.
     */
    private fun String?.validateFixedGraphicsVersion(driver: String) {
        val requested = this ?: return
        if (requested.isBlank()) return
        val expected = normalizeVersion(DefaultVersion.valueOf(driver), driver)
        val normalized = normalizeVersion(requested, driver)
        if (normalized == null || normalized != expected) {
            throw IllegalArgumentException(
                "Unsupported $driver version '$requested'; this Caltania build provides ${DefaultVersion.valueOf(driver)}",
            )
        }
    }

    /**
     * Case-insensitive and trimmed: " performance" gives PERFORMANCE, "fast" gives INTERMEDIATE.
     */
    private fun normalizeBox64Preset(value: String): String = when (value.trim().uppercase()) {
        "INTERMEDIATE", "CONSERVATIVE", "STABILITY", "PERFORMANCE" -> value.trim().uppercase()
        else -> "INTERMEDIATE"
    }

    private fun normalizeWineVersion(value: String): String {
        val version = value.trim()
        // Throws IllegalArgumentException for blank values, over 64 characters, or characters
        // other than letters, digits, '.', '_', '+' and '-'.
        require(COMPONENT_IDENTIFIER.matches(version)) { "Invalid Wine version identifier" }
        val identifier = version.removePrefixIgnoreCase("wine-").lowercase()
        // Both 10.10 spellings map to the WineInfo.MAIN_WINE_INFO identifier; anything else is
        // re-prefixed, so "WINE-9.0" gives "wine-9.0".
        return when (identifier) {
            "10.10".lowercase(), "10.10-custom".lowercase() ->
                WineInfo.MAIN_WINE_INFO.identifier()
            else -> "wine-$identifier"
        }
    }

    private fun normalizeExecutionSemantics(
        requestedContainerVariant: String?,
        requestedEmulator: String?,
        runtimeFamily: RuntimeFamily,
    ): ExecutionSemantics {
        // FEX always yields CALTANIA_BIONIC/FEXCore, and any other runtime family always yields
        // CALTANIA_GLIBC/BOX64. An unsupported requested value throws IllegalArgumentException.
        if (runtimeFamily == RuntimeFamily.FEX_ARM64EC) {
            val container = requestedContainerVariant?.trim()?.uppercase().orEmpty()
            // A blank request means the default; aliases are compared after trimming and
            // uppercasing, so " bionic" passes.
            require(container.isEmpty() || container in setOf("CALTANIA_BIONIC", "BIONIC")) {
                "Unsupported container variant '$requestedContainerVariant' for FEX; only Caltania bionic is supported"
            }
            val emulator = requestedEmulator?.trim()?.uppercase().orEmpty()
            require(emulator.isEmpty() || emulator in setOf("FEX", "FEXCORE", "FEX_ARM64EC")) {
                "Unsupported emulator '$requestedEmulator' for FEX"
            }
            return ExecutionSemantics("CALTANIA_BIONIC", "FEXCore")
        }
        // Accepts CALTANIA, GLIBC or CALTANIA_GLIBC in any case, or nothing.
        val container = requestedContainerVariant?.trim()?.uppercase().orEmpty()
        require(container.isEmpty() || container in SUPPORTED_CONTAINER_VARIANTS) {
            "Unsupported container variant '$requestedContainerVariant'; only Caltania glibc is executable"
        }
        val emulator = requestedEmulator?.trim()?.uppercase().orEmpty()
        require(emulator.isEmpty() || emulator == "BOX64") {
            "Unsupported emulator '$requestedEmulator'; only BOX64 is executable"
        }
        return ExecutionSemantics("CALTANIA_GLIBC", "BOX64")
    }

    private fun String.removePrefixIgnoreCase(prefix: String): String =
        if (startsWith(prefix, ignoreCase = true)) substring(prefix.length) else this

    // Rejects values naming a different component; strips the first matching prefix and a leading 'v'.
    private fun normalizeVersion(value: String?, vararg prefixes: String): String? {
        // Null or blank input gives null, so the caller's next fallback applies.
        val trimmed = value?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val tokenLower = trimmed.lowercase()
        // With prefix "box64", both "box64" and "fex-1" give null, while "box64-1" is allowed.
        if (KNOWN_COMPONENT_NAMES.any { component -> tokenLower == component || (tokenLower.startsWith("$component-") && prefixes.none { it.equals(component, ignoreCase = true) }) }) {
            return null
        }
        // Strips only the first matching prefix, once: with turnip and mesa, "mesa-25.0" becomes
        // "25.0".
        val withoutPrefix = prefixes.firstOrNull { trimmed.startsWith("$it-", ignoreCase = true) }
            ?.let { trimmed.substring(it.length + 1) }
            ?: trimmed
        // A 'v' is stripped only before a digit: "v2.3" becomes "2.3", "vulkan1" stays.
        val candidate = if (withoutPrefix.startsWith('v', ignoreCase = true) && withoutPrefix.getOrNull(1)?.isDigit() == true) {
            withoutPrefix.substring(1)
        } else withoutPrefix
        // Needs at least one digit and no "..", so "latest" and "1..2" give null.
        return candidate.takeIf(COMPONENT_VERSION::matches)?.takeIf { !it.contains("..") }
    }

    /**
     * 1920 by 1080 gives "1920x1080"; 300 by 200 is out of range and gives "1280x720".
     */
    private fun normalizeScreenSize(width: Int, height: Int): String =
        if (width in 320..8192 && height in 240..8192) "${width}x$height" else "1280x720"

    /**
     * Lists set bit positions 0 to 62: mask 11 (binary 1011) gives "0,1,3". Zero, or a mask with
     * none of those bits set, gives null.
     */
    private fun toCpuList(mask: Long): String? {
        if (mask == 0L) return null
        return (0 until 63)
            .filter { mask and (1L shl it) != 0L }
            .joinToString(",") { it.toString() }
            .takeIf(String::isNotEmpty)
    }

    /**
     * Entries are handled in raw-key order; when two names are equal after trimming, the later one
     * wins.
     */
    private fun sanitizeEnvironment(values: Map<String, String>): EnvironmentSanitization {
        val accepted = linkedMapOf<String, String>()
        val dropped = linkedSetOf<String>()
        val rejected = linkedSetOf<String>()
        values.entries.sortedBy { it.key }.forEach { (rawName, rawValue) ->
            val name = rawName.trim()
            when {
                // The protection check comes first, so a protected name is reported as dropped
                // even if it is also malformed.
                RunProfileEnvironmentPolicy.isProtected(name) -> dropped += name
                // Whitespace in a value is rejected because toCaltaniaEnvVars joins entries with
                // spaces. The name is trimmed but the value is not.
                !ENVIRONMENT_NAME.matches(name) || rawValue.length > 4096 ||
                    rawValue.any { it == '\u0000' || it == '\n' || it == '\r' || it.isWhitespace() } ->
                    rejected += name
                else -> accepted[name] = rawValue
            }
        }
        return EnvironmentSanitization(accepted, dropped, rejected)
    }

    /**
     * Returns a map ordered by raw DLL name, with each value listing canonical modes joined by
     * commas.
     */
    private fun normalizeDllOverrides(values: Map<String, String>): Map<String, String> =
        values.entries.sortedBy { it.key }.mapNotNull { (rawDll, rawModes) ->
            val dll = rawDll.trim().lowercase()
            // Names are lowercased before matching, so "D3D9 " becomes "d3d9"; a name that repeats
            // after this keeps the later entry.
            if (!DLL_NAME.matches(dll)) return@mapNotNull null
            val modes = rawModes.split(',').mapNotNull { mode ->
                when (mode.trim().lowercase()) {
                    "native", "n" -> "native"
                    "builtin", "b" -> "builtin"
                    "disabled", "disable", "d" -> "disabled"
                    else -> null
                }
            }.distinct()
            // An entry is dropped unless every distinct raw mode maps to its own known mode:
            // "native,builtin" is kept, while "native,foo" and "n,native" are dropped.
            if (modes.isEmpty() || modes.size != rawModes.split(',').map(String::trim).distinct().size) null
            else dll to modes.joinToString(",")
        }.toMap(linkedMapOf())

    /**
     * Keeps argument order: ("version" to "2.3", "maxDeviceMemory" to null) gives "version=2.3".
     */
    private fun buildConfig(vararg values: Pair<String, String?>): String = values
        .filter { !it.second.isNullOrBlank() }
        .joinToString(",") { "${it.first}=${it.second}" }

    /**
     * Gives "A=1 B=2"; values from the defaults and from the sync, FEX and DLL steps contain no
     * spaces.
     */
    private fun toCaltaniaEnvVars(values: Map<String, String>): String = values.entries
        .sortedBy { it.key }
        .joinToString(" ") { "${it.key}=${it.value}" }

    /**
     * The base layer for effectiveEnvironment; its WINEESYNC entry is always overwritten by the
     * sync step.
     */
    private const val DEFAULT_CALTANIA_ENV_VARS =
        "ZINK_DESCRIPTORS=lazy ZINK_DEBUG=compact MESA_SHADER_CACHE_DISABLE=false " +
            "MESA_SHADER_CACHE_MAX_SIZE=8192MB mesa_glthread=true WINEESYNC=1 TU_DEBUG=noconform"
    /**
     * One to 64 characters, starting with a letter or digit.
     */
    private val COMPONENT_IDENTIFIER = Regex("[A-Za-z0-9][A-Za-z0-9._+-]{0,63}")
    /**
     * Same shape, but the lookahead also requires a digit somewhere, so "r2" matches and "latest"
     * does not.
     */
    private val COMPONENT_VERSION = Regex("(?=.*[0-9])[A-Za-z0-9][A-Za-z0-9._+-]{0,63}")
    /**
     * Names start with a letter or underscore and are at most 128 characters.
     */
    private val ENVIRONMENT_NAME = Regex("[A-Za-z_][A-Za-z0-9_]{0,127}")
    /**
     * Lowercase only; it is matched after lowercasing.
     */
    private val DLL_NAME = Regex("[a-z0-9][a-z0-9_.-]{0,127}")
    /**
     * Compared with uppercased input.
     */
    private val SUPPORTED_CONTAINER_VARIANTS = setOf("CALTANIA", "GLIBC", "CALTANIA_GLIBC")
    /**
     * Used by normalizeVersion to reject a value that names a different component.
     */
    private val KNOWN_COMPONENT_NAMES = setOf(
        "box64", "fex", "turnip", "mesa", "dxvk", "vkd3d", "wined3d",
        "cnc-ddraw", "vortek", "virgl", "zink", "gladio",
    )

    private data class GraphicsMapping(val driver: String, val config: String)
    /**
     * Names in both sets are trimmed; neither set's entries reach the environment.
     */
    private data class EnvironmentSanitization(
        val accepted: Map<String, String>,
        val droppedProtected: Set<String>,
        val droppedInvalid: Set<String>,
    )
    /**
     * Holds one Vulkan-class and one OpenGL-class driver, in the order written to the driver
     * string.
     */
    private data class GraphicsPair(val vulkan: String, val openGl: String)
    private data class DirectXMapping(val wrapper: String, val config: String)
}
