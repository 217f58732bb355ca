/*
 * Saves downloads into a private downloads folder and lets the user export them elsewhere.
 * Requests arrive either from the web extension through onDownload or as a raw WebResponse through
 * external; both reserve a unique name with destination and hand off to stream. stream copies the
 * body on one worker thread into a .partial file, renames it on success, then posts state, a
 * notification and an optional export back to the main thread.
 */
package com.garravik.android

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoWebExecutor
import org.mozilla.geckoview.WebExtension
import org.mozilla.geckoview.WebResponse

class Downloads(
    private val context: Context, private val runtime: GeckoRuntime,
    private val choose: (String, (Uri?) -> Unit) -> Unit, private val notify: (String) -> Unit,
    private val reportState: (String, String) -> Unit
) : WebExtension.DownloadDelegate {
    /**
     * One worker thread means body copies and exports run one at a time, in submission order.
     */
    private val main = Handler(Looper.getMainLooper()); private val worker = Executors.newSingleThreadExecutor()
    private val prefs = context.getSharedPreferences("downloads", Context.MODE_PRIVATE)
    private val root = File(context.filesDir, "downloads").apply { mkdirs() }
    /**
     * Lists finished files newest first, hiding .partial reservations; a null listing gives an
     * empty list.
     */
    fun files() : List<File> = root.listFiles()?.filter { it.isFile && !it.name.endsWith(".partial") }?.sortedByDescending { it.lastModified() } ?: emptyList()

    fun export(file: File) {
        // A null Uri, such as a cancelled picker, does nothing; the copy runs on the worker and
        // the message is posted to the main thread.
        choose(file.name) { uri -> uri ?: return@choose; worker.execute {
            val r = runCatching { context.contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } } ?: error("No output") }
            if (r.isSuccess) main.post { notify("File exported") }
            if (r.isFailure) main.post { notify("File export failed") }
        } }
    }

    private fun destination(raw: String?) : File {
        // Keeps only the last path part and replaces other characters, so "a/b/re port?.pdf"
        // becomes "re port_.pdf"; a blank result falls back to download.bin.
        val safe = (raw ?: "download.bin").substringAfterLast('/').substringAfterLast('\\')
            .replace(Regex("[^a-zA-Z0-9._ -]"), "_").take(120).ifBlank { "download.bin" }
        var candidate = File(root, safe); var n = 1
        // Skips names held by a saved file or an in-progress .partial, trying "1-name", "2-name"
        // and so on. The chosen name's .partial is made at once, so a download that starts before
        // this one writes gets another name.
        while (candidate.exists() || File(root, candidate.name + ".partial").exists()) { candidate = File(root, "$n-$safe"); n++ }
        return candidate.also { File(root, it.name + ".partial").createNewFile() }
    }

    override fun onDownload(source: WebExtension, request: WebExtension.DownloadRequest): GeckoResult<WebExtension.DownloadInitData> {
        val result = GeckoResult<WebExtension.DownloadInitData>()
        // The result is returned at once and completed later on the main thread, where naming and
        // id allocation happen.
        main.post {
            // Requests from any other extension id are refused.
            if (source.id != "garravik-android@garravik.com") { result.completeExceptionally(SecurityException("Unexpected extension")); return@post }
            val file = destination(request.filename)
            // The counter lives in preferences, so ids keep rising across launches, starting at 1.
            val id = prefs.getInt("next", 1).also { prefs.edit().putInt("next", it + 1).apply() }
            val download = runtime.webExtensionController.createDownload(id)!!
            val info = Info(file)
            result.complete(WebExtension.DownloadInitData(download, info))
            // On a fetch failure the reserved .partial is removed, the download is marked
            // interrupted and the user is told.
            GeckoWebExecutor(runtime).fetch(request.request, request.downloadFlags).accept({ response ->
                main.post {
                    // A null response, or a status of 400 or more such as 404 when HTTP errors are
                    // not allowed, drops the reservation and marks the download interrupted
                    // without streaming.
                    if (response == null || (response.statusCode >= 400 && !request.allowHttpErrors)) {
                        response?.body?.close(); File(root, file.name + ".partial").delete(); info.stateValue = WebExtension.Download.STATE_INTERRUPTED; download.update(info); return@post
                    }
                    stream(response, file, info, download, request.saveAs)
                }
            }, { main.post { File(root, file.name + ".partial").delete(); info.stateValue = WebExtension.Download.STATE_INTERRUPTED; download.update(info); notify("Download failed") } })
        }
        return result
    }

    // Saves a response that did not arrive through the extension download API.
    fun external(response: WebResponse) {
        val disposition = response.headers.entries.firstOrNull { it.key.equals("content-disposition", true) }?.value
        // A RFC 5987 name wins: filename*=UTF-8''r%C3%A9sum%C3%A9.pdf decodes to "résumé.pdf",
        // which destination turns into "r_sum_.pdf"; if decoding fails, the plain filename=, then
        // the last path segment, then download.bin is used.
        val encoded = Regex("filename\\*=UTF-8''([^;]+)", RegexOption.IGNORE_CASE).find(disposition ?: "")?.groupValues?.get(1)
        val name = encoded?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull() }
            ?: Regex("filename=\"?([^\";]+)").find(disposition ?: "")?.groupValues?.get(1)
            ?: Uri.parse(response.uri).lastPathSegment ?: "download.bin"
        val file = destination(name)
        // No Download object exists here, so progress is reported by response URI, and stream
        // reports the final state.
        reportState(response.uri, "in_progress")
        stream(response, file, Info(file), null, false)
    }

    private fun stream(
        response: WebResponse,
        file: File,
        info: Info,
        download: WebExtension.Download?,
        saveAs: Boolean
    ) {
        // The MIME type is set before the worker starts, so mime() holds it from the start.
        info.mimeValue = response.headers.entries.firstOrNull { it.key.equals("content-type", true) }?.value ?: "application/octet-stream"
        worker.execute {
            val temp = File(root, file.name + ".partial")
            val result = runCatching {
                (response.body ?: error("Empty response")).use { input -> temp.outputStream().use { output -> info.count = input.copyTo(output) } }
                check(temp.renameTo(file))
            }
            main.post {
                // State changes happen on the main thread, after the worker finishes.
                info.stateValue = if (result.isSuccess) WebExtension.Download.STATE_COMPLETE else WebExtension.Download.STATE_INTERRUPTED
                download?.update(info)
                if (download == null) reportState(response.uri, if (result.isSuccess) "complete" else "interrupted")
                notify(if (result.isSuccess) "Download saved. Open Downloads to export." else "Download failed; incomplete file was not exported.")
                // The export picker opens only for a successful save-as download.
                if (result.isSuccess && saveAs) export(file)
            }
        }
    }

    /**
     * The start time is captured when the Info is built; fileSize and totalBytes give -1 until the
     * state is complete, then the bytes copied.
     */
    private class Info(private val file: File, private val started: Long = System.currentTimeMillis()) : WebExtension.Download.Info {
        override fun filename() = file.absolutePath; override fun startTime() = started
        var stateValue = 0
        override fun state() = stateValue
        var count = 0L; override fun bytesReceived() = count; override fun fileSize() = if (stateValue == WebExtension.Download.STATE_COMPLETE) count else -1L
        override fun totalBytes() = fileSize(); override fun fileExists() = file.exists(); override fun mime() = mimeValue
        var mimeValue = "application/octet-stream"
        override fun error(): Int? = if (stateValue == WebExtension.Download.STATE_INTERRUPTED) 11 else null
    }
}
