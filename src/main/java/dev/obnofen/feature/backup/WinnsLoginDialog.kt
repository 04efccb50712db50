/*
 * A Compose dialog collects an account name and password and passes them to the caller as a
 * WinnsLoginRequest. The name, the password and a validation error live in remembered state. Both
 * the login button and the password field's Done action call the same local submit function. While
 * busy is true, the inputs, the cancel button and dismissal are all disabled. The password is
 * cleared on submit, on cancel and on any dismiss request.
 */
package dev.obnofen.feature.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldDialogFrame
import dev.obnofen.core.designsystem.HandheldDialogTextField
import dev.obnofen.core.designsystem.RequestHandheldDialogFocus

@Composable
fun WinnsLoginDialog(busy: Boolean, onDismissRequest: () -> Unit, onSubmit: (WinnsLoginRequest) -> Unit) {
    // The name is stored exactly as typed and is only trimmed in submit.
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val validationError = remember { mutableStateOf<String?>(null) }
    // This is attached to the name field so the focus request at the end of the dialog can target
    // it.
    val usernameFocus = remember { FocusRequester() }

    fun submit() {
        // This guard covers the Done action, which bypasses the button's enabled check.
        if (busy) return
        val submittedUsername = username.value.trim()
        // Snapshot the password into a CharArray and clear the field state right away.
        val submittedPassword = password.value.toCharArray()
        password.value = ""
        // If the constructor throws IllegalArgumentException, the dialog shows the error, wipes
        // the local character copy and skips onSubmit. The password field is already empty at that
        // point, so the user has to retype it.
        val request = try {
            WinnsLoginRequest(username = submittedUsername, password = submittedPassword)
        } catch (_: IllegalArgumentException) {
            validationError.value = "请输入有效账号和至少 8 位密码。"
            submittedPassword.fill('\u0000')
            return
        }
        // The local copy is wiped on the success path as well, before the request is handed to the
        // caller.
        submittedPassword.fill('\u0000')
        validationError.value = null
        onSubmit(request)
    }

    // Dismissal always clears the password, but it only reaches the caller when busy is false.
    HandheldDialogFrame(
        title = "登录 winNS",
        onDismissRequest = {
            password.value = ""
            if (!busy) onDismissRequest()
        },
        modifier = Modifier.testTag("backup-winns-login-dialog"),
        dismissEnabled = !busy,
        maxWidth = 380.dp,
        actions = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                HandheldButton(
                    text = "取消",
                    onClick = { password.value = ""; onDismissRequest() },
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    primary = false,
                )
                // The button enables only for a non-blank name and a password of at least 8
                // characters, so 7 characters keeps it disabled. The name check ignores
                // surrounding whitespace, but the length is not trimmed.
                HandheldButton(
                    text = if (busy) "正在登录…" else "登录",
                    onClick = ::submit,
                    modifier = Modifier.weight(1f).testTag("backup-winns-login-submit"),
                    enabled = !busy && username.value.isNotBlank() && password.value.length >= 8,
                )
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Input is capped with take, so pasting 100 characters keeps the first 64. Any edit
            // clears the shown error.
            HandheldDialogTextField(
                value = username.value,
                onValueChange = { value -> username.value = value.take(64); validationError.value = null },
                label = "账号",
                modifier = Modifier.focusRequester(usernameFocus).testTag("backup-winns-username"),
                enabled = !busy,
                error = validationError.value,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Next),
            )
            // The password is capped at 256 characters, and each edit clears the shown error.
            HandheldDialogTextField(
                value = password.value,
                onValueChange = { value -> password.value = value.take(256); validationError.value = null },
                label = "密码",
                modifier = Modifier.testTag("backup-winns-password"),
                enabled = !busy,
                onDone = ::submit,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                visualTransformation = PasswordVisualTransformation(),
            )
            BackupBody("本机仅加密保存短期会话，不保存账号密码。")
        }
        // Because `key` follows `busy`, focus goes back to the username each time a login
        // attempt ends.
        RequestHandheldDialogFocus(usernameFocus, enabled = !busy, key = busy)
    }
}
