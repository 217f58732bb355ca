/*
 * Imports documents the user has picked. macros reads the macro files under a folder tree into a
 * JSON array of name/text objects. copy duplicates picked documents or folder trees into a new
 * cache directory and returns file URIs for them. Each walk recurses and passes the same mutable
 * counters (Ref.IntRef/Ref.LongRef) through every call, so entry, byte and depth limits apply to
 * the whole call, not to each folder. A broken limit throws IllegalStateException.
 */
package com.garravik.android

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

object SelectedFiles {
  private const val DOCUMENT_LIMIT = 5000
  /**
   * 10 * 1024 * 1024 = 10,485,760 bytes, counted across every macro file read in one macros call.
   */
  private const val DOCUMENT_BYTES = 10L * 1024 * 1024
  private const val COPY_LIMIT = 5000
  /**
   * 200 MiB in total across every document copied in one copy call.
   */
  private const val COPY_BYTES = 200L * 1024 * 1024

  /** Reads the macro files of a selected folder tree as name/text JSON entries. */
  fun macros(context: Context, uri: Uri): JSONArray {
    val root = checkNotNull(DocumentFile.fromTreeUri(context, uri)) { "Folder unavailable" }
    val result = JSONArray()
    val bytes = Ref.LongRef()
    val documents = Ref.IntRef()
    // Starts at depth 0, with the root's name as the path prefix, so names look like
    // "Root/sub/a.iim"; slashes in the root name become underscores.
    visit(
      documents,
      context,
      result,
      bytes,
      root,
      (root.name ?: "Imported").replace(Regex("[\\\\/]"), "_"),
      0,
    )
    return result
  }

  private fun visit(
    documents: Ref.IntRef,
    context: Context,
    result: JSONArray,
    bytes: Ref.LongRef,
    folder: DocumentFile,
    path: String,
    depth: Int,
  ) {
    check(depth <= 32)
    for (entry in folder.listFiles()) {
      // Counts every listed entry before any filtering, so unnamed entries and non-macro files
      // also use up the limit.
      check(++documents.element <= DOCUMENT_LIMIT)
      val name = entry.name ?: continue
      // A name that could add or climb a path segment stops the whole import instead of being
      // skipped.
      check(name != "." && name != ".." && !name.contains('/') && !name.contains('\\'))
      val entryPath = "$path/$name"
      when {
        entry.isDirectory -> visit(documents, context, result, bytes, entry, entryPath, depth + 1)
        // The extension is the text after the last dot, compared in lowercase; a name with no dot
        // is compared whole, so a file named "TXT" matches.
        entry.isFile && name.substringAfterLast('.').lowercase(Locale.ROOT) in listOf("iim", "txt", "js") -> {
          val buffer = ByteArrayOutputStream()
          checkNotNull(context.contentResolver.openInputStream(entry.uri)) {
            "Unreadable macro"
          }.use { input ->
            val chunk = ByteArray(64 * 1024)
            while (true) {
              val read = input.read(chunk)
              if (read < 0) break
              // Adds the bytes before checking, so the read that crosses the cap throws and its
              // chunk is never buffered.
              bytes.element += read
              // Stop once the total read across all macros exceeds the cap.
              check(bytes.element <= DOCUMENT_BYTES)
              buffer.write(chunk, 0, read)
            }
          }
          // Text is decoded as UTF-8, and a leading byte order mark is dropped.
          result.put(
            JSONObject()
              .put("name", entryPath)
              .put("text", buffer.toString("UTF-8").removePrefix("\uFEFF")),
          )
        }
      }
    }
  }

  /** Copies the selected documents or folder trees into a fresh cache directory. */
  fun copy(context: Context, uris: Array<Uri>, folder: Boolean): Array<Uri> {
    // A random UUID gives each call its own directory; mkdirs returns false if the directory
    // already exists, and check then throws.
    val output = File(context.cacheDir, "selected-files/${UUID.randomUUID()}")
    check(output.mkdirs())
    val bytes = Ref.LongRef()
    val files = Ref.IntRef()
    try {
      return Array(uris.size) { index ->
        val destinationParent = File(output, index.toString()).also { check(it.mkdirs()) }
        val destination: File
        if (folder) {
          val root =
            checkNotNull(DocumentFile.fromTreeUri(context, uris[index])) { "Folder unavailable" }
          destination = File(destinationParent, copyName(root.name))
          copyTree(files, context, bytes, root, destination, 0)
        } else {
          // Uses the first row's DISPLAY_NAME; a null query result or an empty cursor gives null,
          // which copyName turns into "document".
          val name =
            context.contentResolver
              .query(uris[index], arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
              ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
          destination = File(destinationParent, copyName(name))
          copyFile(files, context, bytes, uris[index], destination)
        }
        Uri.fromFile(destination)
      }
    } catch (throwable: Exception) {
      // Keep successful copies only when every requested selection succeeds.
      output.deleteRecursively()
      throw throwable
    }
  }

  /**
   * Replaces backslash, slash and NUL with underscores and keeps at most 200 characters; a blank
   * result, ".", or ".." becomes "document".
   */
  private fun copyName(name: String?): String =
    (name ?: "document")
      .replace(Regex("[\\\\/\\u0000]"), "_")
      .take(200)
      .takeIf { it.isNotBlank() && it != "." && it != ".." } ?: "document"

  private fun copyFile(files: Ref.IntRef, context: Context, bytes: Ref.LongRef, source: Uri, target: File) {
    // The count goes up before the stream is opened, so a document that cannot be opened still
    // counts.
    check(++files.element <= COPY_LIMIT) { "Too many files" }
    context.contentResolver.openInputStream(source)?.use { input ->
      FileOutputStream(target).use { output ->
        val chunk = ByteArray(64 * 1024)
        while (true) {
          val read = input.read(chunk)
          if (read < 0) break
          bytes.element += read
          // Stop once the total copied across all documents exceeds the cap.
          check(bytes.element <= COPY_BYTES)
          output.write(chunk, 0, read)
        }
      }
    } ?: error("Document unavailable")
  }

  private fun copyTree(
    files: Ref.IntRef,
    context: Context,
    bytes: Ref.LongRef,
    source: DocumentFile,
    target: File,
    depth: Int,
  ) {
    check(depth <= 32)
    // mkdirs returns false when the target already exists, so a folder whose name clashes aborts
    // the copy.
    check(target.mkdirs())
    for (entry in source.listFiles()) {
      val destination = File(target, copyName(entry.name))
      // Names that clean to the same string, such as "a/b" and "a_b", abort the copy rather than
      // overwrite one another.
      check(!destination.exists()) { "Duplicate document name" }
      when {
        entry.isDirectory -> copyTree(files, context, bytes, entry, destination, depth + 1)
        entry.isFile -> copyFile(files, context, bytes, entry.uri, destination)
      }
    }
  }
}
