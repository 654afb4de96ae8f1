package com.prilerex.hivecore

import android.util.Base64

object StringUtil {
    /** Base64-decoded bytes, or null when [data] is not valid Base64. */
    fun toBase64Decode(data: ByteArray, flags: Int = Base64.DEFAULT): ByteArray? =
        try { Base64.decode(data, flags) } catch (e: IllegalArgumentException) { null }
}
