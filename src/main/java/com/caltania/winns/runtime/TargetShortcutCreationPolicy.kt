/*
 * Turns shortcut-creation facts into a rejection message, or null when every check passes.
 */
package com.caltania.winns.runtime

object TargetShortcutCreationPolicy {

    /**
     * The first failing check wins, and only its message is returned.
     */
    fun rejection(facts: TargetShortcutCreationFacts): String? = when {
        !facts.prefixValid -> "目标容器的 Wine Prefix 不完整"
        !facts.wineAvailable -> "目标容器需要的 Wine 尚未安装"
        !facts.runtimeAndWineAbiCompatible -> "目标容器的运行后端与 Wine ABI 不兼容"
        !facts.entryExists -> "目标容器无法访问此游戏的可执行文件"
        !facts.identityComplete -> "当前游戏缺少完整身份，无法创建快捷方式"
        else -> null
    }

}
