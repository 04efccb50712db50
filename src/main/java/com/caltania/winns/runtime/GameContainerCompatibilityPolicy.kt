/*
 * Turns compatibility facts about a target container into a user-facing message for the first
 * check that fails, or null when the target is acceptable. Structural checks run first, then the
 * save-group checks.
 */
package com.caltania.winns.runtime

internal object GameContainerCompatibilityPolicy {
    fun rejection(
        facts: GameContainerCompatibilityFacts,
        requireSaveCompatibility: Boolean,
    ): String? = when {
        !facts.prefixValid -> "目标容器的 Wine Prefix 不完整"
        !facts.wineAvailable -> "目标容器需要的 Wine 尚未安装"
        !facts.runtimeAndWineAbiCompatible -> "目标容器的运行后端与 Wine ABI 不兼容"
        !facts.entryExists -> "目标容器中的游戏入口不存在或无法解析"
        !facts.identityMatches -> "目标容器中的快捷方式不是同一个游戏"
        !facts.profileBindingMatches -> "目标容器的运行方案与快捷方式绑定不一致"
        // The same target skips every save check, even when save compatibility is unknown.
        facts.sameTarget -> null
        !requireSaveCompatibility -> null
        !facts.saveCompatibilityKnown -> "没有已验证的存档兼容组，不能安全跨 Prefix"
        !facts.saveCompatibilityMatches -> "目标容器的存档兼容组不同"
        else -> null
    }

    fun saveNotice(known: Boolean, matches: Boolean): String? = when {
        !known -> "存档兼容性未验证，不迁移存档"
        !matches -> "存档兼容组不同，不迁移存档"
        else -> null
    }
}
