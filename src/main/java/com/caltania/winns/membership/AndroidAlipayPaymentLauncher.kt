/*
 * Starts a membership checkout. launchCheckout accepts only an HTTPS URL on one fixed host and
 * checkout path. It then fetches the checkout JSON in a coroutine, sending the stored bearer
 * token. When the response names the ALIPAY_APP channel with an order string, it runs the Alipay
 * SDK's PayTask. The SDK's resultStatus picks a toast, and for two codes it also refreshes the
 * order through MembershipPort and then calls onRefreshNeeded. Any other response, and any
 * exception, opens the same URL in a browser through fallbackToBrowser.
 */
package com.caltania.winns.membership

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.alipay.sdk.app.PayTask
import dev.obnofen.core.domain.MembershipPort
import dev.obnofen.data.cloudauth.AndroidWinnsBearerSessionStore
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AndroidAlipayPaymentLauncher {

    /**
     * Returns true as soon as the URL passes the checks and the coroutine is launched, before any
     * network call finishes. False means nothing was started. For example, port 8443 or a path
     * outside /api/v1/membership/checkout/ returns false.
     */
    fun launchCheckout(
        activity: Activity,
        scope: CoroutineScope,
        membershipPort: MembershipPort?,
        checkoutUrl: String,
        onRefreshNeeded: (() -> Unit)?,
    ): Boolean {
        // A URL the URI constructor rejects returns false instead of throwing.
        val uri = runCatching { URI(checkoutUrl) }.getOrNull() ?: return false
        if (
            uri.scheme == "https" &&
            uri.host == "pay.example" &&
            uri.port in listOf(-1, 443) &&
            uri.userInfo == null &&
            uri.fragment == null &&
            uri.path.startsWith("/api/v1/membership/checkout/")
        ) {
            scope.launch {
                var checkoutResponse: JSONObject? = null
                try {
                    // If reading the token fails, the token is null and the request goes out with
                    // no Authorization header.
                    val bearerToken = runCatching {
                        AndroidWinnsBearerSessionStore(activity.applicationContext).currentBearerToken()
                    }.getOrNull()

                    checkoutResponse = withContext(Dispatchers.IO) {
                        val connection = uri.toURL().openConnection() as HttpURLConnection
                        try {
                            // Redirects are not followed, so a 3xx status takes the non-2xx branch
                            // and yields null, which leads to the browser fallback.
                            connection.instanceFollowRedirects = false
                            connection.connectTimeout = 10_000
                            connection.readTimeout = 15_000
                            connection.requestMethod = "GET"
                            connection.setRequestProperty("Accept", "application/json")
                            if (bearerToken != null) {
                                connection.setRequestProperty("Authorization", "Bearer $bearerToken")
                            }
                            val statusCode = connection.responseCode
                            // HttpURLConnection can return a null errorStream, which the safe call
                            // on the next line turns into a null body.
                            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
                            val bodyText = stream?.use { it.bufferedReader(Charsets.UTF_8).readText() }
                            // Only a successful response is parsed; the error body is read and discarded
                            if (statusCode in 200..299) JSONObject(bodyText.orEmpty()) else null
                        } finally {
                            connection.disconnect()
                        }
                    }

                    // optString returns an empty string for a missing key, so a response without
                    // channel fails the ALIPAY_APP check and falls back to the browser.
                    val channel = checkoutResponse?.optString("channel")
                    val params = checkoutResponse?.optJSONObject("params")
                    val orderStr = params?.optString("orderStr")
                    val orderId = checkoutResponse?.optString("orderId")
                    
                    Log.i("WinNsPay", "checkout response: status=${checkoutResponse != null}, channel=$channel, orderId=$orderId, orderStrLen=${orderStr?.length}")

                    if (channel == "ALIPAY_APP" && !orderStr.isNullOrBlank()) {
                        Log.i("WinNsPay", "Invoking Alipay PayTask with orderStr: $orderStr")
                        // payV2 blocks until the Alipay flow ends, so it runs on the IO
                        // dispatcher. Its map result is read back in the launching scope's
                        // context, where the toasts are shown.
                        val result = withContext(Dispatchers.IO) {
                            val payTask = PayTask(activity)
                            payTask.payV2(orderStr, true)
                        }
                        
                        val resultStatus = result?.get("resultStatus")
                        val resultKeyVal = result?.get("result")
                        val memo = result?.get("memo")
                        Log.i("WinNsPay", "Alipay PayTask returned: resultStatus=$resultStatus, memo=$memo, result=$resultKeyVal")

                        when (resultStatus) {
                            "9000" -> {
                                Toast.makeText(activity, "支付成功，正在开通会员...", Toast.LENGTH_SHORT).show()
                                // The refresh runs only when both a port and a non-blank orderId
                                // exist. runCatching discards any refresh failure, so
                                // onRefreshNeeded is still invoked.
                                if (membershipPort != null && !orderId.isNullOrBlank()) {
                                    withContext(Dispatchers.IO) {
                                        runCatching { membershipPort.refreshOrder(orderId) }
                                    }
                                }
                                onRefreshNeeded?.invoke()
                            }
                            "6001" -> {
                                Toast.makeText(activity, "支付已取消", Toast.LENGTH_SHORT).show()
                            }
                            "8000" -> {
                                // Handled like "9000" apart from the toast text: the order is
                                // refreshed and the callback invoked.
                                Toast.makeText(activity, "支付结果确认中...", Toast.LENGTH_SHORT).show()
                                if (membershipPort != null && !orderId.isNullOrBlank()) {
                                    withContext(Dispatchers.IO) {
                                        runCatching { membershipPort.refreshOrder(orderId) }
                                    }
                                }
                                onRefreshNeeded?.invoke()
                            }
                            else -> {
                                // Parsing result as JSON may fail or lack the nested object;
                                // either case gives null. The text then falls through to memo, and
                                // then to a generic message carrying the status. For example, an
                                // unknown status with a blank memo and no sub_msg shows the
                                // generic text ending in that status in parentheses.
                                val subMessage = runCatching {
                                    val resultObj = JSONObject(resultKeyVal.orEmpty()).optJSONObject("alipay_trade_app_pay_response")
                                    resultObj?.optString("sub_msg")?.takeIf { !it.isNullOrBlank() }
                                }.getOrNull()
                                
                                val errorText = subMessage ?: memo?.takeIf { !it.isNullOrBlank() } ?: "支付未完成 ($resultStatus)"
                                Toast.makeText(activity, errorText, Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        Log.w("WinNsPay", "Non-Alipay response, falling back to browser: json=$checkoutResponse")
                        fallbackToBrowser(activity, checkoutUrl)
                    }
                } catch (e: Exception) {
                    Log.e("WinNsPay", "Error in launchCheckout", e)
                    fallbackToBrowser(activity, checkoutUrl)
                }
            }
            return true
        }
        return false
    }

    /**
     * Opens the URL with a browsable VIEW intent. runCatching swallows a failure such as no
     * matching activity, so the caller is not told.
     */
    private fun fallbackToBrowser(activity: Activity, checkoutUrl: String) {
        runCatching {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl)).addCategory(Intent.CATEGORY_BROWSABLE),
            )
        }
    }
}
