/*
 * Keeps a browser's tab list and its link to a built-in GeckoView web extension that runs
 * automation, and exposes both as Compose state for the UI. start restores saved tabs and then
 * installs the extension. Once it is installed, the extension's message, action and tab delegates
 * are set and each existing tab is bound to it. Status messages from the one accepted port update
 * the running, recording, paused and log state, and command, downloadState and importMacros post
 * numbered JSON messages back. Tab changes call persist, which saves up to 20 web tabs for the
 * next start.
 */
package com.garravik.android

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import org.json.JSONArray
import org.json.JSONObject
import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSessionSettings
import org.mozilla.geckoview.WebExtension

class BrowserModel(app: Application) : AndroidViewModel(app) {
    companion object { const val EXTENSION_ID = "garravik-android@garravik.com" }
    /**
     * Throws ClassCastException unless the Application is an AustinApp.
     */
    val runtime = (app as AustinApp).runtime
    private val prefs = app.getSharedPreferences("browser", Context.MODE_PRIVATE)
    /**
     * selected is an index into tabs. current yields null when it is out of range, and select
     * ignores any index that does not exist.
     */
    val tabs = mutableStateListOf<BrowserTab>(); var selected by mutableIntStateOf(0); var panel: GeckoSession? by mutableStateOf(null); var panelVisible by mutableStateOf(false)
    var message by mutableStateOf("Starting browser…"); var ready by mutableStateOf(false); var running by mutableStateOf(false); var recording by mutableStateOf(false); var paused by mutableStateOf(false); var licensePrompt by mutableStateOf(false); var logs by mutableStateOf("")
    /**
     * sequence gives each outgoing message a new id, starting at 1. handler moves extension
     * callbacks onto the main thread before they touch Compose state.
     */
    var profile by mutableStateOf("default"); private var extension: WebExtension? = null; private var port: WebExtension.Port? = null; internal var action: WebExtension.Action? = null; private var sequence = 0; private val handler = Handler(Looper.getMainLooper())
    /**
     * configureSession runs on every session as it is created, so it must be set before start to
     * reach restored tabs.
     */
    var configureSession: ((GeckoSession) -> Unit)? = null; var installDownloads: ((WebExtension) -> Unit)? = null; var openHtmlFile: (() -> Unit)? = null; var showDownloads: (() -> Unit)? = null
    val current: BrowserTab? get() = tabs.getOrNull(selected)
    fun start() {
        // Calling start again once tabs exist does nothing.
        if (tabs.isNotEmpty()) return
        // Missing or malformed saved JSON falls back to an empty list.
        val saved = runCatching { JSONArray(prefs.getString("tabs", "[]")) }.getOrDefault(JSONArray())
        // Restores at most 20 tabs without activating them; missing fields default to about:blank
        // and the default profile.
        for (i in 0 until saved.length().coerceAtMost(20)) { val o = saved.getJSONObject(i); addTab(o.optString("url", "about:blank"), o.optString("profile", "default"), false, true) }
        // select(0) runs in both cases, marking the first tab active and taking its profile.
        if (tabs.isEmpty()) addTab("https://example.org"); select(0)
        runtime.webExtensionController.ensureBuiltIn("resource://android/assets/extension/", EXTENSION_ID).accept({ installed ->
            handler.post {
                // A null result leaves extension unset, so tabs stay unbound.
                val extension = installed ?: run { message = "Extension installation returned no extension"; return@post }
                this.extension = extension
            extension.setMessageDelegate(object : WebExtension.MessageDelegate {
                override fun onConnect(newPort: WebExtension.Port) {
                    val sender = newPort.sender
                    // Accept only ports opened by this extension's own pages, not by content scripts
                    if (sender.webExtension.id != EXTENSION_ID || sender.session != null || sender.environmentType != WebExtension.MessageSender.ENV_TYPE_EXTENSION) { newPort.disconnect(); return }
                    // A later valid port replaces the current one; the identity checks below then
                    // ignore the old port.
                    port = newPort; ready = true; message = "Ready"
                    newPort.setDelegate(object : WebExtension.PortDelegate {
                        override fun onPortMessage(message: Any, sourcePort: WebExtension.Port) {
                            if (port != sourcePort) return
                            val data = message as? JSONObject ?: return
                            if (data.optString("type") == "status") {
                                // paused is true if either the playback or the recording flag is
                                // set.
                                ready = true; running = data.optBoolean("running"); recording = data.optBoolean("recording"); paused = data.optBoolean("paused") || data.optBoolean("recordingPaused")
                                // Log entries are joined with newlines; a status with no log
                                // clears logs.
                                val log = data.optJSONArray("log"); logs = log?.let { array -> (0 until array.length()).joinToString("\n") { index -> array.optString(index) } }.orEmpty()
                                // If the app went to the background while work is still reported,
                                // suspend is sent again.
                                if (!foreground && (running || recording)) command("suspend")
                                // For example, running with loop 3 and not paused gives "Playing ·
                                // loop 3"; recording while paused gives "Recording paused".
                                this@BrowserModel.message = if (recording) { if (paused) "Recording paused" else "Recording" } else if (running) { if (paused) "Playback paused" else "Playing · loop ${data.optInt("loop")}" } else "Ready"
                            }
                            if (data.optBoolean("licenseRequired")) licensePrompt = true
                            // Only an explicit ok of false shows an error; messages without ok
                            // leave the message unchanged.
                            if (data.has("ok") && !data.optBoolean("ok")) this@BrowserModel.message = data.optString("error", "Action failed")
                        }
                        // A disconnect from a port that has already been replaced is ignored.
                        override fun onDisconnect(sourcePort: WebExtension.Port) { if (port == sourcePort) { port = null; ready = false; message = "Automation disconnected" } }
                    })
                        // On each new connection the extension is told the current foreground
                        // state.
                        command(if (foreground) "resume" else "suspend")
                }
            }, "garravik_android")
            extension.setActionDelegate(object : WebExtension.ActionDelegate {
                // Only the global action, with no session, is kept; togglePanel clicks it.
                override fun onBrowserAction(source: WebExtension, session: GeckoSession?, action: WebExtension.Action) { if (session == null) this@BrowserModel.action = action }
                override fun onTogglePopup(source: WebExtension, action: WebExtension.Action): GeckoResult<GeckoSession>? {
                    // Once a panel exists, it is reused: visibility flips and no new session is
                    // returned.
                    panel?.let { session -> panelVisible = !panelVisible; return null }
                    val session = GeckoSession(); configureSession?.invoke(session); session.open(runtime); panel = session; panelVisible = true
                    return GeckoResult.fromValue(session)
                }
            })
            extension.setTabDelegate(object : WebExtension.TabDelegate {
                override fun onNewTab(source: WebExtension, details: WebExtension.CreateTabDetails): GeckoResult<GeckoSession> {
                    // The new tab inherits the current tab's profile. It is activated unless
                    // details.active is explicitly false, so null counts as active. No URL is
                    // loaded here.
                    val created = addTab(null, current?.profile ?: profile, details.active != false, true); return GeckoResult.fromValue(created.session)
                }
            })
            // Tabs created before installation were skipped by bindExtension, so they are bound
            // now.
            tabs.forEach(::bindExtension)
            installDownloads?.invoke(extension)
            }
        }, {
            handler.post { message = "Extension installation failed. Check the installed build." }
        })
    }
    /**
     * Does nothing until the extension is installed.
     */
    private fun bindExtension(tab: BrowserTab) {
        val extension = extension ?: return
        tab.session.webExtensionController.setTabDelegate(extension, object : WebExtension.SessionTabDelegate {
            // Closing is always allowed and goes through close, so the selection and saved tabs
            // update.
            override fun onCloseTab(source: WebExtension, session: GeckoSession): GeckoResult<AllowOrDeny> { close(tab); return GeckoResult.fromValue(AllowOrDeny.ALLOW) }
            override fun onUpdateTab(source: WebExtension, session: GeckoSession, details: WebExtension.UpdateTabDetails): GeckoResult<AllowOrDeny> {
                // If the tab is gone, indexOf returns -1 and select ignores it.
                if (details.active == true) select(tabs.indexOf(tab)); return GeckoResult.fromValue(AllowOrDeny.ALLOW)
            }
        })
    }
    /**
     * A null url loads nothing. onNewSession passes open = false and hands the unopened session
     * back to Gecko.
     */
    fun addTab(url: String? = "about:blank", context: String = profile, activate: Boolean = true, open: Boolean = true): BrowserTab {
        // The "default" profile maps to no context id; any other profile name becomes its own
        // storage context.
        val session = GeckoSession(GeckoSessionSettings.Builder().contextId(if (context == "default") null else context).build())
        val tab = BrowserTab(session, context)
        session.setNavigationDelegate(object : GeckoSession.NavigationDelegate {
            // Every location change saves the tab list.
            override fun onLocationChange(session: GeckoSession, url: String?, perms: List<GeckoSession.PermissionDelegate.ContentPermission>, hasUserGesture: Boolean) { tab.url = url ?: "about:blank"; persist() }
            override fun onCanGoBack(session: GeckoSession, value: Boolean) { tab.back = value }
            override fun onCanGoForward(session: GeckoSession, value: Boolean) { tab.forward = value }
            override fun onLoadRequest(session: GeckoSession, request: GeckoSession.NavigationDelegate.LoadRequest): GeckoResult<AllowOrDeny> {
                val uri = Uri.parse(request.uri); val allowed = uri.scheme in listOf("https", "http", "about", "moz-extension", "blob", "data"); return GeckoResult.fromValue(if (allowed) AllowOrDeny.ALLOW else AllowOrDeny.DENY)
            }
            // Pages that open new windows get an active tab in the same profile.
            override fun onNewSession(session: GeckoSession, uri: String): GeckoResult<GeckoSession> { val child = addTab(null, tab.profile, true, false); return GeckoResult.fromValue(child.session) }
        })
        session.setProgressDelegate(object : GeckoSession.ProgressDelegate { override fun onProgressChange(session: GeckoSession, progress: Int) { tab.progress = progress } })
        // Runs before open and any load, so the host's settings apply from the first page.
        configureSession?.invoke(session)
        // The tab is added before binding and selecting so its index exists; open comes before
        // loadUri.
        tabs += tab; bindExtension(tab); if (open) session.open(runtime); if (activate) select(tabs.lastIndex); if (url != null) session.loadUri(url)
        return tab
    }
    /**
     * Exactly one session is marked active in the extension, and profile follows the selected tab,
     * so new tabs default to it.
     */
    fun select(index: Int) { if (index !in tabs.indices) return; selected = index; tabs.forEachIndexed { i, tab -> runtime.webExtensionController.setTabActive(tab.session, i == index) }; profile = tabs[index].profile }
    /**
     * At least one tab always remains. Closing a tab before the selected one keeps that tab
     * selected. The selection is clamped to the new end, so closing tab 2 of 3 selects index 1.
     */
    fun close(tab: BrowserTab) { val index = tabs.indexOf(tab); tab.session.close(); tabs.remove(tab); if (index in 0 until selected) selected--; if (tabs.isEmpty()) addTab(); select(selected.coerceAtMost(tabs.lastIndex)); persist() }
    fun navigate(input: String) { val value = input.trim(); val url = if (value.startsWith("http://") || value.startsWith("https://") || value == "about:blank") value else "https://$value"; current?.session?.loadUri(url) }
    /**
     * Reloads so the page is fetched again with the new user agent mode.
     */
    fun desktopMode() { current?.let { it.desktop = !it.desktop; it.session.settings.setUserAgentMode(if (it.desktop) GeckoSessionSettings.USER_AGENT_MODE_DESKTOP else GeckoSessionSettings.USER_AGENT_MODE_MOBILE); it.session.reload() } }
    /**
     * With no panel yet, clicks the stored action; if no action has been reported, nothing
     * happens.
     */
    fun togglePanel() { if (panel != null) panelVisible = !panelVisible else action?.click() }
    /**
     * Ids come from the same counter that downloadState and importMacros use.
     */
    fun command(name: String) { val targetPort = port; if (targetPort != null) targetPort.postMessage(JSONObject().put("id", ++sequence).put("command", name)) else message = "Automation is not connected yet" }
    /**
     * Unlike command, this drops the message silently when no port is connected.
     */
    fun downloadState(url: String, state: String) { port?.postMessage(JSONObject().put("id", ++sequence).put("command", "downloadState").put("url", url).put("state", state)) }
    fun importMacros(files: JSONArray) { port?.postMessage(JSONObject().put("id", ++sequence).put("command", "importMacros").put("files", files)) }
    /**
     * foreground is cleared first, so later status reports of activity trigger another suspend.
     */
    fun suspendWork() { foreground = false; command("suspend"); persist(); message = "Stopped on leaving the app. Review the page before restarting." }
    fun resumeBrowser() { foreground = true; command("resume") }
    // 39 = cookies, caches and authentication sessions
    fun clearSites() { command("stop"); tabs.forEach { it.session.close() }; tabs.clear(); runtime.storageController.clearData(39L).accept({ addTab(); message = "Cookies, cache and saved authentication sessions cleared" }, { addTab(); message = "Could not clear browsing data" }) }
    /**
     * Read by the port delegate on connect and on each status message; starts true.
     */
    private var foreground = true
    // The runtime outlives this model, so its tab and panel sessions are closed with it.
    override fun onCleared() { tabs.forEach { it.session.close() }; panel?.close() }
    /**
     * take(20) runs before the http filter, so fewer than 20 tabs may be saved, and about:blank
     * tabs are never saved. apply writes asynchronously.
     */
    internal fun persist() { val output = JSONArray(); tabs.take(20).filter { it.url.startsWith("http") }.forEach { output.put(JSONObject().put("url", it.url).put("profile", it.profile)) }; prefs.edit().putString("tabs", output.toString()).apply() }
}
