package dev.obnofen.feature.gamedetail

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldDialogFrame
import dev.obnofen.core.designsystem.HandheldParameterSettingsPage
import dev.obnofen.core.designsystem.HandheldSpinnerItem
import dev.obnofen.core.domain.RuntimeConfigEditor
import dev.obnofen.core.domain.RuntimeConfigEntry
import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.domain.RuntimeConfigSource

/**
 * This dialog passes everything through unchanged. Choosing an option and submitting raw text both
 * use the caller's callbacks.
 */
@Composable
private fun ConfigStructuredDialog(
    entry: RuntimeConfigEntry,
    saving: Boolean,
    onSelected: (String, String) -> Unit,
    onRawSubmitted: (String) -> Unit,
    onDismissRequest: () -> Unit,
    error: String? = null
) {
    HandheldParameterSettingsPage(
        title = entry.field.label(),
        entry = entry,
        saving = saving,
        error = error,
        onBack = onDismissRequest,
        onParameterSelected = onSelected,
        onRawSubmitted = onRawSubmitted
    )
}

private fun configEntryRowFieldRequested(onAction: (GameDetailUiAction) -> Unit, entry: RuntimeConfigEntry) {
    onAction(GameDetailUiAction.ConfigFieldRequested(entry.field))
}

private fun configEntryRowOptionSelected(
    entry: RuntimeConfigEntry,
    onAction: (GameDetailUiAction) -> Unit,
    option: HandheldSpinnerItem
) {
    // A multi-choice option sends the opposite of its current `selected` flag, so a tap toggles
    // it. Any other editor sends the key as the new single value.
    if (entry.editor == RuntimeConfigEditor.MULTI_CHOICE) {
        onAction(
            GameDetailUiAction.ConfigOptionToggled(
                field = entry.field,
                key = option.key,
                selected = !option.selected
            )
        )
    } else {
        onAction(GameDetailUiAction.ConfigValueSelected(entry.field, option.key))
    }
}

@Composable
private fun ConfigTextDialog(
    entry: RuntimeConfigEntry,
    saving: Boolean,
    inherited: Boolean,
    onSubmitted: (String) -> Unit,
    onDismissRequest: () -> Unit
) {
    val field = entry.field
    val value = entry.value
    // The draft is keyed on both `field` and `value`, so it resets to the stored value whenever
    // the entry changes. Without the keys, an unsaved edit from another field or a stale value
    // could remain.
    val valueState = remember(field, value) { mutableStateOf(value) }

    HandheldDialogFrame(
        title = field.label(),
        onDismissRequest = onDismissRequest,
        actions = {
            TextButton(
                onClick = onDismissRequest,
                enabled = !saving,
                modifier = Modifier.height(42.dp)
            ) {
                Text("取消")
            }
            FilledTonalButton(
                onClick = { onSubmitted(valueState.value) },
                enabled = !saving,
                modifier = Modifier.height(42.dp)
            ) {
                Text("保存")
            }
        },
        content = {
            Text(
                text = entry.description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = valueState.value,
                // Line breaks are stripped so the value stays on a single line
                onValueChange = { valueState.value = it.replace("\n", "").replace("\r", "") },
                label = { Text(entry.field.label()) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Done,
                    keyboardType = KeyboardType.Text
                ),
                keyboardActions = KeyboardActions(
                    onDone = { onSubmitted(valueState.value) }
                ),
                shape = RoundedCornerShape(8.dp)
            )
            entry.field.inputHint().takeIf(String::isNotEmpty)?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            if (inherited) {
                Text(
                    text = "当前为默认参数层，只保存到游戏快捷方式。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}

/**
 * This `when` has no `else` branch, so adding a `RuntimeConfigField` value fails to compile until
 * it gets a label here.
 */
private fun RuntimeConfigField.label(): String = when (this) {
    RuntimeConfigField.RUNTIME_FAMILY -> "运行环境架构"
    RuntimeConfigField.WINE_VERSION -> "Wine 运行时版本"
    RuntimeConfigField.BOX64_PRESET -> "Box64 性能方案"
    RuntimeConfigField.FEX_PRESET -> "FEXCore 性能方案"
    RuntimeConfigField.SCREEN_SIZE -> "分辨率"
    RuntimeConfigField.FRAME_RATE_LIMIT -> "帧率上限"
    RuntimeConfigField.GRAPHICS_DRIVER -> "图形驱动组合"
    RuntimeConfigField.GRAPHICS_DRIVER_CONFIG -> "图形驱动高级参数"
    RuntimeConfigField.DX_WRAPPER -> "DirectX 转译层"
    RuntimeConfigField.DX_WRAPPER_CONFIG -> "DirectX 高级参数"
    RuntimeConfigField.AUDIO_DRIVER -> "音频驱动"
    RuntimeConfigField.AUDIO_DRIVER_CONFIG -> "音频高级参数"
    RuntimeConfigField.WINDOWS_COMPONENTS -> "Windows components"
    RuntimeConfigField.ENV_VARS -> "环境变量"
    RuntimeConfigField.HUD_MODE -> "游戏内性能监控"
    RuntimeConfigField.EXEC_ARGS -> "启动参数"
    RuntimeConfigField.FORCE_FULLSCREEN -> "强制全屏"
    RuntimeConfigField.CONTROLS_PROFILE -> "屏幕输入方案"
    RuntimeConfigField.DINPUT_MAPPER_TYPE -> "DirectInput 映射"
    RuntimeConfigField.PREFERRED_INPUT_API -> "首选输入 API"
}

/**
 * This is exhaustive over `RuntimeConfigSource` in the same way, so every new source needs a label
 * here.
 */
private fun RuntimeConfigSource.label(): String = when (this) {
    RuntimeConfigSource.CONTAINER -> "电脑默认"
    RuntimeConfigSource.SHORTCUT_OVERRIDE -> "游戏覆盖"
    RuntimeConfigSource.SHORTCUT_ADDITION -> "游戏追加"
    RuntimeConfigSource.DEFAULT -> "Caltania 默认"
}

/**
 * Fields without their own hint fall back to `label()`. That string is never empty here, so the
 * `isNotEmpty` check in the dialog always passes and these fields repeat their label as the hint.
 */
private fun RuntimeConfigField.inputHint(): String = when (this) {
    RuntimeConfigField.RUNTIME_FAMILY -> "选择 x86_64 仿真引擎；FEX_ARM64EC 需安装 ARM64EC Wine"
    RuntimeConfigField.WINE_VERSION -> "wine-11.0-2-arm64ec 需 FEX_ARM64EC 运行时家族"
    RuntimeConfigField.FEX_PRESET -> "FEX 调优档位；TSO 强一致性可修复部分 DX12 / Vulkan 时序问题"
    RuntimeConfigField.GRAPHICS_DRIVER_CONFIG -> "Caltania 图形配置串；留空使用后端默认值"
    RuntimeConfigField.DX_WRAPPER_CONFIG -> "DXVK / WineD3D / VKD3D 配置串；留空使用默认值"
    RuntimeConfigField.AUDIO_DRIVER_CONFIG -> "音频配置串；留空使用默认值"
    RuntimeConfigField.ENV_VARS -> "以空格分隔，例如 WINEESYNC=1 MESA_DEBUG=silent"
    RuntimeConfigField.EXEC_ARGS -> "追加到 Windows 程序命令后的参数"
    else -> label()
}
