package com.galvivo.push

import com.galvivo.Push
import com.galvivo.base.Property

object PushImpl {
    private const val KEY_NOTICE = "push.agree_notice"
    private const val KEY_NIGHT = "push.agree_night"

    /** The push choices the user made in an agreement screen ([fromUi]) or its stored scheme. */
    fun onAgreement(fromUi: Boolean, remotePush: Push.RemotePush) {
        Property.INSTANCE.setValue(KEY_NOTICE, remotePush.isAgreeNotice.toString())
        Property.INSTANCE.setValue(KEY_NIGHT, remotePush.isAgreeNight.toString())
        Property.INSTANCE.writeProperties()
        android.util.Log.i("Push", "onAgreement(fromUi=$fromUi): $remotePush")
    }
}
