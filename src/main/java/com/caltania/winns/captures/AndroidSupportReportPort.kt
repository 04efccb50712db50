/*
 * Connects the support-report domain port to Android. Drafts are kept in an encrypted per-account
 * store, attachments are prepared locally, and reports travel to the cloud broker over HTTP with
 * the current bearer token. Draft operations check that the signed-in user still matches the
 * draft's account scope. The shared request helper repeats that check, plus a token comparison,
 * before, during and after each exchange. Submission saves a locked draft first and discards it
 * only once a receipt parses.
 */
package com.caltania.winns.captures

import android.content.Context
import android.os.Build
import com.caltania.winns.backup.loadCloudBrokerConfig
import dev.obnofen.core.domain.SupportDraft
import dev.obnofen.core.domain.SupportDraftRecovery
import dev.obnofen.core.domain.SupportImageEdits
import dev.obnofen.core.domain.SupportReceipt
import dev.obnofen.core.domain.SupportReportPort
import dev.obnofen.core.domain.SupportReportPrivacy
import dev.obnofen.core.domain.SupportUploadProgress
import dev.obnofen.data.cloudauth.AndroidWinnsBearerSessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID

class AndroidSupportReportPort(context: Context) : SupportReportPort {
  private val app = context.applicationContext
  private val sessions = AndroidWinnsBearerSessionStore(app)
  private val drafts = EncryptedSupportDraftStore(app)
  private val attachments = SupportAttachmentPreparer(app)

  override suspend fun prepare(): SupportDraft = withContext(Dispatchers.IO) {
    val owner = sessions.currentAccountState()?.userId
      ?: error("请先在云盘与备份中登录 winNS")
    // Returns the stored draft for the current user, or builds a new one with a random request id,
    // clipped device diagnostics and runtime context, then saves it. checkOwner runs after the
    // read or creation, so a sign-in change during IO aborts before anything is returned or saved.
    drafts.read(owner).also { checkOwner(owner) } ?: SupportDraft(
      requestId = UUID.randomUUID().toString(),
      accountScope = owner,
      diagnostics = mapOf("appVersion" to "11.0".take(80), "appBuild" to "27", "manufacturer" to Build.MANUFACTURER.take(80), "model" to Build.MODEL.take(80), "androidSdk" to Build.VERSION.SDK_INT.toString(), "abi" to (Build.SUPPORTED_ABIS.firstOrNull().orEmpty()).take(80)),
      runtimeContext = SupportRuntimeContextCollector(app).collect()
    ).also { checkOwner(owner); drafts.save(it) }
  }

  override suspend fun saveDraft(draft: SupportDraft) = withContext(Dispatchers.IO) { checkOwner(draft.accountScope); drafts.save(draft) }
  override suspend fun discardDraft(draft: SupportDraft) = withContext(Dispatchers.IO) { checkOwner(draft.accountScope); drafts.discard(draft) }
  /**
   * Yields null when nobody is signed in, unlike prepare, which throws.
   */
  override suspend fun unreadableDraftRecovery(): SupportDraftRecovery? = withContext(Dispatchers.IO) { sessions.currentAccountState()?.userId?.let { owner -> drafts.unreadable(owner).also { checkOwner(owner) } } }
  override suspend fun discardUnreadableDraft(recovery: SupportDraftRecovery) = withContext(Dispatchers.IO) { checkOwner(recovery.accountScope); drafts.discardUnreadable(recovery) }
  override suspend fun screenshotCandidates() = withContext(Dispatchers.IO) { attachments.candidates() }
  override suspend fun prepareScreenshot(id: String, edits: SupportImageEdits) = withContext(Dispatchers.IO) { attachments.screenshot(id, edits) }
  override suspend fun prepareDiagnostic(draft: SupportDraft) = withContext(Dispatchers.IO) { checkOwner(draft.accountScope); attachments.diagnostic(draft) }

  override suspend fun details(id: String) = run {
    // UUID.fromString throws on a malformed id, so only UUID-shaped ids reach the URL path;
    // withdraw applies the same guard.
    UUID.fromString(id)
    SupportReportJson.detail(JSONObject(request("GET", "/$id")))
  }
  override suspend fun submitWithProgress(draft: SupportDraft, progress: (SupportUploadProgress) -> Unit): SupportReceipt {
    require(SupportReportPrivacy.valid(draft)) { "请填写问题描述（最多 2000 字）" }
    checkOwner(draft.accountScope)
    // Equality with the reviewed form proves the upload preview still matches the draft; any
    // difference refuses submission.
    require(draft == SupportReportPrivacy.reviewed(draft)) { "内容已变化，请重新检查上传预览" }
    // Submission passes draft.accountScope as expectedOwner, so request rejects it if the session
    // switched accounts after the check above.
    val submitting = draft.copy(submissionAttempted = true)
    // 先保存已锁定的草稿，收到回执后才丢弃。
    saveDraft(submitting)
    // If the request or receipt parsing throws, the locked draft stays saved with submissionAttempted =
    // true.
    return SupportReportJson.receipt(JSONObject(request("POST", "", SupportReportJson.payload(submitting).toString(), draft.accountScope, progress))).also { discardDraft(submitting) }
  }
  /**
   * Each array element is parsed as a receipt; one malformed element fails the whole list.
   */
  override suspend fun history(): List<SupportReceipt> = JSONArray(request("GET", "")).let { arr -> List(arr.length()) { SupportReportJson.receipt(arr.getJSONObject(it)) } }
  override suspend fun withdraw(id: String) { UUID.fromString(id); request("DELETE", "/$id") }
  /**
   * A blank owner always fails, even if the session's userId were blank too.
   */
  private fun checkOwner(owner: String) { check(owner.isNotBlank() && sessions.currentAccountState()?.userId == owner) { "登录账号已改变，请返回并重新打开反馈；原账号的草稿不会发送给新账号" } }

  /**
   * Config, token and owner are read once, and the token is compared again before connecting.
   * Every status error comes from error(), an IllegalStateException, so it passes through the
   * IOException catch with its own message.
   */
  private suspend fun request(method: String, suffix: String, body: String? = null, expectedOwner: String? = null, progress: (SupportUploadProgress) -> Unit = {}): String = withContext(Dispatchers.IO) {
    val cfg = loadCloudBrokerConfig(app) ?: error("反馈服务未配置，可先导出本地报告")
    val token = sessions.currentBearerToken() ?: error("请先在云盘与备份中登录 winNS")
    val owner = sessions.currentAccountState()?.userId ?: error("请重新登录 winNS")
    expectedOwner?.let { check(it == owner) { "登录账号已改变，请重新创建反馈" } }
    check(sessions.currentBearerToken() == token) { "登录状态已改变，请重试" }
    val connection = URI("${cfg.baseUrl}/api/v1/support/reports$suffix").toURL().openConnection() as HttpURLConnection
    try {
      connection.apply { instanceFollowRedirects = false; connectTimeout = 10_000; readTimeout = 30_000; requestMethod = method; setRequestProperty("Authorization", "Bearer $token"); setRequestProperty("Accept", "application/json") }
      // The cap is 3 MiB of UTF-8 bytes (3,145,728). Bytes go out in 16 KiB chunks: 40,000 bytes
      // are written as 16,384, 16,384 and 7,232, with progress after each. Owner and token are
      // rechecked before every chunk, so signing out mid-upload stops it.
      body?.let { val bytes = it.toByteArray(); require(bytes.size <= 3 * 1024 * 1024) { "反馈超过 3 MiB，请减少附件" }; connection.setRequestProperty("Content-Type", "application/json; charset=utf-8"); connection.doOutput = true; connection.setFixedLengthStreamingMode(bytes.size); progress(SupportUploadProgress(0, bytes.size.toLong())); connection.outputStream.use { out -> var offset = 0; while (offset < bytes.size) { checkOwner(owner); check(sessions.currentBearerToken() == token) { "登录状态已改变，请重新打开反馈" }; val size = minOf(16 * 1024, bytes.size - offset); out.write(bytes, offset, size); offset += size; progress(SupportUploadProgress(offset.toLong(), bytes.size.toLong())) } }; progress(SupportUploadProgress(bytes.size.toLong(), bytes.size.toLong(), awaitingResponse = true) ) }
      // Redirects are not followed, so a 3xx status lands in the final branch as unconfirmed.
      if (connection.responseCode !in 200..299) {
        val code = connection.responseCode
        when {
          code == 401 || code == 403 -> error("登录已失效或没有权限，请重新登录 winNS")
          code == 404 || code == 503 -> error("反馈服务尚未开放，可先保存或导出本地报告")
          code == 409 -> error("报告内容与已有提交不一致，请查看我的反馈")
          code == 413 -> error("反馈附件超过服务端限制，请查看我的反馈确认是否已接收")
          code == 400 || code == 429 -> error(SupportReportJson.errorMessage(connection.responseCode, SupportReportJson.errorCode(connection.errorStream)))
          else -> error("提交结果未确认，请保留当前页面重试，或查看我的反馈；不会自动重复上传")
        }
      }
      // The owner and token are checked again after the body is read, so a response that arrives
      // after an account change is not returned.
      connection.inputStream.use { SupportReportJson.readResponse(it).also { check(sessions.currentBearerToken() == token) { "登录状态已改变，请重新打开我的反馈" }; checkOwner(owner) } }
    } catch (e: IOException) {
      // Network failures during connect, upload or read are reported as an unconfirmed result, not
      // a failure, because the server may already have the report.
      error("网络连接失败，结果未确认；可在此重试或查看我的反馈")
    } finally { connection.disconnect() }
  }
}
