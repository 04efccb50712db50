/*
 * Maps container and shortcut settings into runtime config snapshots, checks requested edits
 * against those snapshots, and helps write and re-check the stored result. Both toSnapshot
 * functions resolve one string value and one source tag per field. buildSnapshot then turns each
 * pair into an entry with an editor kind, options, a display label and parameters. An edit is
 * checked by resolveMutation on the current entry, turned into document keys by toStoredValue and
 * documentUpdates, and confirmed by verifyWrite against a freshly rebuilt snapshot. labelOf,
 * documentKey, editor and options each cover every field, so a new field needs a branch in all of
 * them.
 */
package com.caltania.winns.config

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import com.caltania.container.Container
import com.caltania.container.DXWrappers
import com.caltania.container.GraphicsDrivers
import com.caltania.container.Shortcut
import com.caltania.container.ShortcutRuntimePolicy
import com.caltania.core.FileUtils
import com.caltania.widget.FrameRating
import com.caltania.winhandler.GamepadHandler
import dev.obnofen.core.domain.RuntimeConfigEditor
import dev.obnofen.core.domain.RuntimeConfigEntry
import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.domain.RuntimeConfigMutation
import dev.obnofen.core.domain.RuntimeConfigOption
import dev.obnofen.core.domain.RuntimeConfigSnapshot
import dev.obnofen.core.domain.RuntimeConfigSource
import dev.obnofen.core.domain.RuntimeConfigTargetKind
import dev.obnofen.core.domain.RuntimeConfigWriteResult
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.math.roundToInt

/**
 * Container-level fields, in the order their snapshot entries appear. Container.valueOf must have
 * a branch for each of them, because it throws for any other field.
 */
private val CONTAINER_FIELDS = listOf(
    RuntimeConfigField.RUNTIME_FAMILY,
    RuntimeConfigField.WINE_VERSION,
    RuntimeConfigField.SCREEN_SIZE,
    RuntimeConfigField.GRAPHICS_DRIVER,
    RuntimeConfigField.GRAPHICS_DRIVER_CONFIG,
    RuntimeConfigField.DX_WRAPPER,
    RuntimeConfigField.DX_WRAPPER_CONFIG,
    RuntimeConfigField.AUDIO_DRIVER,
    RuntimeConfigField.AUDIO_DRIVER_CONFIG,
    RuntimeConfigField.WINDOWS_COMPONENTS,
    RuntimeConfigField.ENV_VARS,
    RuntimeConfigField.BOX64_PRESET,
    RuntimeConfigField.FEX_PRESET,
    RuntimeConfigField.HUD_MODE,
)

/**
 * Shortcut snapshots list every container field first, then six fields that exist only on
 * shortcuts, so a shortcut snapshot has 20 entries.
 */
private val SHORTCUT_FIELDS = CONTAINER_FIELDS + listOf(
    RuntimeConfigField.FRAME_RATE_LIMIT,
    RuntimeConfigField.EXEC_ARGS,
    RuntimeConfigField.FORCE_FULLSCREEN,
    RuntimeConfigField.CONTROLS_PROFILE,
    RuntimeConfigField.DINPUT_MAPPER_TYPE,
    RuntimeConfigField.PREFERRED_INPUT_API,
)

/**
 * Fixed catalog of component keys and display names. It is both the option list of the
 * multi-choice component entry and the denominator of its enabled-count label.
 */
private val WINDOWS_COMPONENT_OPTIONS = listOf(
    "direct3d" to "Direct3D",
    "directsound" to "DirectSound",
    "directmusic" to "DirectMusic",
    "directshow" to "DirectShow",
    "directplay" to "DirectPlay",
    "xaudio" to "XAudio",
    "vcrun2005" to "Visual C++ 2005",
    "vcrun2010" to "Visual C++ 2010",
    "wmdecoder" to "Windows Media Decoder",
)

/**
 * Only these keys count toward the enabled total in the component label, so an unknown key such as
 * foo=1 in the stored string is ignored there.
 */
private val KNOWN_WINDOWS_COMPONENT_KEYS = WINDOWS_COMPONENT_OPTIONS.map { it.first }.toSet()

/**
 * Every container field is read straight from the container and tagged as container-sourced; there
 * is no override layer at this level.
 */
internal fun Container.toSnapshot(
    targetKind: RuntimeConfigTargetKind,
    box64Options: List<RuntimeConfigOption>,
    inputProfileOptions: List<RuntimeConfigOption>,
    componentCatalog: RuntimeComponentCatalog,
    context: Context?,
): RuntimeConfigSnapshot = buildSnapshot(
    targetKind = targetKind,
    targetLabel = name,
    fields = CONTAINER_FIELDS,
    values = CONTAINER_FIELDS.associateWith { valueOf(it) },
    sources = CONTAINER_FIELDS.associateWith { RuntimeConfigSource.CONTAINER },
    box64Options = box64Options,
    inputProfileOptions = inputProfileOptions,
    componentCatalog = componentCatalog,
    context = context,
)

/**
 * Each shortcut field resolves its value from the shortcut's override map, falling back to the
 * container or to a shortcut default. It separately records which layer supplied that value.
 */
internal fun Shortcut.toSnapshot(
    overrides: Map<String, String>,
    box64Options: List<RuntimeConfigOption>,
    inputProfileOptions: List<RuntimeConfigOption>,
    componentCatalog: RuntimeComponentCatalog,
    context: Context?,
): RuntimeConfigSnapshot {
    // Override lookups try the full document key, then the key with the extraData. prefix removed.
    // RUNTIME_FAMILY therefore matches either extraData.winnsRuntimeFamily or winnsRuntimeFamily;
    // for unprefixed keys both lookups are the same.
    fun resolvedValue(field: RuntimeConfigField): String {
        val shortcutValue = overrides[field.documentKey]
            ?: overrides[field.documentKey.removePrefix("extraData.")]
        val inheritedValue = container.inheritedValueOf(field)
        return when (field) {
            // Frame rate and DX wrapper values come from ShortcutRuntimePolicy rather than from
            // the override map, so shortcutValue and inheritedValue go unused for these three
            // fields.
            RuntimeConfigField.FRAME_RATE_LIMIT ->
                ShortcutRuntimePolicy.getFrameRateLimit(this)
            RuntimeConfigField.DX_WRAPPER ->
                ShortcutRuntimePolicy.getDXWrapper(this)
            RuntimeConfigField.DX_WRAPPER_CONFIG ->
                ShortcutRuntimePolicy.getDXWrapperConfig(this)
            else -> if (shortcutValue == null || (!field.allowsBlankValue && shortcutValue.isBlank())) {
                // A missing override, or a blank one on a non-text field, falls back to the
                // container value, then the shortcut default, then an empty string. Text fields
                // such as EXEC_ARGS keep a blank override as it is.
                inheritedValue ?: field.shortcutDefaultValue.orEmpty()
            } else {
                shortcutValue
            }
        }
    }

    // Both maps are keyed by every shortcut field, which the checkNotNull lookups in buildSnapshot
    // require.
    val values = SHORTCUT_FIELDS.associateWith(::resolvedValue)
    // Rules are checked in order and the first match wins. A non-blank envVars override is tagged
    // as an addition. The frame rate limit is an override if its own value is canonical or the
    // shortcut's dxwrapperConfig holds a legacy frame rate. It is container-sourced only when the
    // shortcut has no dxwrapperConfig and the container's does. Any other field present in the
    // overrides, even blank, is an override.
    val sources = SHORTCUT_FIELDS.associateWith { field ->
        when {
            field == RuntimeConfigField.ENV_VARS &&
                overrides[field.documentKey].orEmpty().isNotBlank() -> RuntimeConfigSource.SHORTCUT_ADDITION
            field == RuntimeConfigField.FRAME_RATE_LIMIT && overrides.hasCanonicalFrameRateLimit() -> RuntimeConfigSource.SHORTCUT_OVERRIDE
            field == RuntimeConfigField.FRAME_RATE_LIMIT &&
                ShortcutRuntimePolicy.hasLegacyFrameRateValue(overrides["dxwrapperConfig"]) -> RuntimeConfigSource.SHORTCUT_OVERRIDE
            field == RuntimeConfigField.FRAME_RATE_LIMIT && overrides["dxwrapperConfig"].orEmpty().isEmpty() &&
                ShortcutRuntimePolicy.hasLegacyFrameRateValue(container.dxWrapperConfig) -> RuntimeConfigSource.CONTAINER
            field != RuntimeConfigField.FRAME_RATE_LIMIT && (overrides.containsKey(field.documentKey) ||
                overrides.containsKey(field.documentKey.removePrefix("extraData."))) -> RuntimeConfigSource.SHORTCUT_OVERRIDE
            // DX wrapper fields never report the container as their source. Fields with no
            // inherited value, such as ENV_VARS or the shortcut-only fields, fall through to
            // DEFAULT.
            field != RuntimeConfigField.DX_WRAPPER && field != RuntimeConfigField.DX_WRAPPER_CONFIG &&
                container.inheritedValueOf(field) != null -> RuntimeConfigSource.CONTAINER
            else -> RuntimeConfigSource.DEFAULT
        }
    }
    return buildSnapshot(
        targetKind = RuntimeConfigTargetKind.SHORTCUT,
        targetLabel = name,
        fields = SHORTCUT_FIELDS,
        values = values,
        sources = sources,
        box64Options = box64Options,
        inputProfileOptions = inputProfileOptions,
        componentCatalog = componentCatalog,
        context = context,
    )
}

private fun buildSnapshot(
    targetKind: RuntimeConfigTargetKind,
    targetLabel: String,
    fields: List<RuntimeConfigField>,
    values: Map<RuntimeConfigField, String>,
    sources: Map<RuntimeConfigField, RuntimeConfigSource>,
    box64Options: List<RuntimeConfigOption>,
    inputProfileOptions: List<RuntimeConfigOption>,
    componentCatalog: RuntimeComponentCatalog,
    context: Context?,
): RuntimeConfigSnapshot {
    // For each field, the stored value is converted to its option form. Choice and toggle fields
    // get their option list widened to include that value. The label comes from the matching
    // option or, failing that, from labelOf.
    val entries = fields.map { field ->
        val value = checkNotNull(values[field])
        val optionValue = toOptionValue(field, value)
        val editor = field.editor
        val baseOptions = field.options(box64Options, inputProfileOptions, context)
        // Prepending the current value means a stored value outside the catalog, for example an
        // unlisted WINE_VERSION, still appears as an option. It therefore passes the option check
        // in resolveMutation if it is set again.
        val options = if (editor == RuntimeConfigEditor.CHOICE || editor == RuntimeConfigEditor.TOGGLE) {
            baseOptions.withCurrent(optionValue, field.labelOf(optionValue))
        } else {
            baseOptions
        }
        // Option labels win over labelOf, so a screen size derived from the device keeps its
        // descriptive label even though labelOf only knows the static presets.
        val optionLabel = options.firstOrNull { it.value == optionValue }?.label
            ?: field.labelOf(optionValue)
        val source = checkNotNull(sources[field])
        // Only the component field has a selection set: the enabled keys from the stored string,
        // kept only if they are catalog options. Example: direct3d=1,xaudio=0,foo=1 gives
        // {direct3d}.
        val selectedValues = if (field == RuntimeConfigField.WINDOWS_COMPONENTS) {
            optionValue.enabledAssignmentKeys().intersect(options.map { it.value }.toSet())
        } else {
            emptySet()
        }
        RuntimeConfigEntry(
            field = field,
            value = optionValue,
            label = optionLabel,
            source = source,
            editor = editor,
            options = options,
            selectedValues = selectedValues,
            parameters = field.parameters(value, values, componentCatalog),
        )
    }
    return RuntimeConfigSnapshot(targetKind = targetKind, targetLabel = targetLabel, entries = entries)
}

/**
 * Produces the display label for a stored value; most branches fall back to the raw string for
 * unknown values.
 */
private fun RuntimeConfigField.labelOf(value: String): String = when (this) {
    RuntimeConfigField.RUNTIME_FAMILY -> when (value) {
        "BOX64_WINE" -> "Box64 + glibc (x86_64)"
        "FEX_ARM64EC" -> "FEXCore + ARM64EC (Proton Wine)"
        else -> value
    }
    RuntimeConfigField.WINE_VERSION -> when (value) {
        "wine-10.10-custom" -> "Wine 10.10 (内置)"
        "wine-11.0-2-arm64ec" -> "Wine 11.0-2 arm64ec"
        else -> value
    }
    // No Context is passed here, so only the static screen presets are known. Device-derived sizes
    // get their descriptive label only through the options built in buildSnapshot.
    RuntimeConfigField.SCREEN_SIZE -> buildScreenSizeOptions(null).firstOrNull { it.value == value }?.label ?: value
    RuntimeConfigField.GRAPHICS_DRIVER -> GraphicsDrivers.parseIdentifiers(value)
        .joinToString(" + ", transform = GraphicsDrivers::getName)
    // Free-form config strings show a fixed placeholder when blank, and are cut to 40 characters
    // when longer than 42.
    RuntimeConfigField.GRAPHICS_DRIVER_CONFIG,
    RuntimeConfigField.DX_WRAPPER_CONFIG,
    RuntimeConfigField.AUDIO_DRIVER_CONFIG,
    -> value.summary("使用后端默认参数")
    // A DXWrappers.getName result of None is treated as no match, so the raw value is shown
    // instead.
    RuntimeConfigField.DX_WRAPPER -> DXWrappers.getName(value).takeIf { it != "None" } ?: value
    RuntimeConfigField.AUDIO_DRIVER -> when (value) {
        "alsa" -> "ALSA"
        "pulseaudio" -> "PulseAudio"
        else -> value
    }
    RuntimeConfigField.WINDOWS_COMPONENTS -> {
        // Counts only enabled keys that are in the known catalog. Example:
        // direct3d=1,directsound=1,vcrun2005=0 gives 2 of 9.
        val activeCount = value.enabledAssignmentKeys().count(KNOWN_WINDOWS_COMPONENT_KEYS::contains)
        "$activeCount/${WINDOWS_COMPONENT_OPTIONS.size} 已启用"
    }
    // Counts whitespace-separated tokens that contain an equals sign, so A=1 B=2 C counts 2.
    RuntimeConfigField.ENV_VARS -> if (value.isBlank()) "无" else "${value.assignmentCount()} 项"
    RuntimeConfigField.BOX64_PRESET -> value
    // Blank and the default sentinel share one label, matching the conversion done by
    // toOptionValue.
    RuntimeConfigField.FEX_PRESET -> when (value) {
        "", "__winns_default__" -> "默认"
        "compatibility" -> "兼容性优先"
        "performance" -> "性能优先"
        "cyberpunk_tso" -> "TSO 强一致性"
        else -> value
    }
    // The value is read as an enum ordinal. A non-numeric value becomes -1, and that or any
    // out-of-range index produces the numbered fallback label.
    RuntimeConfigField.HUD_MODE -> FrameRating.Mode.entries.getOrNull(value.toIntOrNull() ?: -1)
        ?.hudLabel ?: "性能监控 #$value"
    // 0 is the follow-screen setting and also the shortcut default; any other number is shown as a
    // capped FPS.
    RuntimeConfigField.FRAME_RATE_LIMIT -> if (value == "0") "跟随屏幕（推荐）" else "$value FPS（不超过屏幕）"
    RuntimeConfigField.EXEC_ARGS -> value.summary("无")
    RuntimeConfigField.FORCE_FULLSCREEN -> if (value == "1") "开启" else "关闭"
    RuntimeConfigField.CONTROLS_PROFILE -> if (value == "0") "无" else "输入方案 #$value"
    RuntimeConfigField.DINPUT_MAPPER_TYPE -> if (value == "0") "标准 DirectInput" else "映射为 XInput"
    // Uses the same ordinal scheme as HUD_MODE; shortcutDefaultValue supplies the ordinal of AUTO.
    RuntimeConfigField.PREFERRED_INPUT_API -> GamepadHandler.PreferredInputApi.entries.getOrNull(value.toIntOrNull() ?: -1)
        ?.inputLabel ?: "输入 API #$value"
}

/**
 * The when has no else branch, so adding an input API constant requires a label here before the
 * code compiles.
 */
private val GamepadHandler.PreferredInputApi.inputLabel: String
    get() = when (this) {
        GamepadHandler.PreferredInputApi.AUTO -> "自动"
        GamepadHandler.PreferredInputApi.DINPUT -> "DirectInput"
        GamepadHandler.PreferredInputApi.XINPUT -> "XInput"
        GamepadHandler.PreferredInputApi.BOTH -> "DirectInput + XInput"
    }

/**
 * Exhaustive over the HUD modes; their ordinals double as the stored HUD option values.
 */
private val FrameRating.Mode.hudLabel: String
    get() = when (this) {
        FrameRating.Mode.DISABLED -> "关闭"
        FrameRating.Mode.SIMPLE -> "游戏 FPS"
        FrameRating.Mode.FULL -> "完整（CPU / GPU / 内存 / FPS）"
    }

/**
 * Checks a requested edit against this entry. It returns either the new stored value with a null
 * message, or a null value with a rejection message; nothing is written here.
 */
internal fun RuntimeConfigEntry.resolveMutation(
    mutation: RuntimeConfigMutation,
): MutationResolution {
    val entry = this
    // A mutation aimed at another field is rejected before any type-specific check.
    if (mutation.field != entry.field) return MutationResolution(null, "设置字段不匹配")
    return when (mutation) {
        is RuntimeConfigMutation.SetValue -> {
            val value = mutation.value
            // Line breaks are refused first. Choice and toggle values must then match an option,
            // while multi-choice values are refused outright so components change one at a time.
            // Text and structured values are accepted as given.
            if (value.any { it == '\n' || it == '\r' }) MutationResolution(null, "配置值必须保持为单行")
            else if (entry.editor != RuntimeConfigEditor.TEXT &&
                entry.editor != RuntimeConfigEditor.STRUCTURED &&
                entry.editor != RuntimeConfigEditor.MULTI_CHOICE &&
                entry.options.none { it.value == value }
            ) {
                MutationResolution(null, "选择值不在当前 Caltania 能力列表中")
            } else if (entry.editor == RuntimeConfigEditor.MULTI_CHOICE) {
                MutationResolution(null, "该设置需要逐项切换")
            } else {
                MutationResolution(value, null)
            }
        }
        is RuntimeConfigMutation.SetOption -> if (
            entry.editor == RuntimeConfigEditor.MULTI_CHOICE &&
            entry.options.any { it.value == mutation.optionValue }
        ) {
            // Only a multi-choice entry with a catalog key can be toggled. The new string is
            // derived from this entry's current value, so a toggle applies to the state last read
            // into the snapshot.
            MutationResolution(
                CaltaniaConfigDocumentEditor.updateCommaSeparatedFlag(
                    entry.value,
                    mutation.optionValue,
                    mutation.enabled,
                ),
                null,
            )
        } else {
            MutationResolution(null, "组件不在当前 Caltania 能力列表中")
        }
        is RuntimeConfigMutation.SetParameter -> {
            // A parameter must match on both group and key. Structured entries with no such
            // parameter, and any non-structured entry, are rejected.
            val parameter = entry.parameters.firstOrNull {
                it.group == mutation.group && it.key == mutation.key
            }
            if (entry.editor != RuntimeConfigEditor.STRUCTURED || parameter == null) {
                MutationResolution(null, "参数不属于当前后端")
            } else if (mutation.value.any { it == '\n' || it == '\r' }) {
                MutationResolution(null, "配置值必须保持为单行")
            } else if (parameter.editor != RuntimeConfigEditor.TEXT &&
                parameter.options.none { it.value == mutation.value }
            ) {
                MutationResolution(null, "参数值不在当前组件能力列表中")
            } else {
                // Non-text parameters must pick one of their own options. updateGroupedValue then
                // splices the accepted value into the entry's current grouped string.
                MutationResolution(
                    CaltaniaConfigDocumentEditor.updateGroupedValue(
                        original = entry.value,
                        group = mutation.group,
                        key = mutation.key,
                        value = mutation.value,
                    ),
                    null,
                )
            }
        }
    }
}

/**
 * Reads the raw container property for a container field; HUD mode is stored as an integer and
 * becomes its decimal string. Shortcut-only fields throw, which toSnapshot avoids by passing only
 * CONTAINER_FIELDS.
 */
private fun Container.valueOf(field: RuntimeConfigField): String = when (field) {
    RuntimeConfigField.RUNTIME_FAMILY -> runtimeFamily
    RuntimeConfigField.WINE_VERSION -> wineVersion
    RuntimeConfigField.SCREEN_SIZE -> screenSize
    RuntimeConfigField.GRAPHICS_DRIVER -> graphicsDriver
    RuntimeConfigField.GRAPHICS_DRIVER_CONFIG -> graphicsDriverConfig
    RuntimeConfigField.DX_WRAPPER -> dxWrapper
    RuntimeConfigField.DX_WRAPPER_CONFIG -> dxWrapperConfig
    RuntimeConfigField.AUDIO_DRIVER -> audioDriver
    RuntimeConfigField.AUDIO_DRIVER_CONFIG -> audioDriverConfig
    RuntimeConfigField.WINDOWS_COMPONENTS -> winComponents
    RuntimeConfigField.ENV_VARS -> envVars
    RuntimeConfigField.BOX64_PRESET -> box64Preset
    RuntimeConfigField.FEX_PRESET -> fexPreset
    RuntimeConfigField.HUD_MODE -> hudMode.toString()
    else -> error("$field is not a container field")
}

/**
 * Lists the fields a shortcut inherits from its container when it has no usable override.
 * DX_WRAPPER, DX_WRAPPER_CONFIG and ENV_VARS return null even though the container stores them, so
 * shortcuts use policy values or defaults for these.
 */
internal fun Container.inheritedValueOf(field: RuntimeConfigField): String? = when (field) {
    RuntimeConfigField.RUNTIME_FAMILY,
    RuntimeConfigField.WINE_VERSION,
    RuntimeConfigField.SCREEN_SIZE,
    RuntimeConfigField.GRAPHICS_DRIVER,
    RuntimeConfigField.GRAPHICS_DRIVER_CONFIG,
    RuntimeConfigField.AUDIO_DRIVER,
    RuntimeConfigField.AUDIO_DRIVER_CONFIG,
    RuntimeConfigField.WINDOWS_COMPONENTS,
    RuntimeConfigField.BOX64_PRESET,
    RuntimeConfigField.FEX_PRESET,
    RuntimeConfigField.HUD_MODE -> valueOf(field)
    else -> null
}

/**
 * Key for each field in the stored document and in shortcut override maps. Two keys carry an
 * extraData. prefix, and shortcut lookups also try those keys without it.
 */
internal val RuntimeConfigField.documentKey: String
    get() = when (this) {
        RuntimeConfigField.RUNTIME_FAMILY -> "extraData.winnsRuntimeFamily"
        RuntimeConfigField.WINE_VERSION -> "wineVersion"
        RuntimeConfigField.SCREEN_SIZE -> "screenSize"
        RuntimeConfigField.GRAPHICS_DRIVER -> "graphicsDriver"
        RuntimeConfigField.GRAPHICS_DRIVER_CONFIG -> "graphicsDriverConfig"
        RuntimeConfigField.DX_WRAPPER -> "dxwrapper"
        RuntimeConfigField.DX_WRAPPER_CONFIG -> "dxwrapperConfig"
        RuntimeConfigField.AUDIO_DRIVER -> "audioDriver"
        RuntimeConfigField.AUDIO_DRIVER_CONFIG -> "audioDriverConfig"
        RuntimeConfigField.WINDOWS_COMPONENTS -> "wincomponents"
        RuntimeConfigField.ENV_VARS -> "envVars"
        RuntimeConfigField.BOX64_PRESET -> "box64Preset"
        RuntimeConfigField.FEX_PRESET -> "extraData.winnsFexPreset"
        RuntimeConfigField.HUD_MODE -> "hudMode"
        RuntimeConfigField.FRAME_RATE_LIMIT -> "frameRateLimit"
        RuntimeConfigField.EXEC_ARGS -> "execArgs"
        RuntimeConfigField.FORCE_FULLSCREEN -> "forceFullscreen"
        RuntimeConfigField.CONTROLS_PROFILE -> "controlsProfile"
        RuntimeConfigField.DINPUT_MAPPER_TYPE -> "dinputMapperType"
        RuntimeConfigField.PREFERRED_INPUT_API -> "preferredInputApi"
    }

/**
 * Values a shortcut falls back to when the container supplies nothing; null here becomes an empty
 * string in resolvedValue.
 */
internal val RuntimeConfigField.shortcutDefaultValue: String?
    get() = when (this) {
        RuntimeConfigField.DX_WRAPPER -> "wined3d"
        RuntimeConfigField.DX_WRAPPER_CONFIG,
        RuntimeConfigField.ENV_VARS,
        RuntimeConfigField.EXEC_ARGS,
        -> ""
        RuntimeConfigField.FRAME_RATE_LIMIT -> "0"
        RuntimeConfigField.FORCE_FULLSCREEN -> "1"
        RuntimeConfigField.CONTROLS_PROFILE -> "0"
        RuntimeConfigField.DINPUT_MAPPER_TYPE -> "1"
        RuntimeConfigField.PREFERRED_INPUT_API -> GamepadHandler.PreferredInputApi.AUTO.ordinal.toString()
        else -> null
    }

/**
 * Only the text fields, ENV_VARS and EXEC_ARGS, may keep a blank value; every other field treats
 * blank as unset.
 */
private val RuntimeConfigField.allowsBlankValue: Boolean
    get() = editor == RuntimeConfigEditor.TEXT

/**
 * The editor kind decides the checks in resolveMutation, and whether buildSnapshot widens the
 * options or fills selectedValues.
 */
private val RuntimeConfigField.editor: RuntimeConfigEditor
    get() = when (this) {
        RuntimeConfigField.GRAPHICS_DRIVER_CONFIG,
        RuntimeConfigField.DX_WRAPPER_CONFIG,
        RuntimeConfigField.AUDIO_DRIVER_CONFIG,
        -> RuntimeConfigEditor.STRUCTURED
        RuntimeConfigField.WINDOWS_COMPONENTS -> RuntimeConfigEditor.MULTI_CHOICE
        RuntimeConfigField.ENV_VARS,
        RuntimeConfigField.EXEC_ARGS,
        -> RuntimeConfigEditor.TEXT
        RuntimeConfigField.FORCE_FULLSCREEN -> RuntimeConfigEditor.TOGGLE
        else -> RuntimeConfigEditor.CHOICE
    }

/**
 * Options offered per field. Box64 presets and input profiles come from the caller, screen sizes
 * depend on the device, and structured or text fields get none.
 */
private fun RuntimeConfigField.options(
    box64Options: List<RuntimeConfigOption>,
    inputProfileOptions: List<RuntimeConfigOption>,
    context: Context?,
): List<RuntimeConfigOption> = when (this) {
    RuntimeConfigField.RUNTIME_FAMILY -> listOf(
        RuntimeConfigOption("BOX64_WINE", "Box64 + glibc (x86_64)"),
        RuntimeConfigOption("FEX_ARM64EC", "FEXCore + ARM64EC (Proton Wine)"),
    )
    RuntimeConfigField.WINE_VERSION -> listOf(
        RuntimeConfigOption("wine-10.10-custom", "Wine 10.10 (内置 Custom)"),
        RuntimeConfigOption("wine-11.0-2-arm64ec", "Wine 11.0-2 arm64ec (ARM64EC)"),
    )
    RuntimeConfigField.SCREEN_SIZE -> buildScreenSizeOptions(context)
    RuntimeConfigField.GRAPHICS_DRIVER -> listOf(
        "turnip,gladio",
        "turnip,zink",
        "turnip,virgl",
        "vortek,gladio",
        "vortek,zink",
        "vortek,virgl",
    ).map { RuntimeConfigOption(it, labelOf(it)) }
    // With empty option lists, these structured and text fields are accepted by resolveMutation
    // without any option check.
    RuntimeConfigField.GRAPHICS_DRIVER_CONFIG,
    RuntimeConfigField.DX_WRAPPER_CONFIG,
    RuntimeConfigField.AUDIO_DRIVER_CONFIG,
    RuntimeConfigField.ENV_VARS,
    RuntimeConfigField.EXEC_ARGS,
    -> emptyList()
    RuntimeConfigField.DX_WRAPPER -> listOf("wined3d", "dxvk").map { RuntimeConfigOption(it, labelOf(it)) }
    RuntimeConfigField.AUDIO_DRIVER -> listOf("alsa", "pulseaudio").map { RuntimeConfigOption(it, labelOf(it)) }
    RuntimeConfigField.WINDOWS_COMPONENTS -> WINDOWS_COMPONENT_OPTIONS.map {
        RuntimeConfigOption(it.first, it.second)
    }
    RuntimeConfigField.BOX64_PRESET -> box64Options
    RuntimeConfigField.FEX_PRESET -> listOf(
        RuntimeConfigOption("__winns_default__", "默认（FEX 全局配置）"),
        RuntimeConfigOption("compatibility", "兼容性优先"),
        RuntimeConfigOption("cyberpunk_tso", "TSO 强一致性（赛博朋克等）"),
        RuntimeConfigOption("performance", "性能优先"),
    )
    RuntimeConfigField.HUD_MODE -> FrameRating.Mode.entries.map {
        RuntimeConfigOption(it.ordinal.toString(), it.hudLabel)
    }
    RuntimeConfigField.FRAME_RATE_LIMIT -> listOf(
        RuntimeConfigOption("0", "跟随屏幕（推荐）"),
        RuntimeConfigOption("30", "30 FPS"),
        RuntimeConfigOption("45", "45 FPS"),
        RuntimeConfigOption("60", "60 FPS"),
        RuntimeConfigOption("90", "90 FPS"),
        RuntimeConfigOption("120", "120 FPS"),
    )
    RuntimeConfigField.FORCE_FULLSCREEN -> listOf(
        RuntimeConfigOption("0", "关闭"),
        RuntimeConfigOption("1", "开启"),
    )
    RuntimeConfigField.CONTROLS_PROFILE -> inputProfileOptions
    RuntimeConfigField.DINPUT_MAPPER_TYPE -> listOf(
        RuntimeConfigOption("0", "标准 DirectInput"),
        RuntimeConfigOption("1", "映射为 XInput"),
    )
    RuntimeConfigField.PREFERRED_INPUT_API -> GamepadHandler.PreferredInputApi.entries.map {
        RuntimeConfigOption(it.ordinal.toString(), it.inputLabel)
    }
}

/**
 * Device-derived sizes come first, then the fixed presets in a set order, and putIfAbsent keeps
 * the device label when a preset has the same key. Example: a 2400x1080 screen yields 2400x1080,
 * 1600x720 and 1200x540, and the matching 2400x1080 and 1600x720 presets are then skipped.
 */
private fun buildScreenSizeOptions(context: Context?): List<RuntimeConfigOption> {
    val dynamicOptions = mutableMapOf<String, String>()

    if (context != null) {
        getDeviceResolution(context)?.let { (w, h) ->
            dynamicOptions["${w}x${h}"] = "${w}x${h} (本机全屏原生)"

            // Scaled sizes are added only for screens taller than the target height, so a screen
            // exactly 720 high gets no separate 720 entry.
            if (h > 720) {
                // Width is scaled to keep the aspect ratio, rounded, then made even by integer
                // halving and doubling. For example, a 2401x1080 screen gives 1600.67, which
                // rounds to 1601 and ends as 1600.
                val w720 = (w * 720.0 / h).roundToInt() / 2 * 2
                dynamicOptions["${w720}x720"] = "${w720}x720 (本机全屏超清)"
            }
            if (h > 540) {
                val w540 = (w * 540.0 / h).roundToInt() / 2 * 2
                dynamicOptions["${w540}x540"] = "${w540}x540 (本机全屏流畅)"
            }
        }
    }

    // LinkedHashMap keeps insertion order, which becomes the option order shown.
    val finalOptions = LinkedHashMap<String, String>()

    dynamicOptions.forEach { (k, v) -> finalOptions[k] = v }

    finalOptions.putIfAbsent("1600x720", "1600x720 (20:9 手机全屏)")
    finalOptions.putIfAbsent("2400x1080", "2400x1080 (20:9 手机全屏)")
    finalOptions.putIfAbsent("1560x720", "1560x720 (19.5:9 手机全屏)")
    finalOptions.putIfAbsent("2340x1080", "2340x1080 (19.5:9 手机全屏)")
    finalOptions.putIfAbsent("1520x720", "1520x720 (19:9 手机全屏)")
    finalOptions.putIfAbsent("2280x1080", "2280x1080 (19:9 手机全屏)")
    finalOptions.putIfAbsent("1440x720", "1440x720 (18:9 手机全屏)")
    finalOptions.putIfAbsent("2160x1080", "2160x1080 (18:9 手机全屏)")
    finalOptions.putIfAbsent("1680x720", "1680x720 (21:9 手机全屏)")
    finalOptions.putIfAbsent("2560x1080", "2560x1080 (21:9 手机全屏)")

    finalOptions.putIfAbsent("1280x720", "1280x720 (16:9 推荐)")
    finalOptions.putIfAbsent("1920x1080", "1920x1080 (16:9 全高清)")
    finalOptions.putIfAbsent("1600x900", "1600x900 (16:9)")
    finalOptions.putIfAbsent("1366x768", "1366x768 (16:9)")
    finalOptions.putIfAbsent("960x544", "960x544 (16:9 PS Vita)")
    finalOptions.putIfAbsent("854x480", "854x480 (16:9)")
    finalOptions.putIfAbsent("640x360", "640x360 (16:9)")

    finalOptions.putIfAbsent("1280x800", "1280x800 (16:10 SteamDeck)")
    finalOptions.putIfAbsent("1440x900", "1440x900 (16:10)")

    finalOptions.putIfAbsent("1024x768", "1024x768 (4:3)")
    finalOptions.putIfAbsent("800x600", "800x600 (4:3)")
    finalOptions.putIfAbsent("640x480", "640x480 (4:3)")
    finalOptions.putIfAbsent("1280x1024", "1280x1024 (5:4)")

    return finalOptions.map { (value, label) -> RuntimeConfigOption(value, label) }
}

/**
 * Returns the size as landscape width and height, larger side first. It returns null when there is
 * no window manager, either side is not positive, or any exception is thrown.
 */
private fun getDeviceResolution(context: Context): Pair<Int, Int>? {
    return runCatching {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return null

        // API 30 and above read the current window bounds; older versions read the real metrics of
        // the default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = windowManager.currentWindowMetrics.bounds
            val w = Math.max(bounds.width(), bounds.height())
            val h = Math.min(bounds.width(), bounds.height())
            if (w > 0 && h > 0) w to h else null
        } else {
            val displayMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealMetrics(displayMetrics)
            val w = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels)
            val h = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels)
            if (w > 0 && h > 0) w to h else null
        }
    }.getOrNull()
}

/**
 * A blank FEX_PRESET value, including whitespace, is shown as the default sentinel so that it
 * matches an option.
 */
internal fun toOptionValue(field: RuntimeConfigField, value: String): String =
    if (field == RuntimeConfigField.FEX_PRESET && value.isBlank()) {
        "__winns_default__"
    } else {
        value
    }

/**
 * Inverse of toOptionValue, applied before writing. Whitespace-only input ends up stored as an
 * empty string after the round trip.
 */
internal fun toStoredValue(field: RuntimeConfigField, value: String): String =
    if (field == RuntimeConfigField.FEX_PRESET &&
        value == "__winns_default__"
    ) {
        ""
    } else {
        value
    }

/**
 * Builds the document key updates for one edit, keeping a null value in the map. Switching the
 * graphics driver or DX wrapper with includeDependentConfig also writes that backend's config key;
 * for example, DX_WRAPPER sets both dxwrapper and dxwrapperConfig.
 */
internal fun documentUpdates(
    field: RuntimeConfigField,
    value: String?,
    dependentConfigValue: String?,
    includeDependentConfig: Boolean,
): Map<String, String?> = buildMap {
    put(field.documentKey, value)
    if (field == RuntimeConfigField.GRAPHICS_DRIVER && includeDependentConfig) {
        put(
            RuntimeConfigField.GRAPHICS_DRIVER_CONFIG.documentKey,
            dependentConfigValue,
        )
    }
    if (field == RuntimeConfigField.DX_WRAPPER && includeDependentConfig) {
        put(
            RuntimeConfigField.DX_WRAPPER_CONFIG.documentKey,
            dependentConfigValue,
        )
    }
}

/**
 * Tests the shortcut's frameRateLimit entry with the policy's canonical check; the frame rate
 * source tag depends on this result.
 */
internal fun Map<String, String>.hasCanonicalFrameRateLimit(): Boolean =
    ShortcutRuntimePolicy.isCanonicalFrameRateValue(this[RuntimeConfigField.FRAME_RATE_LIMIT.documentKey])

/**
 * Parses comma-separated key=value pairs and returns the keys whose trimmed value is not 0. Pairs
 * without an equals sign, or with an empty key, are skipped, and an empty value counts as enabled.
 * Example: a=1, b=0,c=,=1 gives {a, c}.
 */
private fun String.enabledAssignmentKeys(): Set<String> =
    split(',').mapNotNull { assignment ->
        val separator = assignment.indexOf('=')
        if (separator <= 0) null
        else assignment.substring(separator + 1).trim().takeIf { it != "0" }?.let {
            assignment.substring(0, separator).trim()
        }
    }.toSet()

private fun String.assignmentCount(): Int =
    trim().split(Regex("\\s+")).count { '=' in it }

/**
 * Strings of up to 42 characters are shown whole; longer ones are cut to 39 characters plus an
 * ellipsis.
 */
private fun String.summary(emptyLabel: String): String = when {
    isBlank() -> emptyLabel
    length <= 42 -> this
    else -> take(39) + "…"
}

/**
 * Prepends the current value as an extra option when it is non-blank and not already listed, so it
 * stays visible and selectable.
 */
private fun List<RuntimeConfigOption>.withCurrent(
    value: String,
    label: String,
): List<RuntimeConfigOption> =
    if (value.isNotBlank() && none { it.value == value }) listOf(RuntimeConfigOption(value, label)) + this else this

/**
 * Compares a snapshot rebuilt after a write with the value the edit expected. A missing entry
 * always counts as not applied.
 */
internal fun RuntimeConfigSnapshot.verifyWrite(
    mutation: RuntimeConfigMutation,
    expectedValue: String,
): RuntimeConfigWriteResult {
    val entry = entry(mutation.field)
    // A toggle counts as applied when the key's membership in selectedValues equals the requested
    // enabled flag, whatever else the string holds.
    val applied = when (mutation) {
        is RuntimeConfigMutation.SetValue -> entry?.value == expectedValue
        is RuntimeConfigMutation.SetOption ->
            entry?.selectedValues?.contains(mutation.optionValue) == mutation.enabled
        is RuntimeConfigMutation.SetParameter -> entry?.value == expectedValue
    }
    return if (applied) {
        // Driver and wrapper switches get their own message because these switches can also
        // rewrite the matching config key through documentUpdates.
        RuntimeConfigWriteResult.Updated(
            this,
            if (mutation.field == RuntimeConfigField.GRAPHICS_DRIVER || mutation.field == RuntimeConfigField.DX_WRAPPER) {
                "已切换后端并恢复该后端的默认高级参数"
            } else {
                "设置已保存并从 Caltania 配置重读"
            },
        )
    } else {
        RuntimeConfigWriteResult.Rejected("保存后重读结果不一致，请使用完整 Caltania 设置检查")
    }
}

/**
 * Writes the content to a hidden temporary file beside the target, then moves it over the target.
 * Returns whether the whole write succeeded.
 */
internal fun File.writeAtomically(content: String): Boolean {
    val file = this
    // Placing the temporary file in the target's directory keeps the move on one file system,
    // which an atomic move requires.
    val temporary = File(file.parentFile, ".${file.name}.winns.tmp")
    if (!FileUtils.writeString(temporary, content)) return false
    // If the plain replacing move also throws, the temporary file is deleted and false is
    // returned.
    return runCatching {
        try {
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: Throwable) {
            // Fall back to a plain replace where atomic moves are unsupported
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }.onFailure { temporary.delete() }.isSuccess
}
