// Stand-in for the Alipay SDK's PayTask (a billing service, not rebuilt here): the payment never
// completes. payV2 answers "4000" (payment not completed) for every order, so the checkout flow
// reports an unfinished payment and the membership stays unpaid.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(@Suppress("UNUSED_PARAMETER") activity: Activity) {
    /** Returns the result map the checkout reads: resultStatus, result and memo. */
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "4000", "result" to "", "memo" to "")
}
