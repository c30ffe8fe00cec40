/*
 * Application class that exposes its context and a main-thread Handler through the companion, for
 * code with no Context of its own.
 */
package com.melnovio.client

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper

class CCAppClient : Application() {
    override fun onCreate() {
        super.onCreate()
        // appContext is lateinit, so reading it before this line runs throws.
        appContext = this
    }

    companion object {
        lateinit var appContext: Context
        val mainHandler = Handler(Looper.getMainLooper())
    }
}

open class BaseActivity : Activity()

class ActivityHelper
