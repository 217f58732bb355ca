/*
 * Checks three things about opening local HTML files. An HTML file picked with Open is served from
 * a loopback HTTP server in a new tab. Files or URIs that break HtmlFileRules or HtmlDocument are
 * refused with a stated reason. LocalHtmlServer starts past an unusable or busy saved port, and
 * answers 404 to anything but a GET for a known page on its own host.
 */
package com.garravik.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class HtmlFileTest {
    val ui = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = fresh(ui)
    @get:Rule val folder = TemporaryFolder()

    /**
     * Clicks Open and answers the picker with the file's document URI, checking that an
     * open-document picker was the one answered.
     */
    private fun pick(activity: MainActivity, file: java.io.File) {
        ui.onNodeWithText("Open").performScrollTo().performClick()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, activity.answerPicker(Intent().setData(TestDocuments.file(file))))
    }

    @Test fun anOpenedFileIsServedInANewTab() {
        val activity = ui.activity
        pick(activity, folder.newFile("page.htm").apply { writeText("<h1>Hi</h1>") })
        until { activity.model.tabs.size == 2 }
        val url = activity.model.current!!.url
        // The page name is 36 hex digits and dashes, the text form of a UUID, on a loopback host
        // and port.
        assertTrue(url, Regex("http://127\\.0\\.0\\.1:\\d+/local-html/[a-f0-9-]{36}\\.html").matches(url))
        ui.onNodeWithText("HTML file opened").assertExists()
        val get = URL(url).openConnection() as HttpURLConnection
        assertEquals(200, get.responseCode)
        assertEquals("text/html", get.contentType)
        assertEquals("<h1>Hi</h1>", get.inputStream.reader().readText())
        val head = (URL(url).openConnection() as HttpURLConnection).apply { requestMethod = "HEAD" }
        assertEquals(200, head.responseCode)
        // HEAD reports the length of the GET body: <h1>Hi</h1> is 11 bytes.
        assertEquals(11, head.contentLength)
    }

    @Test fun aFileThatBreaksTheRulesShowsWhy() {
        val activity = ui.activity
        // An empty file raises a dialog giving the reason and opens no tab.
        pick(activity, folder.newFile("empty.html"))
        until { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("The selected HTML file is empty.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(1, activity.model.tabs.size)
        fun refused(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block).message
        assertEquals("Select an .html or .htm file.", refused { HtmlFileRules.validateName("page.txt") })
        assertEquals("Select an .html or .htm file.", refused { HtmlFileRules.validateName("page") })
        // One byte over 20 MiB, 20 * 1024 * 1024 + 1 = 20971521, is refused.
        assertEquals("HTML files must be 20 MB or smaller.", refused { HtmlFileRules.read(ByteArrayInputStream(ByteArray(20 * 1024 * 1024 + 1))) })
        val plain = Uri.fromFile(folder.newFile("plain.html"))
        // A plain file URI is refused, with a message pointing to the Android file picker.
        assertEquals("Choose a file using the Android file picker.", refused { HtmlDocument.read(ApplicationProvider.getApplicationContext(), plain) })
    }

    @Test fun theServerStartsPastABadPortFileAndAnswers404ForUnknownPagesOtherHostsAndMethods() {
        // An empty port file must not stop the server from starting.
        java.io.File(folder.root, "port").writeText("")
        val server = LocalHtmlServer(folder.root)
        val port = server.start()
        val path = URL(server.import("<p>x</p>".toByteArray())).path
        // Sends a raw request, adding the blank line that ends its headers, and returns only the
        // status line.
        fun status(request: String) = Socket("127.0.0.1", port).use {
            it.getOutputStream().write("$request\r\n\r\n".toByteArray())
            it.getInputStream().bufferedReader().readLine()
        }
        assertEquals("HTTP/1.1 200 OK", status("GET $path HTTP/1.1\r\nHost: 127.0.0.1:$port"))
        assertEquals("HTTP/1.1 404 Not Found", status("GET /local-html/${UUID.randomUUID()}.html HTTP/1.1\r\nHost: 127.0.0.1:$port"))
        // The right path under a different Host header, or sent with POST, gets 404 just like an
        // unknown page.
        assertEquals("HTTP/1.1 404 Not Found", status("GET $path HTTP/1.1\r\nHost: evil.test:$port"))
        assertEquals("HTTP/1.1 404 Not Found", status("POST $path HTTP/1.1\r\nHost: 127.0.0.1:$port"))
        server.close()
        // Holding a loopback port open and writing its number to the port file forces the
        // restarted server onto another port.
        ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { taken ->
            java.io.File(folder.root, "port").writeText(taken.localPort.toString())
            val restarted = LocalHtmlServer(folder.root)
            assertNotEquals(taken.localPort, restarted.start()); restarted.close()
        }
    }
}
