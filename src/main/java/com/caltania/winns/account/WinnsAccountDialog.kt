/*
 * Shows a dialog for signing in to or out of a winNS account through WinNsBackupServices. While
 * signed in, it also shows whether the Baidu cloud drive link is connected. The composable keeps
 * all UI state in remembered MutableState holders and passes those same holders to doLogin and
 * doLogout. Those functions validate input, set the busy flag and launch the service call on the
 * composition's coroutine scope, then write results back into the holders, which recomposes the
 * dialog. A null currentAccount selects the login form and a non-null one selects the profile
 * card; each change to it reloads the capabilities. Both actions return early while isBusy is
 * true, and the buttons and dismissal are disabled during that time.
 */
package com.caltania.winns.account

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caltania.winns.backup.WinNsBackupServices

import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldDialogColors
import dev.obnofen.core.designsystem.HandheldDialogFrame
import dev.obnofen.core.designsystem.HandheldDialogTextField
import dev.obnofen.core.designsystem.HandheldLoadingIndicator
import dev.obnofen.core.designsystem.RequestHandheldDialogFocus
import dev.obnofen.data.cloudauth.WinnsAccountState
import dev.obnofen.feature.backup.BackupAccountActionResult
import dev.obnofen.feature.backup.BackupAccountState
import dev.obnofen.feature.backup.WinnsLoginRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * winNS 账号登录弹窗。
 *
 *  - 已登录态：显示用户信息卡片（头像 + UID + 设备ID）与关联云服务状态，可退出登录或跳转会员中心
 *  - 未登录态：登录表单（用户名 + 密码）
 *  - 错误/成功消息提示
 */
@Composable
fun WinnsAccountDialog(
    backupServices: WinNsBackupServices,
    onDismissRequest: () -> Unit,
    onOpenMembership: () -> Unit = {},
) {
    // The scope is tied to this composition, so coroutines started by doLogin and doLogout are
    // cancelled if the dialog leaves the composition.
    val scope = rememberCoroutineScope()
    // Seeded once from the service when the dialog first composes; afterwards it changes only
    // through doLogin and doLogout writing to this holder.
    val currentAccount = remember { mutableStateOf(backupServices.currentAccountState()) }
    // Shared busy flag: set before a request is launched and cleared in its finally block, so it
    // returns to false even when the request throws.
    val isBusy = remember { mutableStateOf(false) }
    // Null or blank means no error banner is shown; typing in either text field resets this to
    // null.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    // Starts as false, so the Baidu row reads "not connected" until the first capability read
    // finishes.
    val baiduConnected = remember { mutableStateOf(false) }

    // 加载百度网盘连接状态
    LaunchedEffect(currentAccount.value) {
        // Keyed on the account value, this runs on first composition and again after every sign-in
        // or sign-out that replaces the account.
        try {
            // A failed read is swallowed, so baiduConnected keeps whatever value it held before.
            val caps = backupServices.readCapabilities()
            // Only the CONNECTED state counts as connected; any other account state shows the
            // warning row.
            baiduConnected.value = caps.baidu.account == BackupAccountState.CONNECTED
        } catch (t: Throwable) {
            // 读取失败时保持当前状态
        }
    }

    // 登录表单
    val username = remember { mutableStateOf("") }
    // The password lives in this holder only until a login attempt; doLogin empties it whether or
    // not the attempt succeeds.
    val password = remember { mutableStateOf("") }
    // Attached to the username field and handed to RequestHandheldDialogFocus, so the username
    // field is the one that asks for focus.
    val focusRequester = remember { FocusRequester() }
    // Attached to the password field, but nothing in this function requests focus on it.
    val passwordFocusRequester = remember { FocusRequester() }

    // Derived on every recomposition, so it picks the title, the button set and the body together
    // from one value.
    val isLoggedIn = currentAccount.value != null

    // Both the dismiss callback and dismissEnabled check isBusy, so the dialog cannot be closed
    // while a request is running.
    HandheldDialogFrame(
        title = if (isLoggedIn) "winNS 用户中心" else "登录 winNS 官方账号",
        onDismissRequest = {
            if (!isBusy.value) onDismissRequest()
        },
        dismissEnabled = !isBusy.value,
        maxWidth = 440.dp,
        maxHeight = 520.dp,
        actions = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With SpaceBetween, the three signed-in buttons spread across the row, while the
                // two signed-out buttons sit at the ends.
                if (isLoggedIn) {
                    // Starts doLogout with the shared holders; on success it sets currentAccount
                    // to null, which switches the dialog to the login form.
                    HandheldButton(
                        text = "退出登录",
                        onClick = {
                            doLogout(scope, isBusy, errorMessage, successMessage, backupServices, currentAccount)
                        },
                        enabled = !isBusy.value,
                        primary = false,
                    )
                    // Calls the caller's callback directly; the default is a no-op.
                    HandheldButton(
                        text = "会员中心",
                        onClick = onOpenMembership,
                        enabled = !isBusy.value,
                        primary = false,
                    )
                    // Closes through onDismissRequest directly rather than the guarded frame
                    // callback; the enabled flag provides the busy guard instead.
                    HandheldButton(
                        text = "完成",
                        onClick = onDismissRequest,
                        enabled = !isBusy.value,
                        primary = true,
                    )
                } else {
                    HandheldButton(
                        text = "取消",
                        onClick = onDismissRequest,
                        enabled = !isBusy.value,
                        primary = false,
                    )
                    // Enabled only when the trimmed-before-check username is not blank and the
                    // password has at least 8 chars, e.g. a 7-char password keeps it disabled.
                    HandheldButton(
                        text = if (isBusy.value) "正在登录…" else "登录账号",
                        onClick = {
                            doLogin(scope, isBusy, username, password, errorMessage, backupServices, currentAccount, successMessage)
                        },
                        enabled = !isBusy.value && username.value.isNotBlank() && password.value.length >= 8,
                        primary = true,
                    )
                }
            }
        },
    ) {
        // The body scrolls vertically, so longer content still fits inside the 520.dp maximum
        // height.
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Read into a local val so that the smart cast to non-null holds for the property
            // accesses below.
            val account = currentAccount.value
            if (account != null) {
                // ── 已登录态：用户信息卡片 ──
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f)),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // 头像占位（圆形）
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                                .background(Color(0xFFFFD13D))
                                .border(2.dp, Color(0xFFE5A800), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The avatar is a fixed emoji on a coloured circle; no user image is
                            // loaded.
                            Text("👤", fontSize = 24.sp)
                        }
                        // Weight 1f gives the text column the rest of the row after the 48.dp
                        // avatar and the 12.dp gap.
                        Column(Modifier.weight(1f)) {
                            Text(
                                "winNS 认证用户",
                                color = HandheldDialogColors.primaryText,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(Modifier.height(2.dp))
                            // Limited to a single line with an ellipsis, so a long UID cannot push
                            // the card taller.
                            Text(
                                "UID: ${account.userId}",
                                color = HandheldDialogColors.secondaryText,
                                style = MaterialTheme.typography.bodySmall,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            // Shows at most the first 16 chars followed by an ellipsis that is
                            // always added, e.g. a 40-char id shows 16 chars plus "…" and a
                            // 10-char id shows all 10 plus "…".
                            Text(
                                "设备: ${account.deviceId.take(16)}…",
                                color = HandheldDialogColors.secondaryText.copy(alpha = 0.75f),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }

                // ── 已登录态：关联服务状态 ──
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        "关联云服务状态",
                        color = HandheldDialogColors.primaryText,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("winNS 官方云存档", color = HandheldDialogColors.secondaryText, style = MaterialTheme.typography.bodySmall)
                        // This status is fixed text; it is not read from the service.
                        Text(
                            "已登录 · 会员权益由服务端确认",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("百度网盘连接", color = HandheldDialogColors.secondaryText, style = MaterialTheme.typography.bodySmall)
                        // Reflects the value loaded by the LaunchedEffect above.
                        if (baiduConnected.value) {
                            Text(
                                "✅ 已连接",
                                color = Color(0xFF10B981),
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.SemiBold,
                            )
                        } else {
                            Text(
                                "⚠️ 未连接（可在云盘中授权）",
                                color = Color(0xFFF59E0B),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }

                // Shown during logout, under the account details.
                if (isBusy.value) {
                    Box(Modifier.fillMaxWidth().height(60.dp), contentAlignment = androidx.compose.ui.Alignment.Center) {
                        HandheldLoadingIndicator()
                    }
                }
            } else {
                // ── 未登录态：登录表单 ──
                // winNS 辅助提示
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.25f)),
                ) {
                    Text(
                        "winNS 官方账号 · 会员权益由云端确认",
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                // 用户名输入
                HandheldDialogTextField(
                    value = username.value,
                    onValueChange = { username.value = it; errorMessage.value = null },
                    label = "winNS 账号 / 用户名",
                    modifier = Modifier.focusRequester(focusRequester),
                    enabled = !isBusy.value,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Next,
                    ),
                )

                // 密码输入
                HandheldDialogTextField(
                    value = password.value,
                    onValueChange = { password.value = it; errorMessage.value = null },
                    label = "密码（至少 8 位字符）",
                    modifier = Modifier.focusRequester(passwordFocusRequester),
                    enabled = !isBusy.value,
                    onDone = {
                        doLogin(scope, isBusy, username, password, errorMessage, backupServices, currentAccount, successMessage)
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done,
                    ),
                    visualTransformation = PasswordVisualTransformation(),
                )

                // Asks for focus on the username field, which has focusRequester attached.
                RequestHandheldDialogFocus(focusRequester = focusRequester)

                // Shown during login, under the form, while both fields are disabled.
                if (isBusy.value) {
                    Box(Modifier.fillMaxWidth().height(60.dp), contentAlignment = androidx.compose.ui.Alignment.Center) {
                        HandheldLoadingIndicator()
                    }
                }
            }

            // 错误消息
            val err = errorMessage.value
            // The error and success banners are outside the signed-in/signed-out branch, so a
            // message is shown in both states, e.g. the success text written by doLogin after the
            // form is replaced by the card.
            if (!err.isNullOrBlank()) {
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = MaterialTheme.colorScheme.error.copy(alpha = 0.15f),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.4f)),
                ) {
                    Text(
                        err,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // 成功消息
            val success = successMessage.value
            // Success messages are cleared only by doLogout, so one can stay visible while an
            // error banner is also shown.
            if (!success.isNullOrBlank()) {
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = Color(0xFF10B981).copy(alpha = 0.15f),
                    border = BorderStroke(1.dp, Color(0xFF10B981).copy(alpha = 0.4f)),
                ) {
                    Text(
                        success,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                        color = Color(0xFF10B981),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Validates the form, builds a WinnsLoginRequest and sends it in a coroutine, writing the outcome
 * into the caller's holders. It is also reached from the password field's onDone, which skips the
 * button's enabled check, so the same checks are repeated here.
 */
internal fun doLogin(
    scope: CoroutineScope,
    isBusy: MutableState<Boolean>,
    username: MutableState<String>,
    password: MutableState<String>,
    errorMessage: MutableState<String?>,
    backupServices: WinNsBackupServices,
    currentAccount: MutableState<WinnsAccountState.SignedIn?>,
    successMessage: MutableState<String?>,
) {
    // Stops a second submission, e.g. pressing Done while a login is already running.
    if (isBusy.value) return
    // The username is trimmed before the blank check and the request, so "  bob  " is sent as
    // "bob".
    val usernameText = username.value.trim()
    // Copied into a char array so that the local copy can be zeroed on every exit path below.
    val passwordChars = password.value.toCharArray()
    // Cleared before validation, so any failure, including a short password, leaves the field
    // empty and the user must type it again.
    password.value = ""
    // A username made only of spaces is blank after trimming and is rejected here.
    if (usernameText.isBlank()) {
        errorMessage.value = "请输入 winNS 账号或用户名"
        passwordChars.fill('\u0000')
        return
    }
    // Measured in chars, the same as the button's length check, so an 8-char password passes both.
    if (passwordChars.size < 8) {
        errorMessage.value = "密码长度至少需要 8 位字符"
        passwordChars.fill('\u0000')
        return
    }
    // If building the request throws, the error is reported as a format problem and nothing is
    // sent.
    val request = try {
        WinnsLoginRequest(usernameText, passwordChars)
    } catch (e: Exception) {
        errorMessage.value = "账号格式不符合要求"
        passwordChars.fill('\u0000')
        return
    }
    // Zeroed once the request has been built, before the network call starts.
    passwordChars.fill('\u0000')
    // Set synchronously before launch, so a repeat call on the same thread is stopped by the check
    // above.
    isBusy.value = true
    // The old error is cleared before sending, but an earlier success message is kept.
    errorMessage.value = null
    // Runs in the composition's scope, so results are written only while the dialog is still
    // composed.
    scope.launch {
        try {
            // Each of the three result kinds is handled below; any exception is reported by the
            // catch block instead.
            val result = backupServices.loginWinns(request)
            // Each branch writes a different holder: Acknowledged refreshes the account, Rejected
            // sets an error, and SignedOutLocally clears the account.
            when (result) {
                is BackupAccountActionResult.Acknowledged -> {
                    // The account is read back from the service instead of being built from the
                    // result, so the dialog shows what the service now holds.
                    currentAccount.value = backupServices.currentAccountState()
                    successMessage.value = "登录成功。云盘与备份权益请到会员中心查看"
                }
                is BackupAccountActionResult.Rejected -> {
                    // The rejection's issue is placed straight into the message text.
                    errorMessage.value = "登录失败: ${result.issue}"
                }
                is BackupAccountActionResult.SignedOutLocally -> {
                    // This clears the account without adding any message.
                    currentAccount.value = null
                }
            }
        } catch (e: Exception) {
            // Falls back to a fixed text when the exception has no message.
            errorMessage.value = e.message ?: "登录请求发生异常"
        } finally {
            // Always clears the busy flag, which re-enables the buttons and dismissal.
            isBusy.value = false
        }
    }
}

/**
 * Signs out through the service in a coroutine. On success it clears the shared account holder,
 * which switches the dialog back to the login form and reruns the capability read.
 */
internal fun doLogout(
    scope: CoroutineScope,
    isBusy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
    backupServices: WinNsBackupServices,
    currentAccount: MutableState<WinnsAccountState.SignedIn?>,
) {
    // Stops a repeat tap from starting a second logout while one is running.
    if (isBusy.value) return
    isBusy.value = true
    errorMessage.value = null
    // Both messages are cleared first, so only this logout's outcome is shown.
    successMessage.value = null
    scope.launch {
        try {
            // If this throws, the account stays set and the dialog remains in the signed-in state.
            backupServices.logoutWinns()
            // Runs only after the service call returns normally.
            currentAccount.value = null
            successMessage.value = "已退出当前账号"
        } catch (e: Exception) {
            // Falls back to a fixed text when the exception has no message.
            errorMessage.value = e.message ?: "退出登录失败"
        } finally {
            // Always runs, so the buttons become enabled again after both success and failure.
            isBusy.value = false
        }
    }
}
