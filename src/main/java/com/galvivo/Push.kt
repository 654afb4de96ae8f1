package com.galvivo

/** Push notification settings. */
object Push {
    /** Whether the user takes pushes, and pushes at night. */
    class RemotePush(val isAgreeNotice: Boolean, val isAgreeNight: Boolean) {
        override fun toString() = "RemotePush(notice=$isAgreeNotice, night=$isAgreeNight)"
    }
}
