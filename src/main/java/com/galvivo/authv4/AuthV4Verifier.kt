package com.galvivo.authv4

import com.galvivo.base.Property

/** Keeps whether this install's download was reported (and integrated) so it is reported once. */
internal object AuthV4Verifier {
    private const val KEY = "authv4.download_state"

    /** True when [report] asks for it and no download was reported from this install yet. */
    fun checkDownload(report: Boolean): Boolean = report && Property.INSTANCE.getValue(KEY) == null

    /** Download reported: [pendingIntegration] until the integration confirmed the device. */
    fun saveCheckDownloadResult(pendingIntegration: Boolean) {
        Property.INSTANCE.setValue(KEY, if (pendingIntegration) "reported" else "integrated")
        Property.INSTANCE.writeProperties()
    }
}
