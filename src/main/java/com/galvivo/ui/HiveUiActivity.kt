/*
 * Runs a generic host Activity for platform screens and passes its callbacks to the
 * OnActivityLifecycle given at launch. launch stores that lifecycle in an in-memory map under a
 * new numeric id sent in the intent. onCreate looks it up, and results, permission answers, back
 * presses and finish go to the same object. onDestroy removes the entry, so a host restored in a
 * new process finds nothing and closes.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The host Activity of the platform's screens: [launch] starts it with a [OnActivityLifecycle]
 * that fills it, and it forwards its creation and destruction to that lifecycle.
 * Extras: `hive_ui_activity_orientation` (requested orientation), `hive_ui_clear_background`.
 */
class HiveUiActivity : Activity() {
    private var lifecycle: OnActivityLifecycle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.hasExtra(EXTRA_ORIENTATION)) requestedOrientation = intent.getIntExtra(EXTRA_ORIENTATION, requestedOrientation)
        if (intent.getBooleanExtra(EXTRA_CLEAR_BACKGROUND, false)) window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // A missing id reads as -1, which launch never assigns because ids start at 1, so the
        // lookup gives null.
        lifecycle = lifecycles[intent.getIntExtra(EXTRA_ID, -1)]
        // A host recreated without its lifecycle (e.g. after the process died) has nothing to show.
        lifecycle?.onCreate(this, savedInstanceState) ?: finish()
    }

    override fun finish() {
        // Flags the lifecycle before closing, so later code such as its onDestroy can tell the
        // host was closed through finish.
        lifecycle?.isCalledFinish = true
        super.finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // With no lifecycle, the back key just closes the host.
        lifecycle?.onBackPressed(this) ?: finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        lifecycle?.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        lifecycle?.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        lifecycle?.onDestroy(this)
        // The entry is removed only after the lifecycle's onDestroy has run, so each lifecycle is
        // kept only while its host exists.
        lifecycles.remove(intent.getIntExtra(EXTRA_ID, -1))
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_ID = "hive_ui_lifecycle_id"
        private const val EXTRA_ORIENTATION = "hive_ui_activity_orientation"
        private const val EXTRA_CLEAR_BACKGROUND = "hive_ui_clear_background"
        private val ids = AtomicInteger()
        private val lifecycles = ConcurrentHashMap<Int, OnActivityLifecycle>()

        fun launch(context: Context, lifecycle: OnActivityLifecycle) = launch(context, Intent(), lifecycle)

        fun launch(context: Context, intent: Intent, lifecycle: OnActivityLifecycle) {
            val id = ids.incrementAndGet()
            lifecycles[id] = lifecycle
            intent.setClass(context, HiveUiActivity::class.java).putExtra(EXTRA_ID, id)
            // A context that is not an Activity, such as the application, can start an Activity
            // only in a new task.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
