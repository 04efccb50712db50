/*
 * Converts support reports between domain objects and JSON, and reads server response bodies
 * within size limits. payload builds the outgoing request body, and draft rebuilds a local draft
 * from that same shape. receipt and detail parse server replies. errorCode reads a known error
 * code from an error body, and errorMessage turns the HTTP status and that code into text for the
 * user. stringMap and objects turn an absent or null field into an empty map or list.
 */
package com.caltania.winns.captures

import dev.obnofen.core.domain.SupportAttachment
import dev.obnofen.core.domain.SupportAttachmentInfo
import dev.obnofen.core.domain.SupportDraft
import dev.obnofen.core.domain.SupportReceipt
import dev.obnofen.core.domain.SupportReply
import dev.obnofen.core.domain.SupportReportDetail
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream

object SupportReportJson {
    const val MAX_RESPONSE_BYTES = 2 * 1024 * 1024

    fun readResponse(input: InputStream): String {
        // Reading one byte past the limit is how an oversized body is detected: 2,097,152 bytes
        // pass, while 2,097,153 make error() throw IllegalStateException.
        val bytes = input.readNBytes(MAX_RESPONSE_BYTES + 1)
        if (bytes.size > MAX_RESPONSE_BYTES) error("反馈服务响应过大")
        return String(bytes, Charsets.UTF_8)
    }

    /**
     * Yields a code only when the body is at most 8192 bytes, parses as a JSON object and its
     * "code" is in the allowed set. Anything else gives null, including a null stream, a parse
     * failure or an unknown code. use() closes the stream in every case.
     */
    fun errorCode(input: InputStream?): String? = runCatching {
        input?.use { stream ->
            val bytes = stream.readNBytes(8193)
            // An oversized body yields null instead of a truncated body being parsed.
            if (bytes.size > 8192) return@use null
            JSONObject(String(bytes, Charsets.UTF_8)).optString("code").takeIf { code ->
                code in setOf(
                    "REPORT_STORAGE_LIMIT",
                    "REPORT_RATE_LIMIT",
                    "INVALID_ATTACHMENT",
                    "INVALID_RUNTIME_CONTEXT",
                )
            }
        }
    }.getOrNull()

    /**
     * Branch order matters: the code-specific 429 and 400 cases come before the generic 429 case.
     * For example, 429 with a null code gets the generic limit message, and 400 with an unlisted
     * code falls to else.
     */
    fun errorMessage(status: Int, code: String?): String = when {
        status == 429 && code == "REPORT_STORAGE_LIMIT" -> "账号保留的附件空间已满，请在“我的反馈”撤回不再需要的旧报告，再重试当前草稿"
        status == 429 && code == "REPORT_RATE_LIMIT" -> "近 24 小时提交次数已达上限，请稍后重试；本机草稿已保留"
        status == 429 -> "服务器限制了本次提交；草稿已保留，请查看我的反馈和现有附件占用，稍后再试"
        status == 400 && code == "INVALID_ATTACHMENT" -> "服务器拒绝了本次附件：格式、尺寸或校验不符合要求。草稿已保留；请先查我的反馈，需要重新准备时可明确删除本机草稿"
        status == 400 && code == "INVALID_RUNTIME_CONTEXT" -> "服务器拒绝了本次运行快照：字段格式不符合要求。草稿已保留；请先查我的反馈，需要移除快照时可明确删除本机草稿后重建"
        else -> "服务器明确拒绝了本次请求内容。草稿已保留，不会自动重发；请查看我的反馈并检查版本兼容性"
    }

    /**
     * accountScope and submissionAttempted are never sent, so draft() on this output takes the
     * owner from its argument and submissionAttempted falls back to false.
     */
    fun payload(draft: SupportDraft): JSONObject = JSONObject()
        .put("schemaVersion", 2)
        .put("consentVersion", "support-v2")
        .put("requestId", draft.requestId)
        .put("category", draft.category)
        .put("description", draft.description)
        .put("reproduction", draft.reproduction)
        .put("diagnostics", JSONObject(draft.diagnostics))
        .put("runtimeContext", JSONObject(draft.runtimeContext))
        .put("attachments", JSONArray(draft.attachments.map { attachment ->
            JSONObject()
                .put("id", attachment.id)
                .put("kind", attachment.kind)
                .put("mimeType", attachment.mimeType)
                .put("contentBase64", attachment.contentBase64)
                .put("sha256", attachment.sha256)
        }))

    /**
     * The required text fields and every attachment field use getString, so a missing one throws
     * JSONException. Missing diagnostics, runtimeContext or attachments become empty.
     */
    fun draft(json: JSONObject, owner: String): SupportDraft = SupportDraft(
        requestId = json.getString("requestId"),
        category = json.getString("category"),
        description = json.getString("description"),
        reproduction = json.getString("reproduction"),
        diagnostics = stringMap(json.optJSONObject("diagnostics")),
        accountScope = owner,
        runtimeContext = stringMap(json.optJSONObject("runtimeContext")),
        attachments = objects(json.optJSONArray("attachments")).map { item ->
            SupportAttachment(
                id = item.getString("id"),
                kind = item.getString("kind"),
                mimeType = item.getString("mimeType"),
                contentBase64 = item.getString("contentBase64"),
                sha256 = item.getString("sha256"),
            )
        },
        submissionAttempted = json.optBoolean("submissionAttempted", false),
    )

    fun receipt(json: JSONObject): SupportReceipt = SupportReceipt(
        id = json.getString("id"),
        status = json.getString("status"),
        createdAt = json.getString("createdAt"),
        expiresAt = json.getString("expiresAt"),
    )

    /**
     * The receipt fields are required, and the report text fields default to empty strings. For
     * fixVersion, a value that reads as the text "null" becomes an empty string.
     */
    fun detail(json: JSONObject): SupportReportDetail = SupportReportDetail(
        receipt = receipt(json),
        category = json.optString("category"),
        description = json.optString("description"),
        reproduction = json.optString("reproduction"),
        diagnostics = stringMap(json.optJSONObject("diagnostics")),
        runtimeContext = stringMap(json.optJSONObject("runtimeContext")),
        attachments = objects(json.optJSONArray("attachments")).map { item ->
            SupportAttachmentInfo(
                id = item.getString("id"),
                kind = item.getString("kind"),
                mimeType = item.getString("mimeType"),
                sizeBytes = item.getLong("sizeBytes"),
                sha256 = item.getString("sha256"),
            )
        },
        replies = objects(json.optJSONArray("replies")).map { item ->
            SupportReply(
                id = item.getString("id"),
                message = item.getString("message"),
                createdAt = item.getString("createdAt"),
                fixVersion = item.optString("fixVersion").takeUnless { it == "null" }.orEmpty(),
            )
        },
    )

    /**
     * The key order follows keys(). A null object gives an empty map.
     */
    private fun stringMap(json: JSONObject?): Map<String, String> = json?.let { value ->
        value.keys().asSequence().associateWith { key -> value.getString(key) }
    }.orEmpty()

    /**
     * getJSONObject throws JSONException if any element is not an object.
     */
    private fun objects(array: JSONArray?): List<JSONObject> = array?.let { value ->
        List(value.length()) { index -> value.getJSONObject(index) }
    }.orEmpty()
}
