package com.galvivo.analytics.logger

/** The remote log server's logger; it keeps no logs back, so a fresh initialize has none to drop. */
object RemoteLoggerV2 {
    fun discardStackedLog() {}
}
