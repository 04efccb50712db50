/*
 * Lists, for each of five runtime component types, the selectable versions. Each list holds the
 * built-in names followed by the names installed for the given context. Every name becomes an
 * option whose value and label are the same string.
 */
package com.caltania.winns.config

import android.content.Context
import com.caltania.core.GeneralComponents
import dev.obnofen.core.domain.RuntimeConfigOption

data class RuntimeComponentCatalog(
    val turnip: List<RuntimeConfigOption>,
    val dxvk: List<RuntimeConfigOption>,
    val vkd3d: List<RuntimeConfigOption>,
    val wined3d: List<RuntimeConfigOption>,
    val adrenotools: List<RuntimeConfigOption>,
) {
    companion object {
        fun from(context: Context): RuntimeComponentCatalog = RuntimeComponentCatalog(
            turnip = versions(context, GeneralComponents.Type.TURNIP),
            dxvk = versions(context, GeneralComponents.Type.DXVK),
            vkd3d = versions(context, GeneralComponents.Type.VKD3D),
            wined3d = versions(context, GeneralComponents.Type.WINED3D),
            adrenotools = versions(context, GeneralComponents.Type.ADRENOTOOLS_DRIVER),
        )

        /**
         * distinct keeps the first occurrence, so built-in names stay ahead of installed ones.
         * Blank names are removed after deduplication. For example, ["a","b"] plus ["b"," "] gives
         * a and b.
         */
        private fun versions(
            context: Context,
            type: GeneralComponents.Type,
        ): List<RuntimeConfigOption> = (
            GeneralComponents.getBuiltinComponentNames(type) +
                GeneralComponents.getInstalledComponentNames(type, context)
            )
            .distinct()
            .filter(String::isNotBlank)
            .map { RuntimeConfigOption(value = it, label = it) }
    }
}
