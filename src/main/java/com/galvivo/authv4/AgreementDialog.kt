package com.galvivo.authv4

import android.app.Activity
import android.app.AlertDialog
import com.galvivo.authv4.AuthV4Impl.Agreement

/**
 * The agreements the server asks the user to accept: the shown items (type and page) with "Agree
 * to all" and, when some are optional, "Required only". The answer is the accepted items plus the
 * items carried by a scheme alone. Backing out cancels the setup.
 */
class AgreementDialog(
    private val activity: Activity,
    private val list: ArrayList<Agreement>,
    private val onResult: (ArrayList<Agreement>?) -> Unit,
) {
    private fun shown(agreement: Agreement) = agreement.show && !agreement.url.isNullOrBlank()

    fun show() {
        val items = list.filter(::shown)
        val text = items.joinToString("\n") {
            val mode = if (it.VIEWMODE == Agreement.ViewMode.REQUIRE) "required" else "optional"
            "• ${it.type} ($mode): ${it.url}"
        }
        val builder = AlertDialog.Builder(activity).setTitle("Terms of service").setMessage(text)
            .setPositiveButton("Agree to all") { _, _ -> onResult(list) }
            .setOnCancelListener { activity.finish(); AuthV4Impl.onSetupCanceled() }
        if (items.any { it.VIEWMODE != Agreement.ViewMode.REQUIRE }) builder.setNeutralButton("Required only") { _, _ ->
            onResult(list.filterTo(ArrayList()) { !shown(it) || it.VIEWMODE == Agreement.ViewMode.REQUIRE })
        }
        builder.show()
    }
}
