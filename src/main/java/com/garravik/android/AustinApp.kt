/*
 * Application object that lazily builds one GeckoRuntime with remote debugging off and a
 * LocalHtmlServer over an imported-html folder in app storage.
 */
package com.garravik.android

import android.app.Application
import java.io.File
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoRuntimeSettings

class AustinApp : Application() {
    internal val htmlPages: LocalHtmlServer by lazy { LocalHtmlServer(File(filesDir, "imported-html")) }
    val runtime: GeckoRuntime by lazy {
        GeckoRuntime.create(this, GeckoRuntimeSettings.Builder()
            .remoteDebuggingEnabled(false)
            .build())
    }

    /**
     * Start failures are swallowed, so launch continues.
     */
    override fun onCreate() { super.onCreate(); runCatching { htmlPages.start() } }
}
