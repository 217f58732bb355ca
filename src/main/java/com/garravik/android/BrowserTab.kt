/*
 * Pairs one GeckoSession with its profile name and a random id, and keeps the tab's address,
 * title, progress, navigation flags and desktop mode in Compose state so readers recompose on
 * change.
 */
package com.garravik.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import org.mozilla.geckoview.GeckoSession

class BrowserTab(val session: GeckoSession, val profile: String, val id: String = UUID.randomUUID().toString()) {
    var url by mutableStateOf("about:blank")
    var title by mutableStateOf("New tab")
    var progress by mutableIntStateOf(100)
    var back by mutableStateOf(false)
    var forward by mutableStateOf(false)
    var desktop by mutableStateOf(false)
}
