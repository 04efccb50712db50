/*
 * Lists the runtime settings sections in a fixed order, each with a display title.
 */
package dev.obnofen.core.designsystem

enum class RuntimeSettingsSection(
    val title: String,
) {
    GENERAL("常规"),
    DISPLAY("画面"),
    GRAPHICS("图形"),
    AUDIO("声音"),
    INPUT("控制器"),
    ADVANCED("高级"),
}
