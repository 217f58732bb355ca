/*
 * Drives MainActivity under Robolectric, both by clicking its Compose controls and by calling the
 * GeckoView delegates on its sessions directly, as the engine would. After each step it checks the
 * shared model's tabs, selection, messages and saved state. Prompts raised through delegates
 * appear as Android AlertDialogs. The dialog and press helpers find and answer those dialogs, and
 * the test then reads the delegate's pending GeckoResult with value(). Saved tabs are read back
 * from the browser shared preferences as a JSON array of objects holding url and profile.
 */
package com.garravik.android

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession.PermissionDelegate
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.MediaSource
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AlertPrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AuthPrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ButtonPrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ChoicePrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.TextPrompt
import org.mozilla.geckoview.GeckoSessionSettings
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    val ui = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = fresh(ui)

    /**
     * This is always the most recently shown AlertDialog, so each prompt has to be answered before
     * a later one opens a newer dialog.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Clicks one of the latest dialog's buttons, for example AlertDialog.BUTTON_POSITIVE, then
     * calls idle before the caller reads the prompt's result.
     */
    private fun press(button: Int) { dialog().getButton(button).performClick(); idle() }

    @Test fun startRestoresAtMostTwentySavedTabsElseExampleOrg() {
        // With nothing saved, a start holds exactly one tab and the status line reads Ready.
        assertEquals(listOf("https://example.org"), ui.activity.model.tabs.map { it.url })
        ui.onNodeWithText("Ready").assertExists()
        // Twenty-five saved tabs carry profiles p1 through p25, so both the cap and the order of
        // the restored tabs can be seen.
        val saved = JSONArray((1..25).map { JSONObject().put("url", "https://site$it.test/").put("profile", "p$it") })
        // commit writes synchronously, so the activity launched next already sees this list.
        ui.activity.getSharedPreferences("browser", 0).edit().putString("tabs", saved.toString()).commit()
        // The newly launched activity keeps the first 20 of the 25 entries, selects the first one
        // and takes its profile, p1.
        ActivityScenario.launch(MainActivity::class.java).use { it.onActivity { activity ->
            assertEquals(20, activity.model.tabs.size)
            assertEquals("https://site1.test/", activity.model.current!!.url)
            assertEquals("p1", activity.model.profile)
        } }
    }

    @Test fun goAddsHttpsToABareHostAndOnlyWebSchemesLoad() {
        val tab = ui.activity.model.current!!
        // The address bar is the node with a set-text action. The spaces around the bare host
        // check that input is trimmed before https is prefixed.
        ui.onNode(hasSetTextAction()).performTextReplacement(" mozilla.org ")
        ui.onNodeWithText("Go").performClick()
        assertEquals("https://mozilla.org", tab.url)
        // Loads issued straight on the session skip the address bar. Intent and file URLs are
        // expected to leave the tab's url unchanged, while a data URL replaces it.
        tab.session.loadUri("intent://scan/#Intent;end")
        tab.session.loadUri("file:///etc/passwd")
        assertEquals("https://mozilla.org", tab.url)
        tab.session.loadUri("data:text/html,hi")
        assertEquals("data:text/html,hi", tab.url)
        ui.onNode(hasSetTextAction()).assert(hasText(""))
    }

    @Test fun backForwardReloadAndSystemBackClosesThePanelFirst() {
        val activity = ui.activity
        val tab = activity.model.current!!
        // navigate also accepts a bare host, which adds a second history entry for Back and
        // Forward to move between.
        activity.model.navigate("b.test")
        ui.onNodeWithText("Back").performClick()
        assertEquals("https://example.org", tab.url)
        ui.onNodeWithText("Forward").performClick()
        assertEquals("https://b.test", tab.url)
        // Progress is set to 40 by hand, so the 100 expected after Reload shows that Reload
        // changed it.
        tab.progress = 40
        ui.onNodeWithText("Reload").performClick()
        assertEquals(100, tab.progress)
        ui.onNodeWithText("Macros").performClick()
        assertTrue(activity.model.panelVisible)
        // The open macro panel takes system back first: the first press only hides the panel and
        // leaves the page where it was, and the second press goes back in history.
        activity.onBackPressedDispatcher.onBackPressed(); ui.waitForIdle()
        assertFalse(activity.model.panelVisible)
        assertEquals("https://b.test", tab.url)
        activity.onBackPressedDispatcher.onBackPressed(); ui.waitForIdle()
        assertEquals("https://example.org", tab.url)
    }

    @Test fun desktopAndMobileUserAgent() {
        val settings = ui.activity.model.current!!.session.settings
        // The button is labelled with the current mode: pressing Mobile switches the session to
        // desktop and the label to Desktop, and pressing it again returns to mobile.
        ui.onNodeWithText("Mobile").performClick()
        assertEquals(GeckoSessionSettings.USER_AGENT_MODE_DESKTOP, settings.userAgentMode)
        ui.onNodeWithText("Desktop").performClick()
        assertEquals(GeckoSessionSettings.USER_AGENT_MODE_MOBILE, settings.userAgentMode)
    }

    @Test fun tabsAddSelectCloseTitlesPageWindowsAndSaving() {
        val model = ui.activity.model
        val first = model.tabs[0]
        // Calling the content delegate's title change sets the first tab's title, which then
        // labels that tab's button.
        first.session.contentDelegate!!.onTitleChange(first.session, "Example Domain")
        // + adds a second tab and selects it, so the selected index becomes 1.
        ui.onNodeWithText("+").performClick()
        assertEquals(2, model.tabs.size); assertEquals(1, model.selected)
        ui.onNodeWithText("Example Domain").performClick()
        assertEquals(0, model.selected)
        // A window opened by a page arrives through onNewSession. The returned session becomes a
        // third tab and is selected.
        val opened = first.session.navigationDelegate!!.onNewSession(first.session, "https://popup.test/").value()
        assertEquals(opened, model.current!!.session); assertEquals(3, model.tabs.size)
        opened!!.open(model.runtime); opened.loadUri("https://popup.test/")
        // After the load, the saved list holds the popup at index 1, right after its opener at
        // index 0.
        val saved = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("browser", 0)
        assertEquals("https://popup.test/", JSONArray(saved.getString("tabs", null)).getJSONObject(1).getString("url"))
        model.select(1); val viewed = model.current
        // While tab 1 is viewed, closing tab 0 with the first x keeps that same tab current, even
        // though its index shifts.
        ui.onAllNodesWithText("x")[0].performClick()
        assertEquals(viewed, model.current)
        // Closing the two remaining tabs leaves a single about:blank tab, closes the first session
        // and empties the saved list to [].
        repeat(2) { ui.onAllNodesWithText("x")[0].performClick() }
        assertEquals(listOf("about:blank"), model.tabs.map { it.url })
        assertFalse(first.session.isOpen)
        assertEquals("[]", saved.getString("tabs", null))
    }

    @Test fun profileTabNeedsAValidNameAndGetsItsOwnContext() {
        val model = ui.activity.model
        ui.onNodeWithText("Profile: default").performClick()
        // Both finders are limited to nodes inside a dialog, so they cannot match the address bar
        // or the main screen's Open button.
        val name = ui.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        val open = ui.onNode(hasText("Open") and hasAnyAncestor(isDialog()))
        // A name containing a space and ! is refused and no tab opens. work_1, made of letters, a
        // digit and an underscore, is accepted.
        name.performTextReplacement("not valid!"); open.performClick()
        assertEquals(1, model.tabs.size)
        name.performTextReplacement("work_1"); open.performClick()
        // The new tab's session runs in its own context named after the profile. The first tab
        // keeps the null default context.
        assertEquals("work_1", model.current!!.session.settings.contextId)
        ui.onNodeWithText("Profile: work_1").assertExists()
        assertNull(model.tabs[0].session.settings.contextId)
    }

    @Test fun clearSitesStopsClosesTabsAndOpensAFreshOne() {
        val model = ui.activity.model
        // Playback is started first so the test can show that clearing also stops a running macro.
        ui.onNodeWithText("Play").performClick()
        val old = model.tabs.single().session
        ui.onNodeWithText("Clear sites").performScrollTo().performClick()
        // Clear sites only asks for confirmation. The Clear button in that confirmation does the
        // wipe, which closes the old session and replaces it with a single about:blank tab.
        ui.onNodeWithText("Clear").performClick()
        assertFalse(model.running); assertFalse(old.isOpen)
        assertEquals(listOf("about:blank"), model.tabs.map { it.url })
        ui.onNodeWithText("Cookies, cache and saved authentication sessions cleared").assertExists()
    }

    @Test fun pagePromptsAnswerThePage() {
        val session = ui.activity.model.current!!.session
        val prompts = session.promptDelegate!!
        // Each prompt call returns a pending result right away. The dialog it shows is answered
        // with press before value() is read.
        val alert = prompts.onAlertPrompt(session, AlertPrompt(null, "Hello"))
        press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(alert.value()!!.confirmed)
        // OK on a button prompt answers 0, which is GeckoView's positive button type.
        val confirm = prompts.onButtonPrompt(session, ButtonPrompt(null, "Sure?"))
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(0, confirm.value()!!.value)
        // When OK is pressed without editing, the text prompt returns its default value, Ann,
        // unchanged.
        val text = prompts.onTextPrompt(session, TextPrompt(null, "Name", "Ann"))
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Ann", text.value()!!.value)
        val auth = prompts.onAuthPrompt(session, AuthPrompt(null, AuthPrompt.AuthOptions("https://host.test/", "ann")))
        // The auth dialog's view is a LinearLayout whose child 1 is the password field. The
        // username in the result comes from the auth options without being typed.
        val fields = shadowOf(dialog()).view as LinearLayout
        (fields.getChildAt(1) as EditText).setText("secret")
        press(AlertDialog.BUTTON_POSITIVE)
        assertArrayEquals(arrayOf("ann", "secret"), auth.value()!!.value as Array<*>)
        // The password field is emptied once the answer has been sent.
        assertEquals("", (fields.getChildAt(1) as EditText).text.toString())
        // The choices nest: a at top level, and group g holding b and c. Clicking item 1 yields c.
        // A single choice resolves on that click alone, without OK.
        val choices = arrayOf(
            ChoicePrompt.Choice("a", "A", false, true, false, null),
            ChoicePrompt.Choice("g", "Group", false, false, false, arrayOf(
                ChoicePrompt.Choice("b", "B", true, false, false, null), ChoicePrompt.Choice("c", "C", false, false, false, null))),
        )
        val single = prompts.onChoicePrompt(session, ChoicePrompt(null, ChoicePrompt.Type.SINGLE, choices))
        shadowOf(dialog()).clickOnItem(1); idle()
        assertArrayEquals(arrayOf("c"), single.value()!!.value as Array<*>)
        // In the multiple case b starts out checked, so ticking item 1 and pressing OK returns b
        // and c, in that order.
        val multiple = prompts.onChoicePrompt(session, ChoicePrompt(null, ChoicePrompt.Type.MULTIPLE, choices))
        shadowOf(dialog()).clickOnItem(1)
        press(AlertDialog.BUTTON_POSITIVE)
        assertArrayEquals(arrayOf("b", "c"), multiple.value()!!.value as Array<*>)
    }

    @Test fun permissionsAskOnlyForWhatTheAppAllows() {
        val activity = ui.activity
        val session = activity.model.current!!.session
        val permissions = session.permissionDelegate!!
        // Callback calls are recorded as words, so their order can be compared as one string.
        var android = ""
        val callback = object : PermissionDelegate.Callback {
            override fun grant() { android += "grant " }
            override fun reject() { android += "reject " }
        }
        // Three requests arrive before any answer. Only CAMERA reaches the system request, the
        // other two are rejected at once, and the camera callback is granted once the result comes
        // back.
        permissions.onAndroidPermissionsRequest(session, arrayOf(Manifest.permission.CAMERA), callback)
        permissions.onAndroidPermissionsRequest(session, arrayOf(Manifest.permission.RECORD_AUDIO), callback)
        permissions.onAndroidPermissionsRequest(session, arrayOf(Manifest.permission.READ_CONTACTS), callback)
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        // 0 is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        assertEquals("reject reject grant ", android)

        // Builds a site permission request for one origin. value defaults to VALUE_PROMPT, so the
        // user still has to be asked.
        fun site(permission: Int, value: Int = ContentPermission.VALUE_PROMPT) =
            permissions.onContentPermissionRequest(session, ContentPermission("https://maps.test/", null, false, permission, value))
        val location = site(PermissionDelegate.PERMISSION_GEOLOCATION)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(ContentPermission.VALUE_ALLOW, location.value())
        // Without any dialog, notifications are denied and inaudible autoplay is allowed, and an
        // audible request already stored as deny stays deny.
        assertEquals(ContentPermission.VALUE_DENY, site(PermissionDelegate.PERMISSION_DESKTOP_NOTIFICATION).value())
        assertEquals(ContentPermission.VALUE_ALLOW, site(PermissionDelegate.PERMISSION_AUTOPLAY_INAUDIBLE).value())
        assertEquals(ContentPermission.VALUE_DENY, site(PermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE, ContentPermission.VALUE_DENY).value())
        // Two audible-autoplay requests in a row share one dialog, since the second adds no new
        // AlertDialog. A single OK resolves both as allow and stores allow for the origin in the
        // runtime's storage controller.
        val sound = site(PermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE)
        val dialog = dialog()
        val again = site(PermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE)
        assertEquals(dialog, dialog())
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(ContentPermission.VALUE_ALLOW, ContentPermission.VALUE_ALLOW), listOf(sound.value(), again.value()))
        assertEquals(ContentPermission.VALUE_ALLOW, activity.model.runtime.storageController.getPermissions("https://maps.test/").value()!!.single().value)

        val camera = MediaSource("cam", MediaSource.SOURCE_CAMERA)
        val microphone = MediaSource("mic", MediaSource.SOURCE_MICROPHONE)
        var media = ""
        val mediaCallback = object : PermissionDelegate.MediaCallback {
            override fun grant(video: MediaSource?, audio: MediaSource?) { media += "${video?.id}+${audio?.id} " }
            override fun reject() { media += "reject " }
        }
        // A screen-share request is rejected outright. The camera and microphone request shows a
        // message naming only the host, and OK grants both sources, recorded as cam+mic.
        permissions.onMediaPermissionRequest(session, "https://meet.test/", arrayOf(MediaSource("screen", MediaSource.SOURCE_SCREEN)), null, mediaCallback)
        permissions.onMediaPermissionRequest(session, "https://meet.test/", arrayOf(camera), arrayOf(microphone), mediaCallback)
        assertEquals("meet.test wants to use your camera and microphone.", shadowOf(dialog()).message)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("reject cam+mic ", media)
    }

    @Test fun hideAndShowControlsKeepStopWhilePlaying() {
        ui.onNodeWithText("Play").performClick()
        // With controls hidden the address bar is gone, but Stop stays while playing. Stopping
        // removes Stop, and Show controls brings the bar back.
        ui.onNodeWithText("Hide controls").performClick()
        ui.onNode(hasSetTextAction()).assertDoesNotExist()
        ui.onNodeWithText("Stop").performClick()
        ui.onNodeWithText("Stop").assertDoesNotExist()
        ui.onNodeWithText("Show controls").performClick()
        ui.onNode(hasSetTextAction()).assertExists()
    }
}
