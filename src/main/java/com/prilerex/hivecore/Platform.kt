package com.prilerex.hivecore

/** The platform name the SDK reports to the server. */
object Platform {
    @get:JvmName("platformProp")
    val platform: String get() = "A"
    fun getPlatform(): String = platform
}
