/*
 * Exercises the app's download, export and upload paths against a local HTTP server built for each
 * test instance. Afterwards it checks which files end up in the downloads folder under filesDir,
 * and which status message and log lines result. Page downloads go through a GeckoWebExecutor
 * fetch handed to onExternalResponse, and extension downloads go through the extension's download
 * delegate. Exports and uploads go through a document picker that the test answers with
 * answerPicker. Each step waits with until on an observable end state before it asserts.
 */
package com.garravik.android

import android.content.ClipData
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession.PromptDelegate.FilePrompt
import org.mozilla.geckoview.GeckoWebExecutor
import org.mozilla.geckoview.WebExtension
import org.mozilla.geckoview.WebRequest
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    val ui = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = fresh(ui)
    @get:Rule val folder = TemporaryFolder()

    /** The test's own web server: /encoded and /quoted name their file, /missing is 404, /broken ends early. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // One handler under / serves every path, so any path not named here, such as /files/x,
        // gets a plain 200 with five bytes.
        createContext("/") { exchange ->
            when (exchange.requestURI.path) {
                "/encoded" -> exchange.responseHeaders.add("Content-Disposition", "attachment; filename*=UTF-8''r%C3%A9sum%C3%A9.txt")
                "/quoted" -> exchange.responseHeaders.add("Content-Disposition", "attachment; filename=\"a:b.txt\"")
            }
            // Length 5 matches the five bytes of hello, and /missing sends the same body under
            // status 404. For /broken, length 0 switches HttpServer to chunked transfer, and the
            // exception thrown after the first chunk leaves the body without its closing chunk.
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/missing") 404 else 200, if (exchange.requestURI.path == "/broken") 0 else 5)
            exchange.responseBody.apply { write("hello".toByteArray()); flush() }
            if (exchange.requestURI.path == "/broken") error("connection cut")
            exchange.close()
        }
        // Port 0 lets the system choose a free port, which base reads back from server.address.
        // The server runs from construction until stop after each test.
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    @After fun stop() = server.stop(0)

    private val model get() = ui.activity.model
    /**
     * The !! fails the test if the downloads folder does not exist.
     */
    private val saved get() = File(ui.activity.filesDir, "downloads").list()!!.sorted()

    private fun pageDownload(path: String) {
        val fetch = GeckoWebExecutor(model.runtime).fetch(WebRequest(base + path), 0)
        until { fetch.value() != null }
        val session = model.current!!.session
        // Clearing message first makes the wait below end on this download's outcome, not on an
        // earlier one's.
        model.message = ""
        session.contentDelegate!!.onExternalResponse(session, fetch.value()!!)
        until { model.message.startsWith("Download") }
    }

    private fun saveTo(target: File?) {
        // A null target answers the picker with no data. Either way, the test checks that the
        // picker answered was a create-document one.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, ui.activity.answerPicker(target?.let { Intent().setData(TestDocuments.file(it)) }))
    }

    @Test fun pageDownloadsAreSavedUnderSafeUniqueNames() {
        // The percent-encoded UTF-8 filename* becomes r_sum_.txt, one underscore per non-ASCII
        // character. The colon in a:b.txt becomes an underscore. The second plain.txt gets a 1-
        // prefix instead of replacing the first.
        for (path in listOf("/encoded", "/quoted", "/files/plain.txt", "/files/plain.txt")) pageDownload(path)
        assertEquals("Download saved. Open Downloads to export.", model.message)
        assertEquals(listOf("1-plain.txt", "a_b.txt", "plain.txt", "r_sum_.txt"), saved)
        assertEquals("hello", File(ui.activity.filesDir, "downloads/r_sum_.txt").readText())
        // The cut /broken stream yields a failure message and leaves no broken file. The log shows
        // in_progress followed by interrupted.
        pageDownload("/broken")
        assertEquals("Download failed; incomplete file was not exported.", model.message)
        assertFalse("broken" in saved)
        assertTrue(model.logs.contains("Download in_progress: $base/broken\nDownload interrupted: $base/broken"))
        assertTrue(model.logs.contains("Download complete: $base/encoded"))
    }

    @Test fun extensionDownloadsAreFetchedReportedAndSavedAs() {
        // Calls the extension's download delegate directly. from defaults to the app's own
        // extension.
        fun download(path: String, name: String?, saveAs: Boolean = false, allowErrors: Boolean = false, from: WebExtension = model.extension) =
            model.extension.downloadDelegate.onDownload(from, WebExtension.DownloadRequest(WebRequest(base + path), 0, name, saveAs, allowErrors))
        val done = download("/files/x", "dir/b:c.txt").also { until { it.value()?.download?.info?.state() == WebExtension.Download.STATE_COMPLETE } }
        assertEquals(5L, done.value()!!.download.info.fileSize())
        assertEquals(listOf("b_c.txt"), saved)
        listOf(download("/files/x", "twice.txt"), download("/files/x", "twice.txt")).forEach { result -> until { result.value()?.download?.info?.state() == WebExtension.Download.STATE_COMPLETE } }
        assertEquals(listOf("1-twice.txt", "b_c.txt", "twice.txt"), saved)
        // A 404 ends interrupted unless allowErrors is set. With allowErrors it completes, and
        // allowed.txt is kept.
        download("/missing", "missing.txt").also { until { it.value()?.download?.info?.state() == WebExtension.Download.STATE_INTERRUPTED } }
        download("/missing", "allowed.txt", allowErrors = true).also { until { it.value()?.download?.info?.state() == WebExtension.Download.STATE_COMPLETE } }
        var refused: Throwable? = null
        // A request from a different extension is refused, and the refusal reaches the result's
        // error callback as a SecurityException.
        download("/files/x", "x.txt", from = WebExtension("", "other@example.test")).also { idle() }.accept(null) { refused = it }
        assertTrue(refused is SecurityException)
        // saveAs also opens a create-document picker. After the export, export.txt still stays in
        // the downloads folder.
        download("/files/x", "export.txt", saveAs = true)
        until { shadowOf(ui.activity).peekNextStartedActivityForResult() != null }
        val target = folder.newFile("exported.txt")
        saveTo(target)
        until { model.message == "File exported" }
        assertEquals("hello", target.readText())
        assertEquals(listOf("1-twice.txt", "allowed.txt", "b_c.txt", "export.txt", "twice.txt"), saved)
    }

    @Test fun theDownloadsDialogExportsAPickedFileNewestFirst() {
        val downloads = File(ui.activity.filesDir, "downloads")
        // setLastModified(1_000_000) dates old.txt a million milliseconds after the epoch, so it
        // lists after the freshly written new.txt. The .partial file is left out of the list.
        File(downloads, "old.txt").apply { writeText("old"); setLastModified(1_000_000) }
        File(downloads, "new.txt").writeText("new")
        File(downloads, "half.txt.partial").writeText("half")
        ui.onNodeWithText("Downloads").performScrollTo().performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("new.txt", "old.txt"), (0 until dialog.listView.count).map { dialog.listView.getItemAtPosition(it) })
        shadowOf(dialog).clickOnItem(1)
        // Cancelling the picker exports nothing and leaves the status at Ready.
        saveTo(null); idle()
        assertEquals("Ready", model.message)
        ui.onNodeWithText("Downloads").performScrollTo().performClick()
        // Item 1 is old.txt again, and this time its contents are copied to the target.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val target = folder.newFile("target.txt")
        saveTo(target)
        until { model.message == "File exported" }
        assertEquals("old", target.readText())
    }

    @Test fun uploadPromptsHandThePageCopiesOfThePickedFiles() {
        val session = model.current!!.session
        // Opens a file prompt and answers it. No files gives no data, one file gives a data URI,
        // and two files give a ClipData holding both URIs.
        fun prompt(type: Int, vararg files: File): org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse? {
            val result = session.promptDelegate!!.onFilePrompt(session, FilePrompt(null, type))
            val uris = files.map { TestDocuments.file(it) }
            val data = when (uris.size) { 0 -> null; 1 -> Intent().setData(uris[0]); else -> Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) } } }
            ui.activity.answerPicker(data)
            until { result.value() != null }
            return result.value()
        }
        // The backslash in this name becomes an underscore in the copy handed to the page, and
        // that copy is placed under cacheDir.
        val one = folder.newFile("a\\b.txt").apply { writeText("one") }
        val two = folder.newFile("two.txt").apply { writeText("two") }
        val single = prompt(FilePrompt.Type.SINGLE, one)!!
        val copy = File((single.value as Array<*>).map { it as android.net.Uri }.single().path!!)
        assertEquals("a_b.txt", copy.name); assertEquals("one", copy.readText())
        assertTrue(copy.path.startsWith(ui.activity.cacheDir.path))
        val multiple = prompt(FilePrompt.Type.MULTIPLE, one, two)!!.value as Array<*>
        assertEquals(listOf("a_b.txt", "two.txt"), multiple.map { (it as android.net.Uri).lastPathSegment })
        // Counts the copies after two successful prompts, so the next step can check that a
        // failing prompt adds none.
        val copies = File(ui.activity.cacheDir, "selected-files").list()!!.size
        // gone.txt was never created, so reading it fails. The prompt is not confirmed, a message
        // names the 200 MiB limit, and no extra copy stays in selected-files.
        assertFalse(prompt(FilePrompt.Type.MULTIPLE, two, File(folder.root, "gone.txt"))!!.confirmed)
        assertEquals("Could not read selected files (maximum 200 MiB). Try a local document provider.", model.message)
        assertEquals(copies, File(ui.activity.cacheDir, "selected-files").list()!!.size)
        // A prompt answered with no file is not confirmed.
        assertFalse(prompt(FilePrompt.Type.SINGLE)!!.confirmed)
    }
}
