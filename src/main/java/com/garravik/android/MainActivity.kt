/*
 * Runs a browser screen built on GeckoView and answers the engine's prompts, permission requests
 * and downloads with Android dialogs, system pickers and runtime permission requests. In onCreate,
 * MainActivity sets hook closures on the shared BrowserModel (openHtmlFile, showDownloads,
 * installDownloads, configureSession) and only then calls model.start. Each delegate method
 * returns a GeckoResult or keeps a callback at once, and a later dialog button, cancel or picker
 * result completes it. Slow file work runs on one background executor and comes back through
 * runOnUiThread. The reply fields fileReply, saveReply and permissionReply each allow one open
 * picker or permission request at a time, and BrowserScreen draws the model as Compose UI, with
 * SessionView placing each GeckoSession in a GeckoView.
 */
package com.garravik.android

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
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
import androidx.compose.material3.Surface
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
import java.util.concurrent.Executors
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoView
import org.mozilla.geckoview.WebResponse

/**
 * The model comes from viewModels(), so it outlives a configuration change. The reply slots and
 * the autoplay map are plain fields, so they start empty on each new activity instance.
 */
class MainActivity : ComponentActivity() {
    private val model: BrowserModel by viewModels()
    /**
     * With one thread, HTML imports, macro folder imports and file copies run one after another in
     * the order they were submitted, and none of them blocks the main thread.
     */
    private val importWorker = Executors.newSingleThreadExecutor()
    /**
     * Holds the answer for the single open file prompt. Non-null means the system picker is
     * showing, and onFilePrompt dismisses any other prompt until the picker result clears this
     * slot.
     */
    private var fileReply: ((Array<Uri>) -> Unit)? = null
    /**
     * The engine callback waiting for the Android runtime permission result. It is set just before
     * the permission request launches and taken back in the result callback.
     */
    private var permissionReply: GeckoSession.PermissionDelegate.Callback? = null
    /**
     * Maps a key built from context id, private mode and uri to every autoplay request waiting on
     * the same open dialog. An entry exists only while its dialog is open.
     */
    private val autoplayPending =
        mutableMapOf<String, MutableList<Pair<GeckoSession.PermissionDelegate.ContentPermission, GeckoResult<Int>>>>()
    /**
     * Assigned in onCreate. The model hooks that use it (showDownloads, installDownloads, the
     * content delegate) must not run before then.
     */
    private lateinit var downloads: Downloads

    /**
     * Shared failure path for HTML import. It puts a short status in the model and shows the
     * detail in a modal alert with a single Close button.
     */
    private fun htmlError(detail: String) {
        model.message = "Could not open HTML file"
        AlertDialog.Builder(this)
            .setTitle("Could not open HTML file")
            .setMessage(detail)
            .setPositiveButton("Close", null)
            .show()
    }

    /**
     * OpenDocument takes a list of MIME types and returns one content uri. A null uri means the
     * user left the picker, and nothing changes.
     */
    private val htmlPicker =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) return@registerForActivityResult
            model.message = "Opening HTML file…"
            // Reading and importing share one runCatching, so an exception from either step
            // reaches the onFailure branch below with its own message.
            importWorker.execute {
                val outcome = runCatching {
                    val document = HtmlDocument.read(this, uri)
                    (application as AustinApp).htmlPages.import(document)
                }
                runOnUiThread {
                    // The worker can finish after the activity has closed. In that case the
                    // outcome is dropped, so no tab, status or dialog is sent to a dead window.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    outcome.fold(
                        onSuccess = { path ->
                            runCatching {
                                // This runCatching is separate from the import's, so a failure to
                                // open the tab shows a generic message instead of the import's
                                // message.
                                model.addTab(path)
                                model.message = "HTML file opened"
                            }.onFailure {
                                htmlError("The browser could not open this HTML file.")
                            }
                        },
                        onFailure = {
                            htmlError(
                                it.message
                                    ?: "The file is unavailable or permission was denied.",
                            )
                        },
                    )
                }
            }
        }

    /**
     * A generic StartActivityForResult is used because file prompts launch either a document-tree
     * or an open-document intent. Any result that is not OK, or has no data, becomes an empty
     * array, which the file prompt reply treats as a dismissal.
     */
    private val picker =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            val selected = if (result.resultCode == Activity.RESULT_OK && data != null) {
                // A multi-select result arrives in clipData and a single pick in data. For
                // example, picking three files with EXTRA_ALLOW_MULTIPLE gives a clipData of three
                // items and an array of three uris, while a folder pick gives one uri from data.
                data.clipData?.let { clip ->
                    (0 until clip.itemCount).map { clip.getItemAt(it).uri }.toTypedArray()
                } ?: data.data?.let { arrayOf(it) } ?: emptyArray()
            } else emptyArray()
            val reply = fileReply
            // The slot is cleared before the reply runs. A duplicate result then does nothing, and
            // a new prompt raised while the reply runs is accepted.
            fileReply = null
            reply?.invoke(selected)
        }

    /**
     * CreateDocument asks the user where to save under a suggested name. It passes a null uri when
     * canceled, and the pending save reply receives that null.
     */
    private val savePicker =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
            val reply = saveReply
            saveReply = null
            reply?.invoke(uri)
        }

    private val permissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val callback = permissionReply
            permissionReply = null
            // Every requested permission must be granted. An empty grant map counts as a
            // rejection, and so does a partial grant: camera granted with microphone denied
            // rejects the whole request.
            if (grants.isNotEmpty() && grants.values.all { it }) callback?.grant()
            else callback?.reject()
        }

    /**
     * One prompt delegate is shared by all configured sessions. Each method returns its
     * GeckoResult at once, and the engine waits until a dialog button or a cancel completes it.
     */
    private val prompts = object : GeckoSession.PromptDelegate {
        override fun onTextPrompt(
            session: GeckoSession,
            prompt: GeckoSession.PromptDelegate.TextPrompt,
        ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse> {
            val result = GeckoResult<GeckoSession.PromptDelegate.PromptResponse>()
            // The input field starts with the page's default value. OK confirms whatever text is
            // in the field at that moment.
            val field = EditText(this@MainActivity).apply { setText(prompt.defaultValue) }
            AlertDialog.Builder(this@MainActivity)
                .setTitle(prompt.title ?: "Input")
                .setMessage(prompt.message)
                .setView(field)
                .setPositiveButton("OK") { _, _ -> result.complete(prompt.confirm(field.text.toString())) }
                .setNegativeButton("Cancel") { _, _ -> result.complete(prompt.dismiss()) }
                .setOnCancelListener { result.complete(prompt.dismiss()) }
                .show()
            // Returned before the user answers, and completed later from the dialog callbacks.
            return result
        }

        override fun onAuthPrompt(
            session: GeckoSession,
            prompt: GeckoSession.PromptDelegate.AuthPrompt,
        ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse> {
            val result = GeckoResult<GeckoSession.PromptDelegate.PromptResponse>()
            // The username and password fields sit in a vertical layout so that both appear in one
            // dialog view.
            val container = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
            val username = EditText(this@MainActivity).apply {
                hint = "Username"
                setText(prompt.authOptions.username)
            }
            val password = EditText(this@MainActivity).apply {
                hint = "Password"
                // The password field starts empty and masks its input. Only the username is
                // prefilled from the auth options.
                inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            container.addView(username)
            container.addView(password)
            // The message shows only the host of the requesting uri. A missing uri parses from an
            // empty string, gives a null host, and falls back to the generic text.
            AlertDialog.Builder(this@MainActivity)
                .setTitle("Website authentication")
                .setMessage(Uri.parse(prompt.authOptions.uri ?: "").host ?: "Authentication request")
                .setView(container)
                .setPositiveButton("Sign in") { _, _ ->
                    result.complete(prompt.confirm(username.text.toString(), password.text.toString()))
                    // confirm has already taken the password as a String, so clearing the field
                    // afterwards does not change what is sent. The cancel paths clear it as well.
                    password.text.clear()
                }
                .setNegativeButton("Cancel") { _, _ ->
                    password.text.clear()
                    result.complete(prompt.dismiss())
                }
                .setOnCancelListener {
                    password.text.clear()
                    result.complete(prompt.dismiss())
                }
                .show()
            return result
        }

        override fun onFilePrompt(
            session: GeckoSession,
            prompt: GeckoSession.PromptDelegate.FilePrompt,
        ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse> {
            val result = GeckoResult<GeckoSession.PromptDelegate.PromptResponse>()
            // Only one picker can be open at a time. A file prompt that arrives while another
            // waits is dismissed at once, and no picker opens.
            if (fileReply != null) return GeckoResult.fromValue(prompt.dismiss())
            // The reply routes by outcome. No uris dismisses. A folder picked for the panel
            // session is imported as macros. A folder picked for a page is confirmed with the tree
            // uri. Files are copied on the worker and then confirmed.
            fileReply = { uris ->
                if (uris.isEmpty()) result.complete(prompt.dismiss())
                else if (prompt.type == GeckoSession.PromptDelegate.FilePrompt.Type.FOLDER &&
                    session === model.panel
                ) {
                    // A folder picked from the panel is imported as macros instead of handed to the page.
                    result.complete(prompt.dismiss())
                    importWorker.execute {
                        // single() throws unless exactly one uri came back. That failure, like any
                        // import error, ends in the folder import message.
                        val outcome = runCatching { SelectedFiles.macros(this@MainActivity, uris.single()) }
                        runOnUiThread {
                            outcome.onSuccess { model.importMacros(it) }
                                .onFailure {
                                    model.message =
                                        "Folder import failed. Select a local folder with at most 5,000 macros / 10 MiB of macro text."
                                }
                        }
                    }
                } else if (prompt.type == GeckoSession.PromptDelegate.FilePrompt.Type.FOLDER) {
                    // A folder picked for a page is passed on as the picked tree uri, with no copy
                    // step.
                    result.complete(prompt.confirm(this@MainActivity, uris))
                } else importWorker.execute {
                    val outcome = runCatching {
                        // This branch is reached only for types other than FOLDER, so the folder
                        // flag passed here is false.
                        SelectedFiles.copy(
                            this@MainActivity,
                            uris,
                            prompt.type ==
                                GeckoSession.PromptDelegate.FilePrompt.Type.FOLDER,
                        )
                    }
                    runOnUiThread {
                        // The page receives the uris returned by the copy. A failed copy dismisses
                        // the prompt and leaves a status message.
                        outcome.onSuccess { result.complete(prompt.confirm(this@MainActivity, it)) }
                            .onFailure {
                                result.complete(prompt.dismiss())
                                model.message =
                                    "Could not read selected files (maximum 200 MiB). Try a local document provider."
                            }
                    }
                }
            }
            // Folder prompts open the tree picker. Every other type opens any openable document
            // type and allows several picks only when the prompt type is MULTIPLE.
            val intent = if (prompt.type == GeckoSession.PromptDelegate.FilePrompt.Type.FOLDER) {
                Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            } else {
                Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, prompt.type ==
                        GeckoSession.PromptDelegate.FilePrompt.Type.MULTIPLE)
                }
            }
            // fileReply is set before the launch so the picker callback finds it when the result
            // arrives.
            picker.launch(intent)
            return result
        }

        override fun onAlertPrompt(
            session: GeckoSession,
            prompt: GeckoSession.PromptDelegate.AlertPrompt,
        ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse> {
            val result = GeckoResult<GeckoSession.PromptDelegate.PromptResponse>()
            // An alert only has OK. Both OK and cancel complete it with dismiss.
            AlertDialog.Builder(this@MainActivity).setTitle(prompt.title ?: "Website message")
                .setMessage(prompt.message).setPositiveButton("OK") { _, _ -> result.complete(prompt.dismiss()) }
                .setOnCancelListener { result.complete(prompt.dismiss()) }.show()
            return result
        }

        override fun onButtonPrompt(
            session: GeckoSession,
            prompt: GeckoSession.PromptDelegate.ButtonPrompt,
        ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse> {
            val result = GeckoResult<GeckoSession.PromptDelegate.PromptResponse>()
            // OK confirms the prompt. Cancel and the back key both dismiss it.
            AlertDialog.Builder(this@MainActivity).setTitle(prompt.title ?: "Confirm").setMessage(prompt.message)
                .setPositiveButton("OK") { _, _ -> result.complete(prompt.confirm(0)) }
                .setNegativeButton("Cancel") { _, _ -> result.complete(prompt.dismiss()) }
                .setOnCancelListener { result.complete(prompt.dismiss()) }.show()
            return result
        }

        override fun onChoicePrompt(
            session: GeckoSession,
            prompt: GeckoSession.PromptDelegate.ChoicePrompt,
        ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse> {
            val result = GeckoResult<GeckoSession.PromptDelegate.PromptResponse>()

            // Drops disabled entries and separators and lifts the items of groups to the top level.
            fun flatten(choices: Array<GeckoSession.PromptDelegate.ChoicePrompt.Choice>):
                List<GeckoSession.PromptDelegate.ChoicePrompt.Choice> =
                choices.flatMap {
                    if (it.disabled || it.separator) emptyList()
                    else it.items?.let(::flatten) ?: listOf(it)
                }

            // Dialog row indices refer to this flattened list, so a row number picks the matching
            // choice. For example, a group holding x and a disabled y yields only x.
            val selectable = flatten(prompt.choices)
            if (prompt.type == GeckoSession.PromptDelegate.ChoicePrompt.Type.MULTIPLE) {
                // The checked flags start from each choice's selected state and are changed in
                // place by the listener. On OK, the ids of the checked rows are sent; with a, b, c
                // where b starts checked and the user checks c, the ids sent are b and c.
                val checked = selectable.map { it.selected }.toBooleanArray()
                AlertDialog.Builder(this@MainActivity).setTitle(prompt.title ?: "Select")
                    .setMultiChoiceItems(
                        selectable.map { it.label }.toTypedArray(),
                        checked,
                    ) { _, which, selected -> checked[which] = selected }
                    .setPositiveButton("OK") { _, _ ->
                        result.complete(
                            prompt.confirm(
                                selectable.filterIndexed { index, _ ->
                                    checked[index]
                                }.map { it.id }.toTypedArray(),
                            ),
                        )
                    }
                    .setNegativeButton("Cancel") { _, _ -> result.complete(prompt.dismiss()) }
                    .setOnCancelListener { result.complete(prompt.dismiss()) }.show()
            } else {
                // In single-choice mode, tapping a row confirms that choice at once. There is no
                // OK button, and back dismisses.
                AlertDialog.Builder(this@MainActivity).setTitle(prompt.title ?: "Select")
                    .setItems(selectable.map { it.label }
                        .toTypedArray()) { _, which -> result.complete(prompt.confirm(selectable[which])) }
                    .setOnCancelListener { result.complete(prompt.dismiss()) }.show()
            }
            return result
        }
    }

    /**
     * The pending answer for the save-location picker. Non-null means a save picker is already
     * open.
     */
    private var saveReply: ((Uri?) -> Unit)? = null

    /**
     * The model hooks are assigned before model.start, so they are in place by the time start
     * runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // launch throws when no app can handle OpenDocument. runCatching turns that into an alert
        // instead of a crash.
        model.openHtmlFile = {
            runCatching {
                htmlPicker.launch(arrayOf("*/*"))
            }.onFailure { htmlError("No system file picker is available.") }
        }

        // The save callback passes a suggested name and a reply. If a save picker is already open,
        // the new request gets null right away, and otherwise its reply waits in saveReply for the
        // picked uri.
        downloads = Downloads(this, model.runtime, { name, reply ->
            if (saveReply != null) reply(null) else {
                saveReply = reply; savePicker.launch(name)
            }
        }, { model.message = it }, { url, state ->
            model.downloadState(url, state)
        })
        // The list shows the files from downloads.files() at the moment the dialog opens. Tapping
        // row n exports files[n] from that same list.
        model.showDownloads = {
            val files = downloads.files()
            AlertDialog.Builder(this).setTitle("Downloads — select to export")
                .setItems(files.map { it.name }.toTypedArray()) { _, index ->
                    downloads.export(
                        files[index],
                    )
                }.setNegativeButton("Close", null).show()
        }
        // Sets the downloads object as the download delegate of whatever object the model passes
        // in.
        model.installDownloads = { extension -> extension.setDownloadDelegate(downloads) }

        // Puts the prompt, permission and content delegates on each session the model passes to
        // this hook.
        model.configureSession = { session ->
            session.promptDelegate = prompts
            session.permissionDelegate = object : GeckoSession.PermissionDelegate {
                override fun onAndroidPermissionsRequest(
                    session: GeckoSession,
                    requested: Array<String>?,
                    callback: GeckoSession.PermissionDelegate.Callback,
                ) {
                    // Only these four Android permissions may be requested on a page's behalf.
                    val required = setOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                    )
                    // The request is refused without asking the user when another request is
                    // pending, when nothing is requested, or when anything outside the set is
                    // asked for. For example, CAMERA together with READ_CONTACTS is rejected
                    // outright.
                    if (permissionReply != null || requested.isNullOrEmpty() || requested.any {
                            it !in required
                        }
                    ) {
                        callback.reject()
                        return
                    }
                    // The callback is stored before the launch so the permission result callback
                    // can answer it.
                    permissionReply = callback
                    this@MainActivity.permissions.launch(requested)
                }

                override fun onContentPermissionRequest(
                    session: GeckoSession,
                    perm: GeckoSession.PermissionDelegate.ContentPermission,
                ): GeckoResult<Int> {
                    if (perm.permission ==
                        GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE
                    ) {
                        // A dialog is needed only when the stored value is VALUE_PROMPT. Any other
                        // value is an earlier choice and is returned unchanged.
                        val shouldPrompt =
                            perm.value ==
                                GeckoSession.PermissionDelegate.ContentPermission.VALUE_PROMPT
                        if (!shouldPrompt) {
                            return GeckoResult.fromValue(perm.value)
                        }
                        // Requests for the same site, context and private mode share one dialog.
                        val key = "${perm.contextId}|${perm.privateMode}|${perm.uri}"
                        // Two tabs of the same site, context and private mode that both ask before
                        // the user answers join one list. Only the first one opens a dialog.
                        val result = GeckoResult<Int>()
                        val pending = autoplayPending[key]
                        if (pending != null) {
                            pending += perm to result
                            return result
                        }
                        autoplayPending[key] = mutableListOf(perm to result)
                        // notifyShown is called once per dialog, not once per request that joins
                        // it.
                        perm.notifyShown()
                        // Removing the key lets later requests open a new dialog. The choice is
                        // stored and sent for every request that waited. orEmpty makes a second
                        // call, after the key is gone, do nothing.
                        fun answer(value: Int) {
                            for ((request, reply) in autoplayPending.remove(key).orEmpty()) {
                                model.runtime.storageController.setPermission(request, value)
                                reply.complete(value)
                            }
                        }
                        AlertDialog.Builder(this@MainActivity).setTitle("Automatic sound")
                            .setMessage(
                                "Allow ${
                                    Uri.parse(perm.uri).host
                                } to play sound automatically? Your choice is remembered for this site and browser profile.",
                            )
                            .setPositiveButton("Allow") { _, _ -> answer(GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW) }
                            .setNegativeButton("Block") { _, _ -> answer(GeckoSession.PermissionDelegate.ContentPermission.VALUE_DENY) }
                            .setOnCancelListener { answer(GeckoSession.PermissionDelegate.ContentPermission.VALUE_DENY) }
                            .show()
                        return result
                    }
                    // Geolocation and persistent storage get a dialog. Inaudible autoplay is
                    // allowed and every other permission is denied, both without a dialog. Unlike
                    // autoplay, these choices are not written to storage here.
                    val label = when (perm.permission) {
                        GeckoSession.PermissionDelegate.PERMISSION_GEOLOCATION -> "access your location"
                        GeckoSession.PermissionDelegate.PERMISSION_PERSISTENT_STORAGE -> "keep persistent website storage"
                        GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_INAUDIBLE -> return GeckoResult.fromValue(
                            GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW,
                        )
                        else -> return GeckoResult.fromValue(
                            GeckoSession.PermissionDelegate.ContentPermission.VALUE_DENY,
                        )
                    }
                    val result = GeckoResult<Int>()
                    // notifyShown comes just before the dialog appears. The result stays open
                    // until Allow, Deny or cancel.
                    perm.notifyShown()
                    AlertDialog.Builder(this@MainActivity).setTitle("Website permission")
                        .setMessage("${Uri.parse(perm.uri).host} wants to $label.")
                        .setPositiveButton("Allow") { _, _ ->
                            result.complete(GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW)
                        }
                        .setNegativeButton("Deny") { _, _ ->
                            result.complete(GeckoSession.PermissionDelegate.ContentPermission.VALUE_DENY)
                        }
                        .setOnCancelListener {
                            result.complete(GeckoSession.PermissionDelegate.ContentPermission.VALUE_DENY)
                        }.show()
                    return result
                }

                // Only camera and microphone sources are granted, and only after the user agrees.
                override fun onMediaPermissionRequest(
                    session: GeckoSession,
                    uri: String,
                    video: Array<out GeckoSession.PermissionDelegate.MediaSource>?,
                    audio: Array<out GeckoSession.PermissionDelegate.MediaSource>?,
                    callback: GeckoSession.PermissionDelegate.MediaCallback,
                ) {
                    val camera = video?.find { it.source == GeckoSession.PermissionDelegate.MediaSource.SOURCE_CAMERA }
                    val microphone = audio?.find { it.source == GeckoSession.PermissionDelegate.MediaSource.SOURCE_MICROPHONE }
                    // Here && binds tighter than ||. The whole request is rejected when a video
                    // list has no camera (for example, screen capture only) or an audio list has
                    // no microphone.
                    if (video != null && camera == null || audio != null && microphone == null) {
                        callback.reject()
                        return
                    }
                    // Builds words such as "camera", "microphone" or "camera and microphone" for
                    // the message. grant passes null for any kind that was not requested.
                    val features = listOfNotNull(
                        if (camera != null) "camera" else null,
                        if (microphone != null) "microphone" else null,
                    ).joinToString(" and ")
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Camera / microphone")
                        .setMessage("${Uri.parse(uri).host} wants to use your $features.")
                        .setPositiveButton("Allow") { _, _ -> callback.grant(camera, microphone) }
                        .setNegativeButton("Deny") { _, _ -> callback.reject() }
                        .setOnCancelListener { callback.reject() }.show()
                }
            }
            session.contentDelegate = object : GeckoSession.ContentDelegate {
                override fun onTitleChange(session: GeckoSession, title: String?) {
                    // Updates the tab that owns this session, and shows "Tab" when the title is
                    // null. A session with no matching tab is ignored.
                    model.tabs.firstOrNull { it.session == session }?.title = title ?: "Tab"
                }

                override fun onExternalResponse(session: GeckoSession, response: WebResponse) {
                    // A response the engine hands out instead of showing it, such as a file
                    // download, goes to the download handler.
                    downloads.external(response)
                }

                override fun onCrash(session: GeckoSession) {
                    // After a crash, any running macro is stopped and the user is told to reopen
                    // the tab.
                    model.command("stop")
                    model.message =
                        "Browser process stopped. Reopen the affected tab; review the page before restarting a macro."
                }
            }
        }
        // Called after every hook above has been assigned.
        model.start()

        setContent {
            val running = model.running
            // The effect is keyed on running, so it runs again each time running changes.
            // onDispose clears the flag before each rerun and when the screen leaves composition,
            // so the screen stays on only while running is true.
            DisposableEffect(running) {
                if (model.running) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
            }
            MaterialTheme { Surface(Modifier.fillMaxSize()) { BrowserScreen(model) } }
        }
    }

    override fun onStart() {
        // Each time the activity becomes visible, the model is told to resume the browser.
        super.onStart(); model.resumeBrowser()
    }

    override fun onStop() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The keep-screen-on flag is cleared and the model's work is suspended before the activity
        // stops, whatever state running is in.
        model.suspendWork(); super.onStop()
    }

    override fun onDestroy() {
        // Imports already queued still finish; the worker thread ends once they have.
        importWorker.shutdown(); super.onDestroy()
    }
}

/**
 * Places one GeckoSession inside a GeckoView through AndroidView.
 */
@Composable
private fun SessionView(session: GeckoSession, modifier: Modifier) {
    // A new GeckoView is created whenever the shown session changes.
    key(session) {
        // The factory binds the session to the new view only once. onRelease detaches the session
        // when the view leaves composition or is replaced because of a new key.
        AndroidView(
            factory = { context -> GeckoView(context).apply { setSession(session) } },
            modifier = modifier,
            onRelease = { it.releaseSession() }
        )
    }
}

/**
 * Draws the whole browser from model state. Local state holds only choices about the screen, such
 * as which dialogs and controls are showing.
 */
@Composable
fun BrowserScreen(model: BrowserModel) {
    val current = model.current
    // Back is handled here only when the panel is open or the tab can go back. Otherwise the
    // system back action goes ahead, and an open panel is closed before any page history is used.
    val backEnabled = model.panelVisible || current?.back == true
    BackHandler(backEnabled) {
        if (model.panelVisible) model.panelVisible = false else model.current?.session?.goBack()
    }

    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // panelExpanded uses plain remember and resets when the activity is recreated. showControls
    // uses rememberSaveable and keeps its value.
    var panelExpanded by remember { mutableStateOf(false) }
    var showControls by rememberSaveable { mutableStateOf(true) }
    var urlFocused by remember { mutableStateOf(false) }
    val view = LocalView.current
    val density = LocalDensity.current
    // 100dp in pixels. At a density of 2.75, that is 275px.
    val imeVisibleThreshold = with(density) { 100.dp.toPx() }
    var imeVisible by remember { mutableStateOf(false) }
    // The keyboard counts as open when it hides more than the threshold of the window.
    DisposableEffect(view, imeVisibleThreshold) {
        val bounds = Rect()
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            view.getWindowVisibleDisplayFrame(bounds)
            // The root height minus the bottom of the visible frame is how much the keyboard
            // covers. With a root of 2400 and a visible bottom of 1500, 900 > 275, so the keyboard
            // counts as open.
            imeVisible = view.rootView.height - bounds.bottom > imeVisibleThreshold
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // Removing the listener on dispose stops it from writing state after the composable is
        // gone.
        onDispose { view.viewTreeObserver.removeOnGlobalLayoutListener(listener) }
    }

    // While typing into the macro panel, the controls and the page make room for it.
    val typingInPanel = imeVisible && model.panelVisible && !urlFocused
    // The field resets whenever the current tab's url changes. data: urls show as an empty field
    // instead of their contents.
    var urlText by remember(current?.url) {
        mutableStateOf(model.current?.url?.takeUnless { it.startsWith("data:") } ?: "")
    }
    var showAddTab by remember { mutableStateOf(false) }
    // The profile name is kept after the dialog closes, so reopening it shows the last text typed.
    var profileName by remember { mutableStateOf("") }
    var showClearSites by remember { mutableStateOf(false) }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
    ) {
        // At a width of 840dp or more, the page and the panel sit side by side. Below that, they
        // stack.
        val wide = maxWidth >= 840.dp
        Column(Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // While typing in the panel, the left button only hides the keyboard and leaves
                // showControls unchanged.
                if (typingInPanel) {
                    TextButton(onClick = { keyboard?.hide() }) { Text("Hide keyboard") }
                } else {
                    TextButton(onClick = {
                        showControls = !showControls
                        focusManager.clearFocus()
                        keyboard?.hide()
                    }) { Text(if (showControls) "Hide controls" else "Show controls") }
                }
                // Stop appears in the top row only when the full control rows are hidden and a
                // macro is running or recording.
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
                    // urlFocused records whether the URL field has focus. Typing there does not
                    // count as typing in the panel, so the controls stay visible.
                    OutlinedTextField(
                        value = urlText,
                        onValueChange = { urlText = it },
                        modifier = Modifier.weight(1f).onFocusChanged { urlFocused = it.isFocused },
                        label = { Text("URL") },
                        singleLine = true,
                    )
                    // The raw text is passed to navigate, then focus and the keyboard are dropped.
                    Button(onClick = {
                        model.navigate(urlText)
                        focusManager.clearFocus()
                        keyboard?.hide()
                    }) { Text("Go") }
                }
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    // Back and Forward are enabled from the current tab's navigation flags. With
                    // no tab, both are disabled.
                    TextButton(onClick = { model.current?.session?.goBack() }, enabled = model.current?.back == true) { Text("Back") }
                    TextButton(onClick = { model.current?.session?.goForward() }, enabled = model.current?.forward == true) { Text("Forward") }
                    TextButton(onClick = { model.current?.session?.reload() }) { Text("Reload") }
                    // The label shows the current tab's mode, and tapping it calls desktopMode on
                    // the model.
                    TextButton(onClick = { model.desktopMode() }) { Text(if (model.current?.desktop == true) "Desktop" else "Mobile") }
                    TextButton(onClick = { showAddTab = true }) { Text("Profile: ${model.profile}") }
                    TextButton(onClick = { model.showDownloads?.invoke() }) { Text("Downloads") }
                    TextButton(onClick = { model.openHtmlFile?.invoke() }) { Text("Open") }
                    TextButton(onClick = { showClearSites = true }) { Text("Clear sites") }
                }
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    // Each tab shows a select button and a close button. The selected tab is
                    // marked with a dot, and titles are cut to 18 characters.
                    model.tabs.forEachIndexed { index, tab ->
                        TextButton(onClick = { model.select(index) }) {
                            Text("${if (index == model.selected) "● " else ""}${tab.title.take(18)}")
                        }
                        TextButton(onClick = { model.close(tab) }) { Text("x") }
                    }
                    TextButton(onClick = { model.addTab() }) { Text("+") }
                }
                // Progress runs from 0 to 100 and the bar takes 0 to 1, so 40 draws at 0.4. The
                // bar is hidden at 100.
                model.current?.let { if (it.progress < 100) LinearProgressIndicator(progress = { it.progress / 100f }, modifier = Modifier.fillMaxWidth()) }
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    // Record and Play are enabled only when the model is ready and no macro is
                    // running or recording.
                    TextButton(onClick = { model.command("record") }, enabled = model.ready && !model.running && !model.recording) { Text("Record") }
                    TextButton(onClick = { model.command("play") }, enabled = model.ready && !model.running && !model.recording) { Text("Play") }
                    // Pause is enabled during a run or recording. Its label shows Continue while
                    // the model is paused.
                    TextButton(onClick = { model.command("pause") }, enabled = model.running || model.recording) { Text(if (model.paused) "Continue" else "Pause") }
                    Button(onClick = { model.command("stop") }, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { Text("Stop") }
                    TextButton(onClick = { model.togglePanel() }, enabled = model.ready) { Text(if (model.panelVisible) "Hide macros" else "Macros") }
                }
                Text(model.message, modifier = Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.bodySmall)
            }

            if (wide) {
                Row(Modifier.weight(1f)) {
                    // In the wide layout, the page takes the remaining width and the panel is
                    // fixed at 380dp.
                    model.current?.let { SessionView(it.session, Modifier.weight(1f).fillMaxHeight()) }
                    if (model.panelVisible) {
                        model.panel?.let { SessionView(it, Modifier.width(380.dp).fillMaxHeight()) }
                    }
                }
            } else {
                Column(Modifier.weight(1f)) {
                    model.current?.let {
                        // While typing in the panel, the page gets zero height but stays in
                        // composition, so its GeckoView and session are kept rather than released.
                        val pageModifier = if (typingInPanel) {
                            Modifier.height(0.dp)
                        } else {
                            // The weights share the space with the panel, which has weight 1.
                            // Expanded gives the page 0.35 / 1.35 ≈ 26%, and otherwise the page
                            // and the panel get half each.
                            Modifier.weight(if (panelExpanded && model.panelVisible) 0.35f else 1f)
                        }
                        SessionView(it.session, pageModifier.fillMaxWidth())
                    }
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

    // Buy closes the dialog and opens a store page in the current tab. Panel closes it and toggles
    // the macro panel.
    if (model.licensePrompt) {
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
                        // Reached only when the trimmed name is 1 to 32 ASCII letters, digits,
                        // underscores or hyphens. A name such as "work 2" fails because of the
                        // space, and the dialog stays open with no message.
                        model.addTab(context = name)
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
        // Website data is cleared only after the user confirms. Dismissing the dialog or pressing
        // Cancel leaves it unchanged.
        AlertDialog(
            onDismissRequest = { showClearSites = false },
            confirmButton = { TextButton(onClick = { showClearSites = false; model.clearSites() }) { Text("Clear") } },
            dismissButton = { TextButton(onClick = { showClearSites = false }) { Text("Cancel") } },
            title = { Text("Clear website data?") },
            text = { Text("Cookies and website storage will be deleted.") },
        )
    }
}
