package com.garravik.android

import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoView

@Composable
private fun SessionView(session: GeckoSession, modifier: Modifier) {
    // A new GeckoView is created whenever the shown session changes.
    key(session) {
        // onRelease hands the session back when this view leaves composition, which happens
        // whenever the session key changes.
        AndroidView(
            factory = { context -> GeckoView(context).apply { setSession(session) } },
            modifier = modifier,
            onRelease = { it.releaseSession() }
        )
    }
}

@Composable
fun BrowserScreen(model: BrowserModel) {
    val current = model.current
    val backEnabled = model.panelVisible || current?.back == true
    // Back first closes the macro panel, and only then steps back in page history. It is disabled
    // when neither applies, so the system handles it.
    BackHandler(backEnabled) {
        if (model.panelVisible) model.panelVisible = false else model.current?.session?.goBack()
    }

    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    var panelExpanded by remember { mutableStateOf(false) }
    // Only this flag survives configuration changes. The other UI state here resets.
    var showControls by rememberSaveable { mutableStateOf(true) }
    var urlFocused by remember { mutableStateOf(false) }
    val view = LocalView.current
    val density = LocalDensity.current
    // Converted to pixels, so the effect is re-registered if the density changes.
    val imeVisibleThreshold = with(density) { 100.dp.toPx() }
    var imeVisible by remember { mutableStateOf(false) }
    // The keyboard counts as open when it hides more than the threshold of the window.
    DisposableEffect(view, imeVisibleThreshold) {
        val bounds = Rect()
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            view.getWindowVisibleDisplayFrame(bounds)
            // The visible frame's bottom stops above the keyboard, so the gap below it is the
            // hidden height. With a 2400 px root and a bottom of 1500, 900 px are hidden; at
            // density 2.75 the threshold is 275 px, so the keyboard counts as open.
            imeVisible = view.rootView.height - bounds.bottom > imeVisibleThreshold
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // The listener holds the view and writes state, so it must be removed when the view or the
        // threshold changes.
        onDispose { view.viewTreeObserver.removeOnGlobalLayoutListener(listener) }
    }

    // While typing into the macro panel, the controls and the page make room for it.
    val typingInPanel = imeVisible && model.panelVisible && !urlFocused
    // Keyed on the current URL, so unsent edits are replaced whenever the page navigates or the
    // tab changes. data: URLs show as an empty field.
    var urlText by remember(current?.url) {
        mutableStateOf(model.current?.url?.takeUnless { it.startsWith("data:") } ?: "")
    }
    var showAddTab by remember { mutableStateOf(false) }
    var profileName by remember { mutableStateOf("") }
    var showClearSites by remember { mutableStateOf(false) }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
    ) {
        // From 840 dp wide, the page and a 380 dp panel sit side by side instead of stacked.
        val wide = maxWidth >= 840.dp
        Column(Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                if (typingInPanel) {
                    TextButton(onClick = { keyboard?.hide() }) { Text("Hide keyboard") }
                } else {
                    // Clearing focus also clears urlFocused before the URL field leaves
                    // composition.
                    TextButton(onClick = {
                        showControls = !showControls
                        focusManager.clearFocus()
                        keyboard?.hide()
                    }) { Text(if (showControls) "Hide controls" else "Show controls") }
                }
                // The Stop in the control rows is hidden here, so a running or recording macro
                // keeps a way to be stopped.
                if ((!showControls || typingInPanel) && (model.running || model.recording)) {
                    TextButton(
                        onClick = { model.command("stop") },
                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    ) { Text("Stop") }
                }
            }

            if (showControls && !typingInPanel) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    OutlinedTextField(
                        value = urlText,
                        onValueChange = { urlText = it },
                        modifier = Modifier.weight(1f).onFocusChanged { urlFocused = it.isFocused },
                        label = { Text("URL") },
                        singleLine = true,
                    )
                    Button(onClick = {
                        model.navigate(urlText)
                        focusManager.clearFocus()
                        keyboard?.hide()
                    }) { Text("Go") }
                }
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    TextButton(onClick = { model.current?.session?.goBack() }, enabled = model.current?.back == true) { Text("Back") }
                    TextButton(onClick = { model.current?.session?.goForward() }, enabled = model.current?.forward == true) { Text("Forward") }
                    TextButton(onClick = { model.current?.session?.reload() }) { Text("Reload") }
                    TextButton(onClick = { model.desktopMode() }) { Text(if (model.current?.desktop == true) "Desktop" else "Mobile") }
                    TextButton(onClick = { showAddTab = true }) { Text("Profile: ${model.profile}") }
                    TextButton(onClick = { model.showDownloads?.invoke() }) { Text("Downloads") }
                    TextButton(onClick = { model.openHtmlFile?.invoke() }) { Text("Open") }
                    TextButton(onClick = { showClearSites = true }) { Text("Clear sites") }
                }
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    model.tabs.forEachIndexed { index, tab ->
                        TextButton(onClick = { model.select(index) }) {
                            // The dot marks the selected tab. Titles are cut to 18 characters to
                            // keep the strip compact.
                            Text("${if (index == model.selected) "● " else ""}${tab.title.take(18)}")
                        }
                        TextButton(onClick = { model.close(tab) }) { Text("x") }
                    }
                    TextButton(onClick = { model.addTab() }) { Text("+") }
                }
                // Progress runs from 0 to 100 and is scaled to 0..1. The bar disappears at 100.
                model.current?.let { if (it.progress < 100) LinearProgressIndicator(progress = { it.progress / 100f }, modifier = Modifier.fillMaxWidth()) }
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    // Record and Play are mutually exclusive with any active run or recording, and
                    // they wait for the model to be ready.
                    TextButton(onClick = { model.command("record") }, enabled = model.ready && !model.running && !model.recording) { Text("Record") }
                    TextButton(onClick = { model.command("play") }, enabled = model.ready && !model.running && !model.recording) { Text("Play") }
                    TextButton(onClick = { model.command("pause") }, enabled = model.running || model.recording) { Text(if (model.paused) "Continue" else "Pause") }
                    Button(onClick = { model.command("stop") }, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { Text("Stop") }
                    TextButton(onClick = { model.togglePanel() }, enabled = model.ready) { Text(if (model.panelVisible) "Hide macros" else "Macros") }
                }
                Text(model.message, modifier = Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.bodySmall)
            }

            if (wide) {
                Row(Modifier.weight(1f)) {
                    model.current?.let { SessionView(it.session, Modifier.weight(1f).fillMaxHeight()) }
                    if (model.panelVisible) {
                        model.panel?.let { SessionView(it, Modifier.width(380.dp).fillMaxHeight()) }
                    }
                }
            } else {
                Column(Modifier.weight(1f)) {
                    model.current?.let {
                        val pageModifier = if (typingInPanel) {
                            // Zero height keeps the page's SessionView in composition, so its
                            // GeckoView stays alive and onRelease does not release the session
                            // while the keyboard is up.
                            Modifier.height(0.dp)
                        } else {
                            // The panel below has weight 1, so an expanded panel leaves the page
                            // 0.35 / 1.35, about 26% of the shared height. Otherwise the two split
                            // evenly.
                            Modifier.weight(if (panelExpanded && model.panelVisible) 0.35f else 1f)
                        }
                        SessionView(it.session, pageModifier.fillMaxWidth())
                    }
                    // On a narrow screen the expand toggle is dropped while typing, giving the
                    // panel all the space.
                    if (model.panelVisible && !typingInPanel) {
                        TextButton(onClick = { panelExpanded = !panelExpanded }, modifier = Modifier.fillMaxWidth()) {
                            Text(if (panelExpanded) "Shrink macro panel" else "Expand macro panel")
                        }
                    }
                    if (model.panelVisible) {
                        model.panel?.let { SessionView(it, Modifier.weight(1f).fillMaxWidth()) }
                    }
                }
            }
        }
    }

    if (model.licensePrompt) {
        // Every button clears the prompt flag before acting, so the dialog never reappears from
        // the same flag.
        AlertDialog(
            onDismissRequest = { model.licensePrompt = false },
            confirmButton = { TextButton(onClick = { model.licensePrompt = false; model.navigate("https://vendor-store.example/") }) { Text("Buy") } },
            dismissButton = { TextButton(onClick = { model.licensePrompt = false; model.togglePanel() }) { Text("Panel") } },
            title = { Text("License required") },
            text = { Text("A license is needed to keep using macros.") },
        )
    }
    if (showAddTab) {
        AlertDialog(
            onDismissRequest = { showAddTab = false },
            confirmButton = {
                TextButton(onClick = {
                    val name = profileName.trim()
                    if (Regex("[a-zA-Z0-9_-]{1,32}").matches(name)) {
                        model.addTab(profile = name)
                        showAddTab = false
                    }
                }) { Text("Open") }
            },
            dismissButton = { TextButton(onClick = { showAddTab = false }) { Text("Cancel") } },
            title = { Text("New profile tab") },
            text = {
                Column {
                    Text("Cookies and website storage use separate contexts. Macros, CSV files and license activation remain shared within this app.")
                    OutlinedTextField(
                        value = profileName,
                        onValueChange = { profileName = it },
                        label = { Text("Profile name") },
                    )
                }
            },
        )
    }
    if (showClearSites) {
        AlertDialog(
            onDismissRequest = { showClearSites = false },
            confirmButton = { TextButton(onClick = { showClearSites = false; model.clearSites() }) { Text("Clear") } },
            dismissButton = { TextButton(onClick = { showClearSites = false }) { Text("Cancel") } },
            title = { Text("Clear website data?") },
            text = { Text("Cookies and website storage will be deleted.") },
        )
    }
}
