package com.galvivo.ui.common.view

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** A framed view: a bar in the frame colour with a close button, and [content] below it. */
class HiveCustomViewBanner(context: Context, appearance: ViewAppearance, content: View, onClose: () -> Unit) : LinearLayout(context) {
    /** Colours as "#RRGGBB": the frame and its bar, the content's background, the close button. */
    class ViewAppearance(val frameColor: String, val backgroundColor: String, val closeButtonColor: String)

    init {
        orientation = VERTICAL
        val border = dp(context, 4)
        setBackgroundColor(Color.parseColor(appearance.frameColor))
        setPadding(border, 0, border, border)
        addView(closeButton(context, Color.parseColor(appearance.closeButtonColor), onClose),
            LayoutParams(dp(context, 40), dp(context, 40)).apply { gravity = Gravity.END })
        content.setBackgroundColor(Color.parseColor(appearance.backgroundColor))
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    companion object {
        internal fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()

        /** A button "✕" (content description "close") that calls [onClose]. */
        internal fun closeButton(context: Context, color: Int, onClose: () -> Unit): View = TextView(context).apply {
            text = "✕"
            contentDescription = "close"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(color)
            setOnClickListener { onClose() }
        }
    }
}
