package com.galvivo.authv4

import com.galvivo.base.Property

/** Keeps whether this install's download was reported, so it is reported once. */
internal object AuthV4Verifier {
    private const val KEY = "authv4.download_state"

    /** True when [report] asks for it and no download was reported from this install yet. */
    fun checkDownload(report: Boolean): Boolean = report && Property.INSTANCE.getValue(KEY) == null

    /** Download reported, before the integration confirmed the device ([pendingIntegration]) or after. */
    fun saveCheckDownloadResult(@Suppress("UNUSED_PARAMETER") pendingIntegration: Boolean) {
        Property.INSTANCE.setValue(KEY, "reported")
        Property.INSTANCE.writeProperties()
    }
}
