package com.valdario

import android.app.Application

class UIApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Created before any activity starts, so its activity callbacks know the current activity
        // from the first screen on.
        appOpenManager = AppOpenManager(this)
    }

    companion object {
        /**
         * Null until onCreate above runs. The tests reach the app's one manager through here.
         */
        var appOpenManager: AppOpenManager? = null
    }
}
