/*
 * Wraps a global-layout listener so that disposing a Compose effect removes it from the host
 * view's tree observer.
 */
package com.garravik.android

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

class GlobalLayoutListenerDisposable(
    private val hostView: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener
) : DisposableEffectResult {
    override fun dispose() {
        hostView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}
