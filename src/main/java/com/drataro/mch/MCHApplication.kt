/*
 * Keeps the application object as a process-wide context and starts Realm before any activity or
 * helper uses it.
 */
package com.drataro.mch

import android.app.Application
import android.content.Context

import io.realm.Realm

class MCHApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        context = this
        Realm.init(this)
    }

    companion object {
        lateinit var context: Context
    }
}
