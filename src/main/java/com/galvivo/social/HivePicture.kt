package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

/** Picks pictures with the system's image picker (e.g. for a web page's file input). */
object HivePicture {
    fun interface ChooserResultListener { fun onChooserResult(result: Array<Uri?>?) }

    private const val REQUEST_PICK = 1

    /** Opens the picker; [listener] is called once with the picked images, or null when none was picked. */
    fun getPictureFromChooser(listener: ChooserResultListener) {
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), object : OnActivityLifecycle() {
            private var picked: Array<Uri?>? = null

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                if (savedInstanceState != null) return // recreated: the picker is already open
                val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                activity.startActivityForResult(Intent.createChooser(pick, null), REQUEST_PICK)
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                if (requestCode != REQUEST_PICK) return
                if (resultCode == Activity.RESULT_OK && data != null) {
                    picked = data.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
                        ?: data.data?.let { arrayOf<Uri?>(it) }
                }
                activity.finish()
            }

            override fun onDestroy(activity: Activity) {
                LoggerImpl.d("[HivePicture] picked: ${picked?.size ?: 0}")
                listener.onChooserResult(picked)
            }
        })
    }
}
