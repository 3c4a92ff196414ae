/*
 * Draws the page's load progress as a horizontal bar over the web content. The view does not
 * listen for progress itself, so its owner must pass each new value to onProgressChanged.
 */
package com.drataro.mch.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.widget.ProgressBar

/** A WebView with a bar on top that shows the page's load progress. */
class ProgressWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)

    init {
        // The WebView's AbsoluteLayout parameters place the bar at the top-left, full width and 8
        // pixels high.
        @Suppress("DEPRECATION")
        addView(progressBar, LayoutParams(LayoutParams.MATCH_PARENT, 8, 0, 0))
    }

    fun onProgressChanged(newProgress: Int) {
        progressBar.progress = newProgress
        // The bar hides at 100 or more, and any lower value shows it again.
        progressBar.visibility = if (newProgress >= 100) GONE else VISIBLE
    }
}
