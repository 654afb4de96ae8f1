package com.galvivo.analytics.logger

/** Logs kept back for the remote log server until the platform is set up. */
object RemoteLoggerV2 {
    internal val stackedLogs = ArrayList<String>()

    /** Drops the logs kept from before initialize; a fresh initialize starts with none. */
    fun discardStackedLog() = synchronized(stackedLogs) { stackedLogs.clear() }
}
