package com.drataro.mch.ui.base

import android.util.Log

import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity<V, P> : AppCompatActivity() {
    /** The analytics service is not rebuilt: the event and its attributes go to the log. */
    fun logCustomEvent(name: String, attributes: Map<String, String>) {
        Log.i("CustomEvent", "$name $attributes")
    }
}
