/*
 * Turns a finished runtime session result into a notice for the user and runs the peek and
 * acknowledge cycle over stored results. toNotice returns null for completed sessions. For every
 * other outcome it builds a title, a severity and a message; for start failures the message
 * depends on the reason. restoreRuntimeSessionNotice acknowledges a result itself only when that
 * result yields no notice. acknowledgeAndRestoreRuntimeSessionNotice acknowledges a shown notice
 * and then looks at the next result.
 */
package com.caltania.winns.runtime.session

data class RuntimeSessionNotice(
    val sessionId: String,
    val targetId: String,
    val title: String,
    val message: String,
    val severity: Severity,
    val fallbackToBox64Available: Boolean = false,
) {
    enum class Severity {
        WARNING,
        ERROR,
    }
}

internal fun RuntimeSessionResult.toNotice(): RuntimeSessionNotice? {
    if (outcome == RuntimeSessionResult.Outcome.COMPLETED) return null
    // A blank or empty target title falls back to a fixed generic name, so every message still has
    // a title to quote.
    val title = targetTitle.takeIf(String::isNotBlank) ?: "游戏"
    // For rootExitStatus 139 the suffix puts 139 in a bracketed status note; for null it is empty,
    // so the messages below simply leave it out.
    val exitStatus = rootExitStatus?.let { "（运行时状态 $it）" }.orEmpty()
    val message = when (outcome) {
        // This inner when has no else branch, so adding a new Reason stops compilation until it
        // gets a message here.
        RuntimeSessionResult.Outcome.FAILED_TO_START -> when (reason) {
            RuntimeSessionResult.Reason.SAVE_RECOVERY_IN_PROGRESS -> "存档恢复正在收口，暂时不能启动《$title》"
            RuntimeSessionResult.Reason.RUNTIME_SESSION_BUSY -> "另一个游戏或存档任务仍在运行，暂时不能启动《$title》"
            RuntimeSessionResult.Reason.CONTAINER_NOT_FOUND -> "《$title》的容器已经变化，请刷新游戏库后重试"
            RuntimeSessionResult.Reason.WINEPREFIX_UPDATE_FAILED -> "《$title》的 Wine 环境更新失败，请查看启动诊断"
            RuntimeSessionResult.Reason.ENVIRONMENT_SETUP_FAILED -> "《$title》的 Wine/Box64 环境初始化失败，请查看启动诊断"
            RuntimeSessionResult.Reason.RUNTIME_BUNDLE_MISSING -> "《$title》缺少匹配的运行包组件或依赖版本，请检查运行配置"
            RuntimeSessionResult.Reason.HOST_ABI_MISMATCH, RuntimeSessionResult.Reason.HOST_EXEC_DENIED -> "《$title》宿主环境与指令集不匹配，无法执行子进程"
            RuntimeSessionResult.Reason.WINE_INIT_FAILED -> "《$title》的 Wine 服务进程初始化失败，请查看启动日志"
            RuntimeSessionResult.Reason.TRANSLATOR_MODULE_LOAD_FAILED -> "《$title》的 CPU 指令翻译模块加载失败，请检查 FEX/Box64 状态"
            RuntimeSessionResult.Reason.GRAPHICS_INIT_FAILED -> "《$title》图形环境或 DXVK/Vulkan 初始化失败，请切换驱动配置"
            RuntimeSessionResult.Reason.AUDIO_OR_INPUT_UNAVAILABLE -> "《$title》音频服务或输入桥连接失败，请检查音频与输入设置"
            RuntimeSessionResult.Reason.GAME_EARLY_EXIT -> "《$title》主进程异常早退$exitStatus，请查看启动诊断"
            RuntimeSessionResult.Reason.STARTUP_TIMEOUT -> "《$title》启动超时，未发现有效游戏进程或窗口"
            RuntimeSessionResult.Reason.ROOT_EXIT_WITHOUT_HANDOFF,
            RuntimeSessionResult.Reason.SESSION_BECAME_IDLE,
            -> "《$title》未建立有效游戏会话$exitStatus。已保留本次启动诊断。"
        }

        RuntimeSessionResult.Outcome.ENDED_EARLY ->
            "《$title》启动后很快退出$exitStatus。已保留本次启动诊断。"

        RuntimeSessionResult.Outcome.RUNTIME_FAILURE ->
            "《$title》运行时异常结束$exitStatus。已保留本次启动诊断。"

        // This branch only keeps the when exhaustive; completed results have already returned null
        // above.
        RuntimeSessionResult.Outcome.COMPLETED -> return null
    }
    return RuntimeSessionNotice(
        sessionId = sessionId,
        targetId = targetId,
        title = when (outcome) {
            RuntimeSessionResult.Outcome.ENDED_EARLY -> "游戏已退出"
            RuntimeSessionResult.Outcome.RUNTIME_FAILURE -> "运行时异常"
            RuntimeSessionResult.Outcome.FAILED_TO_START -> "无法启动游戏"
            RuntimeSessionResult.Outcome.COMPLETED -> error("Completed sessions have no notice")
        },
        message = message,
        severity = when (outcome) {
            RuntimeSessionResult.Outcome.ENDED_EARLY -> RuntimeSessionNotice.Severity.WARNING
            RuntimeSessionResult.Outcome.RUNTIME_FAILURE,
            RuntimeSessionResult.Outcome.FAILED_TO_START,
            -> RuntimeSessionNotice.Severity.ERROR
            RuntimeSessionResult.Outcome.COMPLETED -> error("Completed sessions have no notice")
        },
        fallbackToBox64Available = isFex &&
            outcome != RuntimeSessionResult.Outcome.COMPLETED,
    )
}

/**
 * Returns the message only when the notice exists and its non-blank targetId equals the given one;
 * a null targetId never matches.
 */
internal fun RuntimeSessionNotice?.messageForTarget(targetId: String?): String? =
    this?.takeIf { it.message != null && it.targetId.isNotBlank() && it.targetId == targetId }
        ?.message

/**
 * 恢复最新结束结果：
 * - 有可显示的异常 → 返回通知，不确认结果
 * - 正常完成 → 自动确认
 * - 无结果 → null
 */
internal fun restoreRuntimeSessionNotice(
    peek: () -> RuntimeSessionResult?,
    acknowledge: (String) -> Unit,
): RuntimeSessionNotice? {
    // With no result there is nothing to acknowledge, and null is returned.
    val result = peek() ?: return null
    // A result that yields a notice is returned without being acknowledged. A completed result is
    // acknowledged at once and gives null.
    return result.toNotice()
        ?: run {
            acknowledge(result.sessionId)
            null
        }
}

/**
 * 执行确认后立即恢复下一条通知（先 acknowledge 再 peek）。
 */
internal fun acknowledgeAndRestoreRuntimeSessionNotice(
    notice: RuntimeSessionNotice,
    peek: () -> RuntimeSessionResult?,
    acknowledge: (String) -> Unit,
): RuntimeSessionNotice? {
    // Acknowledge comes before peek, as the doc comment above states. If the next result is a
    // completed one, it is acknowledged as well and null is returned.
    acknowledge(notice.sessionId)
    return restoreRuntimeSessionNotice(peek, acknowledge)
}
