/*
 * Gives Robolectric tests of MainActivity a fresh start, ways to drain the main looper or poll it
 * until a condition holds, and access to the activity's BrowserModel and its built-in extension.
 * Results are read at once, so they must already have completed. Document pickers are answered
 * with uris served by TestDocuments, a provider over real files that answerPicker registers before
 * it hands the result back.
 */
package com.garravik.android

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.mozilla.geckoview.BuiltInExtension
import org.mozilla.geckoview.GeckoResult
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Runs [ui], which launches MainActivity as Android does. Android has one Application a process;
 * Robolectric makes one a test, while the view-model factory keeps the first in a static field, so
 * that field is cleared before each launch.
 */
fun fresh(ui: TestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    // This runs as the outer rule, before ui launches the activity. getDeclaredField throws
    // NoSuchFieldException if the lifecycle library has no field by that name.
    override fun before() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").let { it.isAccessible = true; it.set(null, null) }
}).around(ui)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main thread until work handed to other threads has come back and [done] holds. */
fun until(done: () -> Boolean) {
    // The limit is ten seconds of wall time. done is tested before each 10 ms sleep and idle, so a
    // condition that is already true returns without touching the looper.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) { check(System.currentTimeMillis() < end) { "Timed out" }; Thread.sleep(10); idle() }
}

val MainActivity.model: BrowserModel get() = ViewModelProvider(this)[BrowserModel::class.java]

/** The built-in extension's stand-in, as the app installed it. */
val BrowserModel.extension get() = runtime.webExtensionController.ensureBuiltIn("", BrowserModel.EXTENSION_ID).value() as BuiltInExtension

/** Answers the picker that the activity started last, as the system's would (no data: cancelled), and gives its action. */
fun MainActivity.answerPicker(data: Intent?): String? {
    TestDocuments.install()
    val picker = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(picker.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    return picker.intent.action
}

/** The value a result completed with, or null while it waits. */
fun <T> GeckoResult<T>.value(): T? { var value: T? = null; accept({ value = it }, null); return value }

/**
 * A document provider over real files, standing in for the system picker's: content://docs/file/PATH
 * is one file, content://docs/tree/PATH a folder tree.
 */
class TestDocuments : ContentProvider() {
    companion object {
        fun install() { Robolectric.setupContentProvider(TestDocuments::class.java, "docs") }
        fun file(file: File): Uri = Uri.parse("content://docs/file").buildUpon().appendPath(file.path).build()
        fun tree(folder: File): Uri = Uri.parse("content://docs/tree").buildUpon().appendPath(folder.path).build()
    }

    /**
     * For file/PATH and tree/PATH, segment 1 is PATH. Longer tree uris such as
     * tree/%2Fx/document/%2Fx/children take segment 3, the document id, which here is /x.
     */
    private fun file(uri: Uri) = File(uri.pathSegments.let { it[if (it.size >= 4) 3 else 1] })

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply {
            // listFiles gives null for a missing path or one that is not a folder, so !! throws;
            // children come in listFiles order.
            val files = if (uri.lastPathSegment == "children") file(uri).listFiles()!!.toList() else listOf(file(uri))
            files.forEach { file ->
                addRow(projection!!.map {
                    when (it) {
                        // Ids are paths, so a child's id can go back into a uri; every other
                        // column, display name included, gets the file name.
                        Document.COLUMN_DOCUMENT_ID -> file.path
                        Document.COLUMN_MIME_TYPE -> if (file.isDirectory) Document.MIME_TYPE_DIR else "text/plain"
                        else -> file.name
                    }
                })
            }
        }

    /**
     * A missing file makes open throw FileNotFoundException.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun onCreate() = true
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
