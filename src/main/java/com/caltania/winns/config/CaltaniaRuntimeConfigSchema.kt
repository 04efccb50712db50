/*
 * Builds the list of editable parameters that a settings screen shows for one runtime config
 * field, reading each current value out of that field's raw string. multiSegmentConfig pulls one
 * key from one group. multiSegmentChoice, multiSegmentToggle and multiSegmentText wrap that value
 * in a RuntimeConfigParameter with the matching editor kind. The parameters extension decides
 * which keys appear, based on the field itself and on other fields' current values such as the
 * graphics driver and DX wrapper. Each parameter records the group index it was read from.
 */
package com.caltania.winns.config

import com.caltania.container.GraphicsDrivers
import com.caltania.core.DefaultVersion
import dev.obnofen.core.domain.RuntimeConfigEditor
import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.domain.RuntimeConfigOption
import dev.obnofen.core.domain.RuntimeConfigParameter

// Groups are separated by '|', each group holds comma-separated "key=value" entries.
private fun multiSegmentConfig(rawValue: String, group: Int, key: String, default: String): String {
    // A group index past the last '|' yields an empty segment, so every key in that group falls
    // back to its default.
    val segment = rawValue.split('|').getOrNull(group).orEmpty()
    // The first matching entry wins when a key appears twice. A blank value is treated as absent
    // and returns the default.
    return segment.split(',')
        .mapNotNull {
            // Only the first '=' splits the entry, so values may contain '='. Entries with no '='
            // or an empty key are dropped: "a=1,=2,b" keeps only ("a","1").
            val separator = it.indexOf('=')
            if (separator <= 0) null else it.substring(0, separator).trim() to it.substring(separator + 1).trim()
        }
        .firstOrNull { it.first == key }
        ?.second
        ?.takeIf(String::isNotBlank) ?: default
}

/**
 * Produces a CHOICE parameter whose value comes from the raw string or the default.
 */
private fun multiSegmentChoice(
    rawValue: String,
    group: Int,
    key: String,
    label: String,
    default: String,
    options: List<RuntimeConfigOption>,
): RuntimeConfigParameter {
    val value = multiSegmentConfig(rawValue, group, key, default)
    // If the current value is not among the options, it is prepended as an option labelled with
    // itself. For example, "version=99" with a catalog lacking "99" renders ["99", ...catalog], so
    // the editor can still show the stored value.
    val renderedOptions = if (options.any { it.value == value }) options else listOf(RuntimeConfigOption(value, value)) + options
    return RuntimeConfigParameter(group, key, label, value, RuntimeConfigEditor.CHOICE, renderedOptions)
}

/**
 * Reuses the choice logic with "0"/"1" options and switches the editor to TOGGLE. A stored value
 * other than 0 or 1 is still prepended as an extra option.
 */
private fun multiSegmentToggle(rawValue: String, group: Int, key: String, label: String, default: String): RuntimeConfigParameter {
    return multiSegmentChoice(
        rawValue,
        group,
        key,
        label,
        default,
        listOf(RuntimeConfigOption("0", "关闭"), RuntimeConfigOption("1", "开启")),
    ).copy(editor = RuntimeConfigEditor.TOGGLE)
}

/**
 * Free-text parameter with no option list, so any stored string is shown as-is.
 */
private fun multiSegmentText(rawValue: String, group: Int, key: String, label: String, default: String): RuntimeConfigParameter {
    return RuntimeConfigParameter(group, key, label, multiSegmentConfig(rawValue, group, key, default), RuntimeConfigEditor.TEXT)
}

/**
 * rawValue is this field's own stored string. values holds the current strings of other fields,
 * which select the parameter set.
 */
fun RuntimeConfigField.parameters(
    rawValue: String,
    values: Map<RuntimeConfigField, String>,
    catalog: RuntimeComponentCatalog,
): List<RuntimeConfigParameter> {
    fun options(names: List<String>) = names.map { RuntimeConfigOption(it, it) }
    // Memory values are in MB, and "0" means automatic.
    val memoryOptions = listOf("0" to "自动", "512" to "512 MB", "1024" to "1 GB", "2048" to "2 GB", "3072" to "3 GB", "4096" to "4 GB", "6144" to "6 GB", "8192" to "8 GB").map { RuntimeConfigOption(it.first, it.second) }

    return when (this) {
        RuntimeConfigField.GRAPHICS_DRIVER_CONFIG -> buildList {
            // The first identifier selects the group-0 parameters, and the second is checked for
            // VirGL in group 1.
            val identifiers = GraphicsDrivers.parseIdentifiers(values[RuntimeConfigField.GRAPHICS_DRIVER].orEmpty())
            val driver = identifiers.getOrNull(0)
            // Any driver other than "turnip" or "vortek", including none, adds nothing to group 0.
            when (driver) {
                "turnip" -> {
                    add(multiSegmentChoice(rawValue, 0, "version", "Turnip · 版本", "26.3.0", catalog.turnip))
                    add(multiSegmentChoice(rawValue, 0, "maxDeviceMemory", "Turnip · 显存上限", "0", memoryOptions))
                    add(multiSegmentToggle(rawValue, 0, "useHWBuf", "Turnip · Hardware Buffer", "1"))
                    add(multiSegmentToggle(rawValue, 0, "forceWaitForFences", "Turnip · 强制等待 Fence", "0"))
                }
                "vortek" -> {
                    add(multiSegmentChoice(rawValue, 0, "adrenotoolsDriver", "Vortek · Adrenotools 驱动", "System", catalog.adrenotools))
                    add(multiSegmentChoice(rawValue, 0, "vkMaxVersion", "Vortek · Vulkan 上限", "1.3", options(listOf("1.0", "1.1", "1.2", "1.3"))))
                    add(multiSegmentChoice(rawValue, 0, "maxDeviceMemory", "Vortek · 显存上限", "0", memoryOptions))
                    add(multiSegmentText(rawValue, 0, "imageCacheSize", "Vortek · 图像缓存大小", "32"))
                    add(multiSegmentChoice(rawValue, 0, "resourceMemoryType", "Vortek · 资源内存类型", "0", listOf("0" to "自动", "1" to "系统内存", "2" to "设备内存").map { RuntimeConfigOption(it.first, it.second) }))
                }
            }
            if (identifiers.getOrNull(1) == "virgl") {
                add(multiSegmentChoice(rawValue, 1, "glVersion", "VirGL · OpenGL 版本", "3.1", options(listOf("2.1", "3.0", "3.1", "3.2", "3.3", "4.0", "4.1", "4.3", "4.5", "4.6"))))
                add(multiSegmentToggle(rawValue, 1, "disableVertexArrayBGRA", "VirGL · 禁用 BGRA 顶点数组", "1"))
            }
        }

        RuntimeConfigField.DX_WRAPPER_CONFIG -> buildList {
            // Only an exact "dxvk" shows DXVK settings. A missing or different wrapper value shows
            // the WineD3D set instead.
            if (values[RuntimeConfigField.DX_WRAPPER] == "dxvk") {
                val driverIdentifiers = GraphicsDrivers.parseIdentifiers(values[RuntimeConfigField.GRAPHICS_DRIVER].orEmpty())
                val graphicsDriver = driverIdentifiers.firstOrNull().orEmpty()
                // The default DXVK version depends on the first graphics driver identifier, which
                // is an empty string when none is set.
                val defaultDxvkVersion = DefaultVersion.DXVK(graphicsDriver)
                add(multiSegmentChoice(rawValue, 0, "version", "DXVK · 版本", defaultDxvkVersion, catalog.dxvk))
                add(multiSegmentChoice(rawValue, 0, "maxDeviceMemory", "DXVK · 显存上限", "0", memoryOptions))
                add(multiSegmentChoice(rawValue, 0, "ddrawWrapper", "DXVK · DirectDraw", "wined3d", options(listOf("wined3d", "d8vk"))))
            } else {
                add(multiSegmentChoice(rawValue, 0, "version", "WineD3D · 版本", "10.10", catalog.wined3d))
                // This toggle stores "3" for on rather than "1", so it builds its own options
                // instead of using multiSegmentToggle.
                add(multiSegmentChoice(rawValue, 0, "csmt", "WineD3D · CSMT", "3", listOf(RuntimeConfigOption("0", "关闭"), RuntimeConfigOption("3", "开启"))).copy(editor = RuntimeConfigEditor.TOGGLE))
                add(multiSegmentChoice(rawValue, 0, "renderer", "WineD3D · 渲染器", "gl", listOf(RuntimeConfigOption("gl", "GL"), RuntimeConfigOption("vulkan", "VULKAN"))))
                add(multiSegmentChoice(rawValue, 0, "OffscreenRenderingMode", "WineD3D · 离屏渲染", "fbo", options(listOf("fbo", "backbuffer"))))
                add(multiSegmentToggle(rawValue, 0, "strict_shader_math", "WineD3D · 严格着色器数学", "1"))
                // The "0" automatic entry is removed, leaving only explicit sizes from 512 MB to 8
                // GB.
                add(multiSegmentChoice(rawValue, 0, "VideoMemorySize", "WineD3D · 显存大小", "2048", memoryOptions.filterNot { it.value == "0" }))
            }
            // VKD3D parameters live in group 1 and are added after either wrapper branch.
            add(multiSegmentChoice(rawValue, 1, "version", "VKD3D · 版本", "2.14.1", catalog.vkd3d))
            add(multiSegmentChoice(rawValue, 1, "featureLevel", "VKD3D · 功能级别", "12.2", options(listOf("11.0", "11.1", "12.0", "12.1", "12.2"))))
        }

        // Audio settings are a fixed set of three group-0 choices. Any field not matched above
        // yields no parameters.
        RuntimeConfigField.AUDIO_DRIVER_CONFIG -> listOf(
            multiSegmentChoice(rawValue, 0, "performanceMode", "性能模式", "1", listOf("0" to "兼容", "1" to "低延迟", "2" to "省电").map { RuntimeConfigOption(it.first, it.second) }),
            multiSegmentChoice(rawValue, 0, "volume", "音量", "1.0", listOf("0.25" to "25%", "0.5" to "50%", "0.75" to "75%", "1.0" to "100%").map { RuntimeConfigOption(it.first, it.second) }),
            multiSegmentChoice(rawValue, 0, "latencyMillis", "延迟", "16", listOf("8", "12", "16", "24", "32", "48", "64", "96").map { RuntimeConfigOption(it, "$it ms") }),
        )

        else -> emptyList()
    }
}
