package com.galvivo.repayment

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.auth.AuthNetwork
import com.galvivo.auth.AuthWebLifecycle
import com.galvivo.ui.HiveUiActivity

/** The repayment page a refunded user sees on sign-in (the user repays what was refunded). */
class Repayment(private val activity: Activity?) {
    fun interface RepaymentListener { fun onRepaymentFinish(result: ResultAPI) }

    /** Opens the page on the main thread; when it closes the sign-in goes on as a refund user's. */
    fun show(listener: RepaymentListener) {
        Handler(Looper.getMainLooper()).post {
            HiveUiActivity.launch(activity ?: HiveActivity.getRecentActivity(), object : AuthWebLifecycle(AuthNetwork.pageUrl("repayment/page")) {
                override fun onScheme(uri: Uri) = onClosed()
                override fun onClosed() = listener.onRepaymentFinish(ResultAPI(ResultAPI.Code.RefundUser, "repayment closed"))
            })
        }
    }
}
