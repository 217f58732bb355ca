/*
 * Tests the macro features of MainActivity. These cover the status line driven by the macro
 * buttons and the extension's port messages, and where the macro panel's GeckoView sits next to
 * the page at narrow and wide widths. They also cover folder import in the panel versus folder
 * picks for pages, tab control by the extension, the licence notice, and how leaving the app or a
 * crash stops macros. Port messages, tab requests and file prompts are injected by calling the
 * delegates directly. Layout is read from the real view tree after Compose settles.
 */
package com.garravik.android

import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession.PromptDelegate.FilePrompt
import org.mozilla.geckoview.GeckoView
import org.mozilla.geckoview.WebExtension
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MacroTest {
    val ui = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = fresh(ui)
    @get:Rule val folder = TemporaryFolder()

    private val model get() = ui.activity.model
    private fun status(text: String) = ui.onNodeWithText(text).assertExists()
    /**
     * Infix and binds tighter than !=, so this reads (flags and FLAG_KEEP_SCREEN_ON) != 0.
     */
    private fun keptOn() = ui.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test fun macroControlsChangeTheStatusLine() {
        status("Ready")
        ui.onNodeWithText("Record").performClick(); status("Recording")
        ui.onNodeWithText("Pause").performClick(); status("Recording paused")
        ui.onNodeWithText("Continue").performClick(); status("Recording")
        ui.onNodeWithText("Stop").performClick(); status("Ready")
        ui.onNodeWithText("Play").performClick(); status("Playing · loop 1")
        // Playback keeps the screen on. Stopping it, even from the bar shown while controls are
        // hidden, clears the flag.
        assertTrue(keptOn())
        ui.onNodeWithText("Hide controls").performClick()
        ui.onNodeWithText("Stop").performClick()
        ui.onNodeWithText("Show controls").performClick(); status("Ready")
        assertFalse(keptOn())
        val port = model.extension.port
        // An error reply on the port replaces the status line with its error text.
        port.delegate.onPortMessage(JSONObject().put("ok", false).put("error", "Macro failed at line 3"), port)
        status("Macro failed at line 3")
        // A running status that arrives on a new Port object with the same sender leaves running
        // false.
        port.delegate.onPortMessage(JSONObject().put("type", "status").put("running", true), WebExtension.Port(port.sender))
        assertFalse(model.running)
        // After a disconnect the status line says so, and Record is disabled.
        port.delegate.onDisconnect(port); status("Automation disconnected")
        ui.onNodeWithText("Record").assertIsNotEnabled()
    }

    /** Where each GeckoView stands in the window: the page's, then the panel's. */
    private fun geckoViews(): List<Rect> {
        // Waits for Compose first, so the positions read below reflect the latest layout.
        ui.waitForIdle()
        val found = mutableListOf<Rect>()
        // Walks depth-first from the decor view and records each GeckoView's rectangle in window
        // coordinates, in visiting order. GeckoView is itself a ViewGroup, so its children are
        // walked too.
        fun visit(view: View) {
            if (view is GeckoView) found += IntArray(2).also { view.getLocationInWindow(it) }.let { Rect(it[0], it[1], it[0] + view.width, it[1] + view.height) }
            if (view is ViewGroup) (0 until view.childCount).forEach { visit(view.getChildAt(it)) }
        }
        visit(ui.activity.window.decorView)
        return found
    }

    @Test fun macrosStacksThePanelBelowThePageOnNarrowScreens() {
        ui.onNodeWithText("Macros").performScrollTo().performClick()
        val (page, panel) = geckoViews()
        // On the default narrow screen the panel shares the page's left edge and starts at or
        // below the page's bottom.
        assertEquals(page.left, panel.left); assertTrue(panel.top >= page.bottom)
        val height = panel.height()
        ui.onNodeWithText("Expand macro panel").performClick()
        // Expanding makes the panel taller and changes the button's label to Shrink.
        assertTrue(geckoViews()[1].height() > height)
        ui.onNodeWithText("Shrink macro panel").assertExists()
        ui.onNodeWithText("Hide macros").performScrollTo().performClick()
        // Hiding macros removes the panel's GeckoView, leaving only the page's.
        assertEquals(1, geckoViews().size)
    }

    /**
     * 900dp is at least 840dp, so the panel sits to the right of the page at the same top, and
     * there is no expand control.
     */
    @Config(qualifiers = "w900dp-h600dp")
    @Test fun macrosShowsThePanelBesideThePageFrom840dp() {
        ui.onNodeWithText("Macros").performClick()
        val (page, panel) = geckoViews()
        assertEquals(page.top, panel.top); assertTrue(panel.left >= page.right)
        ui.onNodeWithText("Expand macro panel").assertDoesNotExist()
    }

    private fun pickFolder(session: org.mozilla.geckoview.GeckoSession, tree: File) =
        session.promptDelegate!!.onFilePrompt(session, FilePrompt(null, FilePrompt.Type.FOLDER)).also {
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ui.activity.answerPicker(Intent().setData(TestDocuments.tree(tree))))
        }

    @Test fun importMacrosReadsTheFolderChosenInThePanel() {
        val macros = folder.newFolder("macros")
        // The leading U+FEFF byte-order mark is dropped from the imported text. notes.png is
        // skipped, while the .iim file and the nested .js file are both read, each named by its
        // path under the chosen folder.
        File(macros, "a.iim").writeText("\uFEFFURL GOTO=https://example.org")
        File(macros, "nested").mkdir(); File(macros, "nested/b.js").writeText("iimPlay('a')")
        File(macros, "notes.png").writeText("not a macro")
        ui.onNodeWithText("Macros").performScrollTo().performClick()
        val answer = pickFolder(model.panel!!, macros)
        // For the panel, the app imports the folder itself instead of returning it, so the prompt
        // is not confirmed.
        assertFalse(answer.value()!!.confirmed)
        until { model.logs.isNotEmpty() }
        assertEquals("Imported 2 macros (2 in all)", model.logs)
        val read = SelectedFiles.macros(ui.activity, TestDocuments.tree(macros))
        assertEquals(setOf("macros/a.iim" to "URL GOTO=https://example.org", "macros/nested/b.js" to "iimPlay('a')"),
            (0 until read.length()).map { read.getJSONObject(it).let { m -> m.getString("name") to m.getString("text") } }.toSet())

        // A 10 MiB file in the folder, 10485760 bytes, makes the next import fail with a message.
        File(macros, "big.txt").writeBytes(ByteArray(10 * 1024 * 1024))
        pickFolder(model.panel!!, macros)
        until { model.message.startsWith("Folder import failed") }

        val page = model.current!!.session
        // A page's folder prompt is confirmed and gets the tree URI back as its only value.
        val toPage = pickFolder(page, macros).value()!!
        assertTrue(toPage.confirmed)
        assertEquals(TestDocuments.tree(macros), (toPage.value as Array<*>).single())
    }

    @Test fun theExtensionOpensClosesAndActivatesTabs() {
        val first = model.current!!
        val tabs = model.extension.tabDelegate
        // CreateTabDetails(false) adds a tab without activating it, so the selection stays at 0.
        // Passing null activates the new tab.
        tabs.onNewTab(model.extension, WebExtension.CreateTabDetails(false))
        assertEquals(2, model.tabs.size); assertEquals(0, model.selected)
        val opened = tabs.onNewTab(model.extension, WebExtension.CreateTabDetails(null)).value()!!
        assertEquals(opened, model.current!!.session)
        // An update asking to activate the first tab selects it again. Closing the opened session
        // then removes just that tab.
        first.session.webExtensionController.getTabDelegate(model.extension).onUpdateTab(model.extension, first.session, WebExtension.UpdateTabDetails(true))
        assertEquals(0, model.selected)
        opened.webExtensionController.getTabDelegate(model.extension).onCloseTab(model.extension, opened)
        assertEquals(2, model.tabs.size); assertFalse(model.tabs.any { it.session == opened })
    }

    @Test fun aLicenceRequiredMessageAsksToBuyOrOpenThePanel() {
        val port = model.extension.port
        // A licenseRequired message shows a notice. Its Buy button opens the store in the current
        // tab, and its Panel button shows the macro panel and dismisses the notice.
        port.delegate.onPortMessage(JSONObject().put("licenseRequired", true), port)
        ui.onNodeWithText("License required").assertExists()
        ui.onNodeWithText("Buy").performClick()
        assertEquals("https://vendor-store.example/", model.current!!.url)
        port.delegate.onPortMessage(JSONObject().put("licenseRequired", true), port)
        ui.onNodeWithText("Panel").performClick()
        assertTrue(model.panelVisible)
        ui.onNodeWithText("License required").assertDoesNotExist()
    }

    @Test fun leavingStopsWorkAndReturningResumesACrashStopsMacros() {
        ui.onNodeWithText("Play").performClick()
        model.navigate("saved.test")
        // Moving to CREATED stops the activity. A running macro is stopped with a message, and the
        // tabs are saved with the latest url.
        ui.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(model.running)
        assertEquals("Stopped on leaving the app. Review the page before restarting.", model.message)
        assertEquals("https://saved.test", JSONArray(ui.activity.getSharedPreferences("browser", 0).getString("tabs", null)).getJSONObject(0).getString("url"))
        // Commands sent while the app is stopped are refused as suspended. Once the activity
        // resumes, Play works again.
        model.command("play")
        assertEquals("Automation is suspended", model.message)
        ui.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        ui.onNodeWithText("Play").performClick(); status("Playing · loop 1")
        val session = model.current!!.session
        // A content crash reported through onCrash stops macros and asks for the affected tab to
        // be reopened.
        session.contentDelegate!!.onCrash(session)
        assertFalse(model.running)
        status("Browser process stopped. Reopen the affected tab; review the page before restarting a macro.")
    }
}
